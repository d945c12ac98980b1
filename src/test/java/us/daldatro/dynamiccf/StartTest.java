/*
 * Starts the program with no saved configuration and checks that the setup wizard opens and that
 * the main window shows its empty defaults. It then skips the wizard, sets a token, label,
 * interval and one site, and saves them. A restart is simulated by closing the stage and clearing
 * the static state the program keeps. After starting again, everything comes back from storage,
 * and the wizard stays closed because onboarding was completed.
 */
package us.daldatro.dynamiccf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

/** Jobs 1 and 15: the first start, and the state that comes back after a restart. */
class StartTest extends ProgramHarness {

  @Test
  void firstStartOpensTheWizardAndStateComesBackAfterARestart() throws Exception {
    startProgram();
    Stage wizard = window("Set up DynamicCF");
    assertEquals("DynamicCF | DaldaTro.US", mainStage.getTitle());
    assertFalse(mainStage.getIcons().isEmpty());
    TableView<Site> table = node(mainStage, "siteTable");
    assertTrue(((Label) table.getPlaceholder()).getText().contains("Connect / Pull records"));
    assertEquals("300", ((TextField) node(mainStage, "intervalField")).getText());
    assertEquals("Not connected to Cloudflare", text(mainStage, "accountLabel"));
    // Even with the wizard still open on first start, a configuration has already been written.
    assertTrue(storedConfig() != null);

    fx(() -> ((Button) node(wizard, "skipButton")).fire());
    waitUntil(() -> !wizard.isShowing());
    Site site = new Site("s-1", "", "z-example", "example.com", "vpn.example.com");
    CloudflareDDNS.siteCache.put(site.id, site);
    CloudflareDDNS.config.apiToken = TOKEN;
    CloudflareDDNS.config.accountLabel = "Home Lab";
    CloudflareDDNS.config.updateInterval = 120;
    // The saved siteIds are rebuilt from the site cache, which holds only s-1.
    CloudflareDDNS.saveConfig();

    // A restart: the program's static state is gone, only what was saved remains.
    fx(() -> mainStage.close());
    // Must be cleared because startProgram waits for the controller to be set again, and an old
    // controller would let it return early.
    CloudflareDDNS.controller = null;
    CloudflareDDNS.config = null;
    CloudflareDDNS.siteCache.clear();
    startProgram();
    assertTrue(CloudflareDDNS.config.onboardingComplete);
    assertEquals(TOKEN, CloudflareDDNS.config.apiToken);
    assertNull(find("Set up DynamicCF"));
    assertEquals("120", ((TextField) node(mainStage, "intervalField")).getText());
    // The account label combines the saved accountLabel with the count of sites loaded back, here
    // one.
    assertEquals("Connected to Home Lab. 1 record managed", text(mainStage, "accountLabel"));
    table = node(mainStage, "siteTable");
    assertEquals("vpn.example.com", table.getItems().get(0).recordName);
  }
}
