/*
 * Exercises the main window's add, remove, pause and proxy controls and its update cycle against
 * the CloudflareStandIn server, using the real program started once by ProgramHarness. Before each
 * test the server is restarted with its shipped records, the token is restored and the site cache
 * and table are emptied. Tests seed records through manage() and then either fire buttons on the
 * FX thread or call runUpdateCycle directly from the test thread. They check three places: the
 * Site objects in memory, what FileConnector saved, and the live records read back through
 * CloudflareApi.getRecord. Status-label text is polled because it is updated on the FX thread.
 */
package us.daldatro.dynamiccf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 9 to 14: the main window's record jobs and the update cycle, against the stand-in. */
class MainWindowTest extends ProgramHarness {
  static MainController main;
  static TableView<Site> table;

  /**
   * The configuration is saved before startProgram with onboarding complete and a token, so
   * start() goes straight to the main window without the wizard.
   */
  @BeforeAll
  static void start() throws Exception {
    savedConfig(TOKEN);
    startProgram();
    main = CloudflareDDNS.controller;
    table = node(mainStage, "siteTable");
    // The program is ready once the status label shows the startup message for an empty selection.
    waitUntil(() -> text(mainStage, "statusLabel").equals("Status: No records selected yet."));
  }

  @BeforeEach
  void reset() throws Exception {
    freshStandIn();
    // Some tests blank the token, so it is restored for the next one.
    CloudflareDDNS.config.apiToken = TOKEN;
    CloudflareDDNS.siteCache.clear();
    // The table belongs to the FX thread, so the reload is run there and waited for.
    fx(main::reloadFromCache);
  }

  /**
   * The id is name plus type, for example "family.org/A" and "family.org/AAAA", so the A and AAAA
   * records of one name get separate cache keys. The site is put in the cache and the table only.
   */
  static Site manage(String zoneId, String name, String type, String recordId) throws Exception {
    Site site = new Site(name + "/" + type, "", zoneId, "", name);
    site.recordType = type;
    site.recordId = recordId;
    CloudflareDDNS.siteCache.put(site.id, site);
    fx(main::reloadFromCache);
    return site;
  }

  /**
   * Reads the Sites store by id to check what was persisted, not the Site object in memory.
   */
  static Site saved(Site site) throws Exception {
    return (Site) storage("Sites", Site.class).getObject("id", site.id, Site.class);
  }

  static void click(String id) throws Exception {
    fx(() -> ((Button) node(mainStage, id)).fire());
  }

  static void status(String expected) {
    waitUntil(() -> text(mainStage, "statusLabel").equals("Status: " + expected));
  }

  @Test
  void addRecordChecksItsFieldsThenSavesAndPushesIt() throws Exception {
    click("addSiteButton");
    Stage dialog = window("Add Record");
    List<Node> grid = dialog.getScene().getRoot().getChildrenUnmodifiable();
    Button save = (Button) dialog.getScene().getRoot().lookup(".primary-button");
    fx(save::fire);
    assertEquals("Zone ID and record name are both required.", fx(() -> text(grid, 11)));
    fx(() -> {
      ((TextField) grid.get(1)).setText("z-homelab");
      ((TextField) grid.get(3)).setText("homelab.net");
      ((TextField) grid.get(5)).setText("cam.homelab.net");
    });
    // A blank account token gets its own message, as shown next.
    CloudflareDDNS.config.apiToken = "";
    fx(save::fire);
    assertEquals("No account token is configured, so this record needs its own.", fx(() -> text(grid, 11)));
    CloudflareDDNS.config.apiToken = TOKEN;
    fx(save::fire);

    assertFalse(dialog.isShowing());
    Site site = table.getItems().get(0);
    assertEquals("cam.homelab.net", saved(site).recordName);
    waitUntil(() -> site.getLastStatus().startsWith("Updated"));
    assertEquals("127.0.0.1", live("z-homelab", "r-hl-cam").content);
  }

  static String text(List<Node> grid, int index) {
    return ((Label) grid.get(index)).getText();
  }

  /**
   * Removing with nothing selected only sets a status message. With two records managed and one
   * selected, only that record leaves the cache and the saved siteIds, the count becomes singular,
   * and its live record keeps its original content.
   */
  @Test
  void removeStopsManagingTheSelectedRecordOnly() throws Exception {
    click("deleteSiteButton");
    status("No record selected for removal");
    Site site = manage("z-example", "example.com", "A", "r-ex-root");
    manage("z-example", "vpn.example.com", "A", "r-ex-vpn");
    assertTrue(text(mainStage, "accountLabel").endsWith("2 records managed"));
    fx(() -> table.getSelectionModel().select(site));
    click("deleteSiteButton");

    assertFalse(CloudflareDDNS.siteCache.containsKey(site.id));
    assertFalse(storedConfig().siteIds.contains(site.id));
    assertTrue(text(mainStage, "accountLabel").endsWith("1 record managed"));
    assertEquals("203.0.113.10", live("z-example", "r-ex-root").content);
  }

  /**
   * The interval field is read when Update now is clicked. "10" is stored as 30, and text that is
   * not a number gives 300 rather than keeping the 30 from the first click. The second cycle
   * reports "Up to date" because the address was already pushed by the first.
   */
  @Test
  void updateNowSavesTheIntervalAndRunsACycle() throws Exception {
    Site site = manage("z-example", "example.com", "A", "r-ex-root");
    fx(() -> ((TextField) node(mainStage, "intervalField")).setText("10"));
    click("updateNowButton");
    waitUntil(() -> site.getLastStatus().startsWith("Updated"));
    assertEquals(30, storedConfig().updateInterval);
    assertEquals("127.0.0.1", live("z-example", "r-ex-root").content);

    fx(() -> ((TextField) node(mainStage, "intervalField")).setText("abc"));
    click("updateNowButton");
    waitUntil(() -> site.getLastStatus().startsWith("Up to date"));
    assertEquals(300, CloudflareDDNS.config.updateInterval);
  }

  @Test
  void cycleUpdatesAddressesAndHealsIds() throws Exception {
    Site v4 = manage("z-family", "family.org", "A", "r-fam-root");
    Site v6 = manage("z-family", "family.org", "AAAA", "r-fam-v6");
    Site moved = manage("z-example", "example.com", "A", "r-gone");
    Site missing = manage("z-example", "nothere.example.com", "A", "");
    main.runUpdateCycle();

    assertTrue(v4.getLastStatus().startsWith("Updated "));
    assertEquals("127.0.0.1", live("z-family", "r-fam-root").content);
    assertEquals("::1", live("z-family", "r-fam-v6").content);
    assertEquals("r-ex-root", moved.recordId);
    assertEquals("r-ex-root", saved(moved).recordId);
    assertEquals("Record not found", missing.getLastStatus());
    main.runUpdateCycle();
    assertTrue(v4.getLastStatus().startsWith("Up to date "));
    assertTrue(v6.getLastStatus().startsWith("Up to date "));
  }

  /**
   * Whichever way the live proxy flag drifts from the site's choice, the cycle sets it back. Here
   * the record is first unproxied behind the program's back and gets re-proxied with a status
   * message. Then the site itself is set to unproxied, and the cycle turns the proxy off on
   * Cloudflare.
   */
  @Test
  void proxyDriftIsSetBackEitherWay() throws Exception {
    Site site = manage("z-homelab", "nas.homelab.net", "A", "r-hl-nas");
    CloudflareApi.setRecord(TOKEN, "z-homelab", "r-hl-nas", "127.0.0.1", false);
    main.runUpdateCycle();
    assertTrue(site.getLastStatus().startsWith("Proxy restored"));
    status("Re-proxied nas.homelab.net. It had been left unproxied, exposing this machine's IP.");
    assertTrue(live("z-homelab", "r-hl-nas").proxied);

    site.proxied = false;
    main.runUpdateCycle();
    assertTrue(site.getLastStatus().startsWith("Proxy off"));
    assertFalse(live("z-homelab", "r-hl-nas").proxied);
  }

  /**
   * Three cycles, and none of them writes a record. A zone the token cannot see gives "Error" and
   * a status that names the zone. A failed IPv6 lookup gives "No IPv6 address". A blank token
   * gives "No API token". A failed IPv4 lookup reports "Could not determine public IP" and leaves
   * hidden's status unchanged from the previous cycle. The AAAA record keeps 2001:db8::10
   * throughout.
   */
  @Test
  void failuresAreReportedWithoutTouchingRecords() throws Exception {
    Site hidden = manage("z-unknown", "x.unknown.net", "A", "r-x");
    Site v6 = manage("z-example", "home.example.com", "AAAA", "r-ex-home6");
    String lookup = CloudflareDDNS.IPV6_LOOKUP;
    // Port 1 on loopback is used so that the lookup fails. The finally block restores the lookup
    // so that later cycles and tests have a working one.
    CloudflareDDNS.IPV6_LOOKUP = "http://127.0.0.1:1/";
    try {
      main.runUpdateCycle();
    } finally {
      CloudflareDDNS.IPV6_LOOKUP = lookup;
    }
    assertEquals("Error", hidden.getLastStatus());
    assertEquals("No IPv6 address", v6.getLastStatus());
    waitUntil(() -> text(mainStage, "statusLabel").contains("this token cannot see zone z-unknown"));

    CloudflareDDNS.config.apiToken = "";
    main.runUpdateCycle();
    assertEquals("No API token", hidden.getLastStatus());
    waitUntil(() -> text(mainStage, "statusLabel").startsWith("Status: No API token for "));

    CloudflareDDNS.config.apiToken = TOKEN;
    lookup = CloudflareDDNS.IPV4_LOOKUP;
    CloudflareDDNS.IPV4_LOOKUP = "http://127.0.0.1:1/";
    try {
      main.runUpdateCycle();
    } finally {
      CloudflareDDNS.IPV4_LOOKUP = lookup;
    }
    waitUntil(() -> text(mainStage, "statusLabel").startsWith("Status: Could not determine public IP"));
    assertEquals("No API token", hidden.getLastStatus());
    assertEquals("2001:db8::10", live("z-example", "r-ex-home6").content);
  }

  @Test
  void pausedRecordIsLeftAloneAndTheChoiceIsSaved() throws Exception {
    Site site = manage("z-homelab", "cam.homelab.net", "A", "r-hl-cam");
    CloudflareApi.setRecord(TOKEN, "z-homelab", "r-hl-cam", "198.51.100.7", true);
    fx(() -> ((BooleanProperty) table.getColumns().get(0).getCellObservableValue(site)).set(false));
    assertFalse(saved(site).enabled);
    main.runUpdateCycle();
    assertEquals("Paused", site.getLastStatus());
    assertEquals("198.51.100.7", live("z-homelab", "r-hl-cam").content);

    fx(() -> ((BooleanProperty) table.getColumns().get(0).getCellObservableValue(site)).set(true));
    assertTrue(saved(site).enabled);
    main.runUpdateCycle();
    assertEquals("127.0.0.1", live("z-homelab", "r-hl-cam").content);
  }

  /**
   * Column 5 holds the proxied tick. The change is posted with runLater rather than fx() because
   * it opens a confirmation alert, and fx() would wait on a handler that only returns once the
   * alert is answered. Cancel restores the tick, while OK clears site.proxied, saves it, and the
   * next cycle turns the proxy off on Cloudflare.
   */
  @Test
  void unproxyingAsksFirstAndCancelPutsTheTickBack() throws Exception {
    Site site = manage("z-family", "family.org", "A", "r-fam-root");
    BooleanProperty proxied = fx(() -> (BooleanProperty) table.getColumns().get(5).getCellObservableValue(site));
    Platform.runLater(() -> proxied.set(false));
    answer(ButtonType.CANCEL);
    waitUntil(proxied::get);
    assertTrue(site.proxied);
    Platform.runLater(() -> proxied.set(false));
    answer(ButtonType.OK);
    waitUntil(() -> !site.proxied);
    assertFalse(site.proxied);
    assertFalse(saved(site).proxied);
    main.runUpdateCycle();
    assertTrue(site.getLastStatus().startsWith("Proxy off"));
    assertFalse(live("z-family", "r-fam-root").proxied);
  }

  /**
   * Waits for the confirmation alert by its title, then fires the requested button in its
   * DialogPane.
   */
  static void answer(ButtonType button) throws Exception {
    Stage alert = window("Turn off Cloudflare proxy?");
    fx(() -> ((Button) ((DialogPane) alert.getScene().getRoot()).lookupButton(button)).fire());
  }
}
