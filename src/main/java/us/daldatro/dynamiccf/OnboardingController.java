/*
 * Runs a four-step JavaFX wizard that checks a pasted Cloudflare API token, lists the zones it can
 * see, lets the user tick address records, and then rewrites the saved site entries. next()
 * dispatches on the step field, and each handler validates input and sends network calls through
 * run() on a daemon thread. Results come back through Platform.runLater, which fills zones or
 * records, advances step and calls render(). The shared state is verifiedToken, publicIp,
 * reviewedZoneIds and the static CloudflareDDNS.siteCache. commit() rebuilds and saves that cache,
 * then asks the dashboard controller to reload, apply the interval and update.
 */
package us.daldatro.dynamiccf;

import java.awt.Desktop;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.StringConverter;

/**
 * The onboarding wizard: paste an API token, pick domains, pick records.
 *
 * <p>Network calls run on a background thread and marshal their results
 * back with {@link Platform#runLater(Runnable)}. The committed result is
 * written to the config file and the dashboard reloads from it.</p>
 */
public class OnboardingController {

    /**
     * Declaration order matters: dot() compares ordinals, so any step declared before the current
     * one is drawn as done.
     */
    private enum Step { CONNECT, ZONES, RECORDS, DONE }

    // --- header --------------------------------------------------------
    @FXML private Label titleLabel;
    @FXML private Label subtitleLabel;
    @FXML private Label step1Dot;
    @FXML private Label step2Dot;
    @FXML private Label step3Dot;
    @FXML private Label step4Dot;

    // --- step 1: connect -----------------------------------------------
    @FXML private VBox connectStep;
    /**
     * This field and tokenPlainField share one text value through a bidirectional binding, so
     * reading tokenField alone sees whatever was typed in either.
     */
    @FXML private PasswordField tokenField;
    @FXML private TextField tokenPlainField;
    @FXML private CheckBox showTokenBox;
    @FXML private Label permissionsHintLabel;

    // --- step 2: zones -------------------------------------------------
    @FXML private VBox zoneStep;
    @FXML private Label zoneCountLabel;
    @FXML private ListView<ZoneItem> zoneList;

    // --- step 3: records -----------------------------------------------
    @FXML private VBox recordStep;
    @FXML private TextField recordFilterField;
    @FXML private TableView<RecordItem> recordTable;
    @FXML private TableColumn<RecordItem, Boolean> recordPickColumn;
    @FXML private TableColumn<RecordItem, String> recordNameColumn;
    @FXML private TableColumn<RecordItem, String> recordZoneColumn;
    @FXML private TableColumn<RecordItem, String> recordTypeColumn;
    @FXML private TableColumn<RecordItem, String> recordContentColumn;
    @FXML private TableColumn<RecordItem, Boolean> recordProxiedColumn;
    @FXML private Label recordHintLabel;
    @FXML private Label proxyWarningLabel;
    @FXML private Button matchingButton;
    @FXML private Button proxyAllButton;

    // --- step 4: done --------------------------------------------------
    @FXML private VBox doneStep;
    @FXML private Label summaryLabel;
    @FXML private ListView<String> summaryList;
    @FXML private TextField intervalField;

    // --- footer --------------------------------------------------------
    @FXML private ProgressIndicator busyIndicator;
    @FXML private Label messageLabel;
    @FXML private Button skipButton;
    @FXML private Button backButton;
    @FXML private Button nextButton;

    /**
     * Changed only on the FX thread, by back(), goToSummary() or the runLater blocks of the
     * background steps, and always followed by render().
     */
    private Step step = Step.CONNECT;

    /**
     * Backs the zone ListView; it is replaced wholesale each time a token is verified.
     */
    private final ObservableList<ZoneItem> zones = FXCollections.observableArrayList();
    /**
     * The unfiltered record list. Commit, proxy-all, match and the proxy warning read this list,
     * while select all and select none act only on visibleRecords.
     */
    private final ObservableList<RecordItem> records = FXCollections.observableArrayList();
    /**
     * Created in initialize() as a view over records; its predicate is swapped by
     * applyRecordFilter().
     */
    private FilteredList<RecordItem> visibleRecords;

    /**
     * Set only after Cloudflare reports the token as active. Record loading reads it, and commit
     * saves it into the config.
     */
    private String verifiedToken = "";
    /**
     * Stays empty until fetchPublicIp completes. While empty, the match button stays disabled and
     * records are not pre-selected by IP.
     */
    private String publicIp = "";

    /** Ids of the domains that were scanned, used to scope the final commit. */
    private final Set<String> reviewedZoneIds = new LinkedHashSet<>();

    @FXML
    private void initialize() {
        // eye toggle between the masked and plain token entry
        tokenPlainField.textProperty().bindBidirectional(tokenField.textProperty());
        // Swaps which of the two bound fields is shown; setManaged keeps the hidden one from
        // taking layout space.
        showTokenBox.selectedProperty().addListener((obs, was, show) -> {
            tokenPlainField.setVisible(show);
            tokenPlainField.setManaged(show);
            tokenField.setVisible(!show);
            tokenField.setManaged(!show);
            (show ? tokenPlainField : tokenField).requestFocus();
        });

        // spell out both required permissions in case the link does not
        // pre-fill them.
        permissionsHintLabel.setText(
                "The link pre-fills these permissions. If they are not both there, set them by hand: "
                + "Zone → DNS → Edit, and Zone → Zone → Read.");

        // a token already saved in the config is reused rather than asked for again.
        if (CloudflareDDNS.config != null && CloudflareDDNS.config.hasToken()) {
            // Because the two fields are bound, this fills both. The saved token is still
            // re-verified when the user presses Continue.
            tokenField.setText(CloudflareDDNS.config.apiToken);
            message("Using the token already saved on this machine. Continue to refresh your records.");
        }

        // --- zone list: every domain carries a checkbox --------------------
        zoneList.setItems(zones);
        // Each cell's checkbox is bound to the item's selectedProperty, so ticks write straight
        // into the ZoneItem. fromString is never needed because cells are not edited as text.
        zoneList.setCellFactory(CheckBoxListCell.forListView(ZoneItem::selectedProperty,
                new StringConverter<>() {
                    @Override public String toString(ZoneItem item) { return item == null ? "" : item.label(); }
                    @Override public ZoneItem fromString(String string) { return null; }
                }));

        // --- record table ----------------------------------------------------
        visibleRecords = new FilteredList<>(records, r -> true);
        recordTable.setItems(visibleRecords);
        // Both the table and each checkbox column must be editable, or CheckBoxTableCell will not
        // write ticks back.
        recordTable.setEditable(true);
        recordTable.setPlaceholder(new Label("No A or AAAA records in the selected domains."));

        // Returning the item's own property, not a copy, is what lets the checkbox change the
        // RecordItem directly.
        recordPickColumn.setCellValueFactory(c -> c.getValue().selectedProperty());
        recordPickColumn.setCellFactory(CheckBoxTableCell.forTableColumn(recordPickColumn));
        recordPickColumn.setEditable(true);

        // Text columns get fresh read-only wrappers built from the DnsRecord, so they do not track
        // later changes.
        recordNameColumn.setCellValueFactory(c -> c.getValue().nameText());
        recordZoneColumn.setCellValueFactory(c -> c.getValue().zoneText());
        recordTypeColumn.setCellValueFactory(c -> c.getValue().typeText());
        recordContentColumn.setCellValueFactory(c -> c.getValue().contentText());

        recordProxiedColumn.setCellValueFactory(c -> c.getValue().proxiedProperty());
        recordProxiedColumn.setCellFactory(CheckBoxTableCell.forTableColumn(recordProxiedColumn));
        recordProxiedColumn.setEditable(true);

        // Re-filters on every keystroke.
        recordFilterField.textProperty().addListener((obs, was, now) -> applyRecordFilter(now));

        // clicking anywhere on a row toggles it, not only on the small box.
        // A click that lands on a checkbox would toggle twice -
        // once from its own handler, once from ours - so leave those alone.
        recordTable.setRowFactory(tv -> {
            TableRow<RecordItem> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                // Skips rows with no item and any double click, so only a single click on a real
                // row toggles it.
                if (row.isEmpty() || e.getClickCount() != 1) return;
                if (hitCheckBox(e.getTarget())) return;
                RecordItem item = row.getItem();
                item.selectedProperty().set(!item.selectedProperty().get());
            });
            return row;
        });

        // --- step 4 seed -----------------------------------------------------
        if (CloudflareDDNS.config != null) {
            intervalField.setText(String.valueOf(CloudflareDDNS.config.updateInterval));
        }

        // Kept disabled until a public IP is known; fetchPublicIp enables it once the lookup
        // returns a non-empty address.
        matchingButton.setDisable(true);
        // The lookup starts here so the IP is usually known by the records step. If it has not
        // arrived, records are not pre-selected by IP.
        fetchPublicIp();
        render();
    }

    /** Continue button, dispatched on the current step. */
    @FXML
    private void next() {
        // Each handler either advances step itself, after its background work succeeds, or shows
        // an error and leaves the step unchanged.
        switch (step) {
            case CONNECT -> verifyAndLoadZones();
            case ZONES -> loadRecords();
            case RECORDS -> goToSummary();
            case DONE -> commit();
        }
    }

    @FXML
    private void back() {
        switch (step) {
            // Back only moves the step and keeps the loaded data. Continuing from CONNECT
            // re-verifies and resets all zones to ticked, and continuing from ZONES reloads
            // records.
            case ZONES -> step = Step.CONNECT;
            case RECORDS -> step = Step.ZONES;
            case DONE -> step = Step.RECORDS;
            default -> { }
        }
        message("");
        render();
    }

    @FXML
    private void skip() {
        // keep whatever was saved before, mark onboarding as complete and close.
        if (CloudflareDDNS.config != null) {
            // Leaves siteCache untouched; only the completion flag is saved.
            CloudflareDDNS.config.onboardingComplete = true;
            CloudflareDDNS.saveConfigQuietly();
        }
        close();
    }

    /** Show the pane for the current step and update the stepper. */
    private void render() {
        // Exactly one step pane is visible and managed at a time.
        show(connectStep, step == Step.CONNECT);
        show(zoneStep, step == Step.ZONES);
        show(recordStep, step == Step.RECORDS);
        show(doneStep, step == Step.DONE);

        dot(step1Dot, Step.CONNECT);
        dot(step2Dot, Step.ZONES);
        dot(step3Dot, Step.RECORDS);
        dot(step4Dot, Step.DONE);

        // Back is disabled on the first step, and Skip is shown only there.
        backButton.setDisable(step == Step.CONNECT);
        skipButton.setVisible(step == Step.CONNECT);
        skipButton.setManaged(step == Step.CONNECT);
        nextButton.setText(step == Step.DONE ? "Finish" : "Continue");

        switch (step) {
            case CONNECT -> {
                titleLabel.setText("Connect your Cloudflare account");
                subtitleLabel.setText("DynamicCF keeps your DNS records pointed at this machine.");
            }
            case ZONES -> {
                titleLabel.setText("Pick your domains");
                subtitleLabel.setText("Only the domains you tick are scanned for records.");
            }
            case RECORDS -> {
                titleLabel.setText("Choose records to manage");
                subtitleLabel.setText("Each ticked record is rewritten whenever your public IP changes.");
            }
            case DONE -> {
                titleLabel.setText("Ready to go");
                subtitleLabel.setText("Review what DynamicCF will manage, then finish.");
            }
        }
    }

    private void dot(Label label, Step target) {
        // Both classes are cleared first so a dot that moves from active to done keeps no stale
        // class. On RECORDS, for example, dots one and two are done, dot three is active and dot
        // four is plain.
        label.getStyleClass().removeAll("step-dot-active", "step-dot-done");
        if (step == target) {
            label.getStyleClass().add("step-dot-active");
        } else if (target.ordinal() < step.ordinal()) {
            label.getStyleClass().add("step-dot-done");
        }
    }

    /**
     * True when the click begins on one of the row's checkboxes. Those
     * cells do their own toggling, and a second toggle from the row
     * handler would cancel it out.
     */
    private static boolean hitCheckBox(Object target) {
        // A target that is not a Node yields null, which gives false. Walking up the parents
        // catches clicks on a checkbox's inner parts.
        Node node = target instanceof Node t ? t : null;
        while (node != null) {
            if (node instanceof CheckBox) return true;
            node = node.getParent();
        }
        return false;
    }

    private static void show(Node node, boolean shown) {
        node.setVisible(shown);
        node.setManaged(shown);
    }

    // ==================================================================
    // Step 1 - token
    // ==================================================================

    @FXML
    private void openTokenPage() {
        // If browsing is unsupported or throws, the link is put on the system clipboard instead.
        String url = CloudflareApi.tokenCreationUrl();
        try {
            if (Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(url));
                message("Opened Cloudflare in your browser. Create the token, then paste it below.");
                return;
            }
        } catch (Exception ignored) {
            // fall through to the clipboard below
        }
        ClipboardContent content = new ClipboardContent();
        content.putString(url);
        Clipboard.getSystemClipboard().setContent(content);
        message("Could not open a browser. The Cloudflare link was copied to your clipboard.");
    }

    private void verifyAndLoadZones() {
        // Pasted tokens often carry stray whitespace, so the text is trimmed; a null or blank text
        // stops here with an error.
        String token = tokenField.getText() == null ? "" : tokenField.getText().trim();
        if (token.isEmpty()) {
            error("Paste an API token to continue.");
            return;
        }

        busy(true, "Checking your token with Cloudflare...");
        // Runs off the FX thread. A status other than active is turned into an exception so that
        // run() clears the busy state and shows the message.
        run(() -> {
            String status = CloudflareApi.verifyToken(token);
            if (!"active".equalsIgnoreCase(status)) {
                throw new CloudflareApi.ApiException(200,
                        "Cloudflare reports this token as \"" + status + "\". Create an active token and try again.");
            }
            List<Zone> found = CloudflareApi.listZones(token);
            // All control and list updates happen back on the FX thread.
            Platform.runLater(() -> {
                verifiedToken = token;
                // Every zone starts ticked; ZoneItem already defaults to true, and the next line
                // sets it again.
                zones.setAll(found.stream().map(ZoneItem::new).toList());
                zones.forEach(z -> z.selectedProperty().set(true));
                // For example, three zones in one account named Home read "3 domains found in
                // Home."
                zoneCountLabel.setText(found.isEmpty()
                        ? "This token cannot see any active zones."
                        : found.size() + (found.size() == 1 ? " domain" : " domains")
                                + " found" + accountSuffix(found) + ".");
                // With no zones the wizard stays on CONNECT and shows an error, although
                // verifiedToken has already been set.
                if (found.isEmpty()) {
                    error("No zones are visible to this token. Check that it includes Zone:Read for all zones.");
                    busy(false, null);
                    return;
                }
                busy(false, null);
                step = Step.ZONES;
                message("");
                render();
            });
        });
    }

    /**
     * Blank account names are ignored and duplicates collapse in the set. One name {A} gives " in
     * A", two names {A, B} give " across 2 accounts", and none gives an empty string.
     */
    private static String accountSuffix(List<Zone> found) {
        Set<String> names = new LinkedHashSet<>();
        for (Zone z : found) if (!z.accountName.isBlank()) names.add(z.accountName);
        if (names.isEmpty()) return "";
        if (names.size() == 1) return " in " + names.iterator().next();
        return " across " + names.size() + " accounts";
    }

    // ==================================================================
    // Step 2 - zones
    // ==================================================================

    @FXML
    private void selectAllZones() {
        zones.forEach(z -> z.selectedProperty().set(true));
    }

    @FXML
    private void selectNoZones() {
        zones.forEach(z -> z.selectedProperty().set(false));
    }

    private void loadRecords() {
        // The ticked zones, kept in list order.
        List<Zone> picked = zones.stream().filter(ZoneItem::isSelected).map(z -> z.zone).toList();
        if (picked.isEmpty()) {
            error("Tick at least one domain to continue.");
            return;
        }

        busy(true, "Loading DNS records from " + picked.size()
                + (picked.size() == 1 ? " domain..." : " domains..."));
        // Zones are fetched one after another in a single task. A failure on any zone aborts the
        // whole load through run(), and the step, records and reviewedZoneIds then stay as they
        // were.
        run(() -> {
            List<DnsRecord> found = new ArrayList<>();
            for (Zone zone : picked) {
                found.addAll(CloudflareApi.listAddressRecords(verifiedToken, zone));
            }
            Platform.runLater(() -> {
                // Replaced only after every fetch succeeds; this set fixes which zones
                // droppedSiteCount and commit treat as scanned.
                reviewedZoneIds.clear();
                picked.forEach(z -> reviewedZoneIds.add(z.id));

                List<RecordItem> items = new ArrayList<>();
                for (DnsRecord record : found) {
                    RecordItem item = new RecordItem(record);
                    // A record that already maps onto a saved entry keeps
                    // that entry's proxy choice.
                    Site managed = matchingSite(record);
                    // Pre-select records that are already managed or
                    // already point at this machine.
                    item.selectedProperty().set(managed != null
                            || (!publicIp.isEmpty() && publicIp.equals(record.content)));
                    // Only a matched entry overrides the proxy flag; other records keep the
                    // proxied value Cloudflare returned, which RecordItem copied.
                    if (managed != null) item.proxiedProperty().set(managed.proxied);
                    // These listeners keep the proxy warning in step with every tick, whether it
                    // comes from the table, a row click or a bulk button.
                    item.selectedProperty().addListener((obs, was, now) -> refreshProxyWarning());
                    item.proxiedProperty().addListener((obs, was, now) -> refreshProxyWarning());
                    items.add(item);
                }
                // The new items replace the old ones wholesale, so earlier choices on this step
                // are lost.
                records.setAll(items);
                // clear() fires the filter listener only if the text changed, so the explicit call
                // below resets the predicate in every case.
                recordFilterField.clear();
                applyRecordFilter("");

                // Counts every pre-selected record, including those matched to a saved entry as
                // well as those at the current IP.
                long preselected = items.stream().filter(RecordItem::isSelected).count();
                recordHintLabel.setText(publicIp.isEmpty()
                        ? found.size() + " records found."
                        : found.size() + " records found. This machine is at " + publicIp
                          + "; " + preselected + " already point here and are pre-selected.");
                // Called once here because the item listeners fire only on later changes, not for
                // the values set above.
                refreshProxyWarning();

                busy(false, null);
                step = Step.RECORDS;
                message("");
                render();
            });
        });
    }

    /**
     * The cache entry this record corresponds to, if any. An entry that
     * carries a record id matches only that id; an entry without one
     * matches by name and type. An id match wins over a name match.
     */
    private Site matchingSite(DnsRecord record) {
        Site byId = null;
        Site byName = null;
        // Only entries in the record's own zone are considered. When several entries match, the
        // last one in cache iteration order wins.
        for (Site site : CloudflareDDNS.siteCache.values()) {
            if (!site.zoneId.equals(record.zoneId)) continue;
            // An entry with a record id is matched by id only and never by name. An entry holding
            // id r1, for example, does not match record r2 even when the names agree.
            if (!site.recordId.isBlank()) {
                if (site.recordId.equals(record.id)) byId = site;
                continue;
            }
            if (site.recordType.equalsIgnoreCase(record.type)
                    && site.recordName.equalsIgnoreCase(record.name)) {
                byName = site;
            }
        }
        return byId != null ? byId : byName;
    }

    /**
     * Covers every zone the token returned, whether ticked or not.
     */
    private Set<String> allZoneIds() {
        Set<String> ids = new LinkedHashSet<>();
        zones.forEach(z -> ids.add(z.zone.id));
        return ids;
    }

    /**
     * Cached entries whose domain is not part of this account, and was
     * therefore never shown on the records step.
     */
    private List<Site> unresolvableSites() {
        // These are entries whose zone the token cannot see; they never appear on the records step
        // and commit drops them.
        Set<String> known = allZoneIds();
        return CloudflareDDNS.siteCache.values().stream()
                .filter(s -> !known.contains(s.zoneId))
                .toList();
    }

    /**
     * Warn when any selected record will serve this machine's real IP,
     * i.e. it is ticked but not proxied.
     */
    private void refreshProxyWarning() {
        // Scans all records, so rows hidden by the filter still count toward the warning.
        List<RecordItem> exposed = records.stream().filter(RecordItem::exposesOriginIp).toList();
        boolean any = !exposed.isEmpty();
        proxyWarningLabel.setVisible(any);
        proxyWarningLabel.setManaged(any);
        if (!any) return;

        // Lists at most three names. With five exposed records it reads "a, b, c and 2 more".
        String names = exposed.stream().limit(3).map(r -> r.record.name)
                .reduce((a, b) -> a + ", " + b).orElse("");
        if (exposed.size() > 3) names += " and " + (exposed.size() - 3) + " more";

        proxyWarningLabel.setText(exposed.size()
                + (exposed.size() == 1 ? " selected record is" : " selected records are")
                + " not proxied (" + names + "). DNS will show this machine's real IP for "
                + (exposed.size() == 1 ? "it" : "them")
                + ". Tick Proxy, or use \"Proxy all\", unless the record carries non-HTTP traffic such as VPN, SSH or mail.");
    }

    private void applyRecordFilter(String text) {
        // Matches case-insensitively as a substring of the name, zone name or content; blank text
        // shows every row.
        String needle = text == null ? "" : text.trim().toLowerCase();
        visibleRecords.setPredicate(item -> needle.isEmpty()
                || item.record.name.toLowerCase().contains(needle)
                || item.record.zoneName.toLowerCase().contains(needle)
                || item.record.content.toLowerCase().contains(needle));
    }

    @FXML
    private void selectAllRecords() {
        // Acts only on rows the filter shows, so filtering first and then pressing this ticks just
        // that subset.
        visibleRecords.forEach(r -> r.selectedProperty().set(true));
    }

    @FXML
    private void selectNoRecords() {
        visibleRecords.forEach(r -> r.selectedProperty().set(false));
    }

    @FXML
    private void selectMatchingRecords() {
        if (publicIp.isEmpty()) return;
        // Acts on all records, filtered or not, and unticks any whose content differs, so it
        // replaces the selection rather than adding to it.
        records.forEach(r -> r.selectedProperty().set(publicIp.equals(r.record.content)));
    }

    /** Proxy every record that is ticked for management, in one step. */
    @FXML
    private void proxyAllRecords() {
        // Unticked records keep their current proxy flag.
        records.stream().filter(RecordItem::isSelected)
                .forEach(r -> r.proxiedProperty().set(true));
    }

    // ==================================================================
    // Step 3 -> 4 - summary and commit
    // ==================================================================

    private void goToSummary() {
        // Taken from all records, not only the visible ones, which matches what commit() saves.
        List<RecordItem> picked = records.stream().filter(RecordItem::isSelected).toList();

        List<String> lines = picked.stream()
                .map(r -> r.record.name + "  (" + r.record.type + " -> " + r.record.content + ")"
                        + (r.isProxied() ? "  proxied" : "  NOT PROXIED (IP is public)"))
                .toList();
        summaryList.setItems(FXCollections.observableArrayList(lines));

        // report what the commit will do, including what it will drop.
        int dropped = droppedSiteCount(picked);

        StringBuilder text = new StringBuilder();
        if (picked.isEmpty()) {
            text.append("No records selected. DynamicCF will not change anything until you pick some.");
        } else {
            text.append("DynamicCF will keep ").append(picked.size())
                    .append(picked.size() == 1 ? " record" : " records")
                    .append(" pointed at this machine.");
        }
        if (dropped > 0) {
            text.append(" ").append(dropped).append(dropped == 1 ? " record" : " records")
                    .append(" you previously managed will stop being updated.");
        }

        // entries whose domain is not visible to this token are cleared on commit.
        List<Site> orphans = unresolvableSites();
        if (!orphans.isEmpty()) {
            String names = orphans.stream().limit(3)
                    .map(s -> s.recordName != null && !s.recordName.isBlank()
                            ? s.recordName : "(unnamed)")
                    .reduce((a, b) -> a + ", " + b).orElse("");
            if (orphans.size() > 3) names += " and " + (orphans.size() - 3) + " more";
            text.append(" ").append(orphans.size())
                    .append(orphans.size() == 1 ? " saved entry points" : " saved entries point")
                    .append(" at a domain that is not in this account (").append(names)
                    .append(") and will be cleared out.");
        }

        // Ticked records that stay unproxied will expose the real IP.
        long exposed = picked.stream().filter(r -> !r.isProxied()).count();
        if (exposed > 0) {
            text.append(" ").append(exposed)
                    .append(exposed == 1 ? " record is" : " records are")
                    .append(" not proxied and will expose this machine's IP."
                            + " Go back and tick Proxy if that is not intended.");
        }
        summaryLabel.setText(text.toString());
        // The summary is built once on entering DONE; going back and forward again rebuilds it.
        step = Step.DONE;
        message("");
        render();
    }

    /** How many previously managed records will stop being updated. */
    private int droppedSiteCount(List<RecordItem> picked) {
        // Cached entries that a picked record will carry over.
        Set<String> carried = new LinkedHashSet<>();
        // Collects the ids of saved entries that a picked record will reuse in commit().
        for (RecordItem item : picked) {
            Site matched = matchingSite(item.record);
            if (matched != null) carried.add(matched.id);
        }

        int dropped = 0;
        for (Site site : CloudflareDDNS.siteCache.values()) {
            if (carried.contains(site.id)) continue;
            // only entries inside a scanned domain are counted.
            if (!reviewedZoneIds.contains(site.zoneId)) continue;
            dropped++;
        }
        return dropped;
    }

    private void commit() {
        int interval;
        try {
            // Blank or non-numeric text raises NumberFormatException and keeps the wizard on DONE.
            interval = Integer.parseInt(intervalField.getText().trim());
        } catch (NumberFormatException e) {
            error("The update interval must be a whole number of seconds.");
            return;
        }
        // Any value below 30 seconds is refused before the config is touched.
        if (interval < 30) {
            error("Use an interval of at least 30 seconds to stay well inside Cloudflare's rate limits.");
            return;
        }

        Configuration config = CloudflareDDNS.config;
        config.apiToken = verifiedToken;
        // One account becomes its bare name, so " in Home" becomes "Home". Several accounts keep "
        // across 2 accounts" as is, and no named account gives an empty label.
        config.accountLabel = accountSuffix(zones.stream().map(z -> z.zone).toList())
                .replaceFirst("^ in ", "");
        config.updateInterval = interval;
        config.onboardingComplete = true;

        // Keep entries in domains this token can see but that were not
        // scanned; in scanned domains keep only the ticked records.
        // Entries in domains the token cannot see are dropped.
        Set<String> knownZones = allZoneIds();
        // Keyed by site id, so a reused entry replaces any earlier copy. Insertion order puts kept
        // unscanned entries first and picked records after.
        Map<String, Site> updated = new LinkedHashMap<>();
        for (Site site : CloudflareDDNS.siteCache.values()) {
            if (!reviewedZoneIds.contains(site.zoneId) && knownZones.contains(site.zoneId)) {
                updated.put(site.id, site);
            }
        }
        // Walks all records, including rows hidden by the filter, and saves only the ticked ones.
        for (RecordItem item : records) {
            if (!item.isSelected()) continue;
            DnsRecord record = item.record;
            // A matched entry is updated in place and keeps its id; an unmatched record becomes a
            // new entry through Site.fromRecord.
            Site site = matchingSite(record);
            if (site == null) {
                site = Site.fromRecord(record);
            } else {
                site.zoneId = record.zoneId;
                site.domain = record.zoneName;
                site.recordName = record.name;
                site.recordId = record.id;
                site.recordType = record.type;
                site.ttl = record.ttl;
                site.enabled = true;
            }
            site.proxied = item.isProxied();
            site.setCurrentIp(record.content);
            // "Up to date" only when the record already holds the known public IP; otherwise the
            // entry is marked Pending.
            site.setLastStatus(publicIp.equals(record.content) ? "Up to date" : "Pending");
            updated.put(site.id, site);
        }
        // The existing map is cleared and refilled rather than replaced, so code holding a
        // reference to siteCache sees the new entries.
        CloudflareDDNS.siteCache.clear();
        CloudflareDDNS.siteCache.putAll(updated);
        CloudflareDDNS.saveConfigQuietly();

        // The dashboard is refreshed only if its controller exists; the saved config holds the
        // result either way.
        if (CloudflareDDNS.controller != null) {
            CloudflareDDNS.controller.reloadFromCache();
            CloudflareDDNS.controller.setUpdateInterval(interval);
            CloudflareDDNS.controller.updateNow();
        }
        close();
    }

    private void close() {
        // Any node in the scene leads to the wizard's window; nextButton is used for that here.
        Stage stage = (Stage) nextButton.getScene().getWindow();
        stage.close();
    }

    // ==================================================================
    // Helpers
    // ==================================================================

    private void fetchPublicIp() {
        // The lookup runs off the FX thread, and the result is stored on it. An empty address
        // keeps the match button disabled.
        run(() -> {
            String ip = CloudflareDDNS.getPublicIPAddress();
            Platform.runLater(() -> {
                publicIp = ip;
                matchingButton.setDisable(ip.isEmpty());
            });
        });
    }

    /** Background work for {@link #run(ThrowingRunnable)}; may throw. */
    private interface ThrowingRunnable { void run() throws Exception; }

    /** Runs off the FX thread and reports any failure back to the footer. */
    private void run(ThrowingRunnable work) {
        // Each call starts its own new thread.
        Thread thread = new Thread(() -> {
            try {
                work.run();
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            } catch (Exception failure) {
                // Falls back to toString() when the exception has no message, so the footer is
                // never left blank.
                String detail = failure.getMessage() == null ? failure.toString() : failure.getMessage();
                Platform.runLater(() -> {
                    busy(false, null);
                    error(detail);
                });
            }
        });
        // As a daemon, the thread does not keep the JVM running after the window closes.
        thread.setDaemon(true);
        thread.start();
    }

    private void busy(boolean busy, String note) {
        busyIndicator.setVisible(busy);
        busyIndicator.setManaged(busy);
        nextButton.setDisable(busy);
        // Back stays disabled on the first step even when no work is running.
        backButton.setDisable(busy || step == Step.CONNECT);
        if (note != null) message(note);
    }

    private void message(String text) {
        // message() removes the error style and error() adds it only once, so repeated errors
        // never stack the class.
        messageLabel.getStyleClass().remove("error-label");
        messageLabel.setText(text);
    }

    private void error(String text) {
        if (!messageLabel.getStyleClass().contains("error-label")) {
            messageLabel.getStyleClass().add("error-label");
        }
        messageLabel.setText(text);
    }

    // ==================================================================
    // List items
    // ==================================================================

    /** A domain shown in the zone list, with its selection state. */
    public static class ZoneItem {
        final Zone zone;
        /**
         * Defaults to ticked, so new zones start selected.
         */
        private final BooleanProperty selected = new SimpleBooleanProperty(true);

        ZoneItem(Zone zone) {
            this.zone = zone;
        }

        public BooleanProperty selectedProperty() { return selected; }

        public boolean isSelected() { return selected.get(); }

        String label() {
            return zone.accountName.isBlank() ? zone.name : zone.name + "  (" + zone.accountName + ")";
        }
    }

    /** A DNS record shown in the record table. */
    public static class RecordItem {
        final DnsRecord record;
        /**
         * Defaults to unticked; loadRecords decides the starting selection.
         */
        private final BooleanProperty selected = new SimpleBooleanProperty(false);
        private final BooleanProperty proxied;

        RecordItem(DnsRecord record) {
            this.record = record;
            // Starts from the proxied flag Cloudflare returned for this record.
            this.proxied = new SimpleBooleanProperty(record.proxied);
        }

        public BooleanProperty selectedProperty() { return selected; }

        public boolean isSelected() { return selected.get(); }

        public BooleanProperty proxiedProperty() { return proxied; }

        public boolean isProxied() { return proxied.get(); }

        /** True when this record is ticked for management but not proxied. */
        boolean exposesOriginIp() {
            // Drives both the live proxy warning and the exposed count in the summary.
            return selected.get() && !proxied.get();
        }

        ObservableValue<String> nameText() {
            // Shows the record's shortName() rather than its full name.
            return new SimpleStringProperty(record.shortName());
        }

        ObservableValue<String> zoneText() {
            return new SimpleStringProperty(record.zoneName);
        }

        ObservableValue<String> typeText() {
            return new SimpleStringProperty(record.type);
        }

        ObservableValue<String> contentText() {
            return new SimpleStringProperty(record.content);
        }
    }
}
