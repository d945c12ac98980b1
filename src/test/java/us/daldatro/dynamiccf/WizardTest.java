/*
 * Drives the setup wizard through its steps, opened from the main window's setup button, against
 * the CloudflareStandIn server. The program is started once with a saved empty token. After each
 * test the wizard is closed, the token and site cache are cleared and the server is restarted with
 * its shipped records. Helpers move through the steps in order: openWizard, then connect to reach
 * the zone step, then the zone selection to reach the record step, then finish on the done step.
 * Each step is a node whose visibility marks it as the current one. Sites that tests seed with
 * managed() go into the cache only, and the wizard reads them from there to pre-tick records.
 */
package us.daldatro.dynamiccf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ListView;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import us.daldatro.dynamiccf.OnboardingController.RecordItem;
import us.daldatro.dynamiccf.OnboardingController.ZoneItem;

/** Jobs 2 to 8: the setup wizard, opened from the main window, against the stand-in. */
class WizardTest extends ProgramHarness {
  static Stage wizard;

  @BeforeAll
  static void start() throws Exception {
    // An empty token makes the connect step start blank unless a test sets one itself.
    savedConfig("");
    startProgram();
  }

  @AfterEach
  void reset() throws Exception {
    fx(() -> wizard.close());
    CloudflareDDNS.config.apiToken = "";
    CloudflareDDNS.siteCache.clear();
    // Finishing writes to live records, so the server is restarted with its shipped data.
    freshStandIn();
  }

  /** "Connect / Pull records", as a user clicks it; the wizard waits for its public IP lookup. */
  static void openWizard() {
    // Fired without waiting for it, because the handler may not return while the wizard is open.
    Platform.runLater(() -> ((Button) node(mainStage, "setupButton")).fire());
    wizard = window("Set up DynamicCF");
    waitUntil(() -> !node(wizard, "matchingButton").isDisabled());
  }

  static void click(String id) throws Exception {
    fx(() -> ((Button) node(wizard, id)).fire());
  }

  static void connect(String token) throws Exception {
    fx(() -> ((TextField) node(wizard, "tokenField")).setText(token));
    click("nextButton");
  }

  static void waitForStep(String id) {
    waitUntil(() -> node(wizard, id).isVisible());
  }

  static void waitForMessage(String start) {
    waitUntil(() -> text(wizard, "messageLabel").startsWith(start));
  }

  static List<ZoneItem> zones() {
    return ((ListView<ZoneItem>) node(wizard, "zoneList")).getItems();
  }

  /** The rows the record table shows, after its filter. */
  static List<RecordItem> rows() {
    return ((TableView<RecordItem>) node(wizard, "recordTable")).getItems();
  }

  /**
   * Searches only the rows left after the filter, so orElseThrow fails if the filter hides the
   * row.
   */
  static RecordItem row(String name, String type) {
    return rows().stream().filter(r -> r.record.name.equals(name) && r.record.type.equals(type))
        .findFirst().orElseThrow();
  }

  /**
   * Each ticked visible row is given as "name type", for example "family.org AAAA".
   */
  static Set<String> ticked() {
    return rows().stream().filter(RecordItem::isSelected)
        .map(r -> r.record.name + " " + r.record.type).collect(Collectors.toSet());
  }

  /**
   * Puts the site in the cache only; it is not saved and not loaded into the main table.
   */
  static Site managed(String id, String zoneId, String name, String recordId) {
    Site site = new Site(id, "", zoneId, "", name);
    site.recordId = recordId;
    CloudflareDDNS.siteCache.put(id, site);
    return site;
  }

  /** Token, the domains but those unticked, on to the records step. */
  static void toRecords(int... untickedZones) throws Exception {
    openWizard();
    connect(TOKEN);
    waitForStep("zoneStep");
    fx(() -> {
      for (int zone : untickedZones) {
        zones().get(zone).selectedProperty().set(false);
      }
    });
    click("nextButton");
    waitForStep("recordStep");
  }

  /**
   * An empty token gives an error-styled message. The show box swaps in a plain field that has the
   * same text. Three bad tokens each get their own message: rejected, reported disabled, or no
   * zones visible. A good token lists 3 zones across 2 accounts, each shown as "name  (account)".
   */
  @Test
  void connectStepChecksTheTokenWithCloudflare() throws Exception {
    openWizard();
    click("nextButton");
    assertEquals("Paste an API token to continue.", text(wizard, "messageLabel"));
    assertTrue(node(wizard, "messageLabel").getStyleClass().contains("error-label"));
    fx(() -> {
      ((TextField) node(wizard, "tokenField")).setText("typed");
      ((CheckBox) node(wizard, "showTokenBox")).setSelected(true);
    });
    TextField plain = node(wizard, "tokenPlainField");
    assertTrue(plain.isVisible() && !node(wizard, "tokenField").isVisible());
    assertEquals("typed", plain.getText());

    connect("not-a-token");
    waitForMessage("Cloudflare did not accept this token.");
    connect("test-token-disabled");
    waitForMessage("Cloudflare reports this token as \"disabled\".");
    connect("test-token-blind");
    waitForMessage("No zones are visible to this token.");
    connect(TOKEN);
    waitForStep("zoneStep");
    assertEquals("3 domains found across 2 accounts.", text(wizard, "zoneCountLabel"));
    assertEquals(List.of("example.com  (Home Lab)", "family.org  (Family)", "homelab.net  (Home Lab)"),
        zones().stream().map(ZoneItem::label).toList());
  }

  /**
   * The result depends on whether the machine can open a browser; when it cannot, the link is
   * copied to the clipboard instead.
   */
  @Test
  void tokenLinkOpensTheBrowserOrCopiesTheLink() throws Exception {
    openWizard();
    fx(() -> ((Hyperlink) node(wizard, "tokenLink")).fire());
    waitUntil(() -> !text(wizard, "messageLabel").isEmpty());
    if (text(wizard, "messageLabel").startsWith("Could not open a browser")) {
      assertEquals(CloudflareApi.tokenCreationUrl(), fx(() -> Clipboard.getSystemClipboard().getString()));
    } else {
      assertEquals("Opened Cloudflare in your browser. Create the token, then paste it below.",
          text(wizard, "messageLabel"));
    }
  }

  /**
   * With no domain ticked, Next is refused. Ticking zones 0 and 2 (example.com and homelab.net)
   * lists only their address records, so family.org does not appear.
   */
  @Test
  void onlyTickedDomainsAreScannedForAddressRecords() throws Exception {
    openWizard();
    connect(TOKEN);
    waitForStep("zoneStep");
    click("noZonesButton");
    click("nextButton");
    assertEquals("Tick at least one domain to continue.", text(wizard, "messageLabel"));
    fx(() -> {
      zones().get(0).selectedProperty().set(true);
      zones().get(2).selectedProperty().set(true);
    });
    click("nextButton");
    waitForStep("recordStep");
    assertEquals(Set.of("example.com A", "home.example.com A", "home.example.com AAAA", "vpn.example.com A",
            "cam.homelab.net A", "nas.homelab.net A"),
        rows().stream().map(r -> r.record.name + " " + r.record.type).collect(Collectors.toSet()));
  }

  /**
   * The bulk buttons act only on rows the filter shows. "All" with "family" showing ticks
   * family.org A and AAAA, and "none" with "vpn" showing unticks only vpn. "Matching" resets the
   * ticks to the records at this machine's IP. A single click on a row ticks it, while the double
   * click on cam.homelab.net leaves it unticked. "Proxy all" proxies only ticked rows, so
   * home.example.com AAAA stays unproxied and the warning about unproxied records goes away.
   */
  @Test
  void recordStepTicksFiltersAndProxies() throws Exception {
    managed("vpn", "z-example", "vpn.example.com", "r-ex-vpn");
    toRecords();
    // Managed records come ticked with their saved proxy choice, those at this machine's IP too.
    assertTrue(row("vpn.example.com", "A").isProxied());
    assertEquals(Set.of("vpn.example.com A", "home.example.com A", "nas.homelab.net A"), ticked());
    // The warning names home.example.com, which is ticked but not proxied.
    assertTrue(text(wizard, "proxyWarningLabel").contains("(home.example.com)"));

    fx(() -> ((TextField) node(wizard, "recordFilterField")).setText("family"));
    assertEquals(2, rows().size());
    click("allRecordsButton");
    fx(() -> ((TextField) node(wizard, "recordFilterField")).setText("vpn"));
    click("noRecordsButton");
    fx(() -> ((TextField) node(wizard, "recordFilterField")).setText(""));
    assertEquals(Set.of("home.example.com A", "nas.homelab.net A", "family.org A", "family.org AAAA"), ticked());

    click("matchingButton");
    assertEquals(Set.of("home.example.com A", "nas.homelab.net A"), ticked());
    clickRow(row("example.com", "A"), 1);
    clickRow(row("cam.homelab.net", "A"), 2);
    assertEquals(Set.of("example.com A", "home.example.com A", "nas.homelab.net A"), ticked());
    click("proxyAllButton");
    assertTrue(row("home.example.com", "A").isProxied());
    assertFalse(row("home.example.com", "AAAA").isProxied());
    assertFalse(node(wizard, "proxyWarningLabel").isVisible());
  }

  /**
   * The table creates row cells only for rows it is showing, so the helper first waits for a cell
   * holding this item. It then fires a synthetic primary-button MOUSE_CLICKED with the given click
   * count on that cell.
   */
  static void clickRow(RecordItem item, int clicks) throws Exception {
    waitUntil(() -> wizard.getScene().getRoot().lookupAll(".table-row-cell").stream()
        .anyMatch(n -> ((TableRow<?>) n).getItem() == item));
    fx(() -> {
      Node row = wizard.getScene().getRoot().lookupAll(".table-row-cell").stream()
          .filter(n -> ((TableRow<?>) n).getItem() == item).findFirst().orElseThrow();
      row.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 5, 5, 5, 5, MouseButton.PRIMARY, clicks,
          false, false, false, false, true, false, false, true, false, false, null));
    });
  }

  /**
   * Four saved sites are set up: "kept" has a stale name but a valid id, "sameName" has no id and
   * the same name as the vpn record, "unscanned" is in family.org (unticked here), and "orphan" is
   * in a zone the token cannot see. Finishing saves four ids: kept and unscanned, plus two others,
   * but not sameName or orphan. It also renames kept to the record's current name and runs an
   * update that re-proxies kept's record and points it at 127.0.0.1.
   */
  @Test
  void finishSavesWhatWasPickedAndRunsAnUpdate() throws Exception {
    Site kept = managed("kept", "z-example", "old-name", "r-ex-vpn");
    Site sameName = managed("same-name", "z-example", "vpn.example.com", "");
    managed("unscanned", "z-family", "family.org", "r-fam-root");
    managed("orphan", "z-elsewhere", "old.elsewhere.net", "r-x");
    toRecords(1);
    click("nextButton");
    waitForStep("doneStep");
    assertEquals("DynamicCF will keep 3 records pointed at this machine. 1 record you previously managed"
        + " will stop being updated. 1 saved entry points at a domain that is not in this account"
        + " (old.elsewhere.net) and will be cleared out. 1 record is not proxied and will expose this"
        + " machine's IP. Go back and tick Proxy if that is not intended.", text(wizard, "summaryLabel"));

    // "abc" and "10" are refused with different messages and leave the interval at 300; "120" is
    // accepted and finishes the wizard.
    for (String interval : new String[] {"abc", "10", "120"}) {
      fx(() -> ((TextField) node(wizard, "intervalField")).setText(interval));
      click("nextButton");
      if (!interval.equals("120")) {
        assertTrue(text(wizard, "messageLabel").startsWith(interval.equals("abc")
            ? "The update interval must be a whole number" : "Use an interval of at least 30 seconds"));
        assertEquals(300, CloudflareDDNS.config.updateInterval);
      }
    }
    assertFalse(wizard.isShowing());
    Configuration saved = storedConfig();
    assertEquals(TOKEN, saved.apiToken);
    assertEquals(120, saved.updateInterval);
    assertEquals(4, saved.siteIds.size());
    assertTrue(saved.siteIds.containsAll(List.of("kept", "unscanned")));
    assertFalse(saved.siteIds.contains(sameName.id) || saved.siteIds.contains("orphan"));
    assertEquals("vpn.example.com", kept.recordName);
    assertTrue(text(mainStage, "accountLabel").startsWith("Connected to "));
    assertTrue(text(mainStage, "accountLabel").endsWith(". 4 records managed"));
    waitUntil(() -> kept.getCurrentIp().equals("127.0.0.1") && kept.getLastStatus().startsWith("Proxy restored"));
    assertEquals("127.0.0.1", live("z-example", "r-ex-vpn").content);
  }

  /**
   * Going back keeps the unticked family.org and the typed token. Skip then saves onboarding as
   * complete but saves none of the wizard's picks, so siteIds stays ["vpn"].
   */
  @Test
  void backKeepsChoicesAndSkipKeepsWhatWasSaved() throws Exception {
    managed("vpn", "z-example", "vpn.example.com", "r-ex-vpn");
    CloudflareDDNS.config.onboardingComplete = false;
    toRecords(1);
    click("backButton");
    assertTrue(node(wizard, "zoneStep").isVisible());
    assertFalse(zones().get(1).isSelected());
    click("backButton");
    assertEquals(TOKEN, ((TextField) node(wizard, "tokenField")).getText());
    click("skipButton");

    assertFalse(wizard.isShowing());
    Configuration saved = storedConfig();
    assertTrue(saved.onboardingComplete);
    assertEquals(List.of("vpn"), saved.siteIds);
  }

  /**
   * With a token already saved, the wizard fills it in and says so. Unticking vpn and finishing
   * removes it from the cache and the table. nas was paused in the main window before the wizard
   * and kept ticked in it, so the last wait is for the first check box in nas's row to show
   * ticked.
   */
  @Test
  void pullingAgainUsesTheSavedTokenAndReplacesTheManagedSet() throws Exception {
    CloudflareDDNS.config.apiToken = TOKEN;
    managed("vpn", "z-example", "vpn.example.com", "r-ex-vpn");
    Site nas = managed("nas", "z-homelab", "nas.homelab.net", "r-hl-nas");
    TableView<Site> table = node(mainStage, "siteTable");
    // Paused in the main window, then kept ticked in the wizard.
    fx(() -> {
      // The table needs rows for the seeded sites before the cell value of column 0 can be read
      // for nas.
      CloudflareDDNS.controller.reloadFromCache();
      ((BooleanProperty) table.getColumns().get(0).getCellObservableValue(nas)).set(false);
    });
    openWizard();
    assertEquals(TOKEN, ((TextField) node(wizard, "tokenField")).getText());
    assertTrue(text(wizard, "messageLabel").startsWith("Using the token already saved on this machine."));
    click("nextButton");
    waitForStep("zoneStep");
    click("nextButton");
    waitForStep("recordStep");
    fx(() -> row("vpn.example.com", "A").selectedProperty().set(false));
    click("nextButton");
    // The first Next goes from the record step to the done step, and the second finishes with the
    // default interval.
    click("nextButton");

    assertFalse(wizard.isShowing());
    assertFalse(CloudflareDDNS.siteCache.containsKey("vpn"));
    assertTrue(CloudflareDDNS.siteCache.containsKey("nas"));
    assertFalse(table.getItems().stream().anyMatch(s -> s.id.equals("vpn")));
    waitUntil(() -> table.lookupAll(".table-row-cell").stream().map(r -> (TableRow<Site>) r)
        .anyMatch(r -> r.getItem() == nas && ((CheckBox) r.lookup(".check-box")).isSelected()));
  }
}
