/*
 * Drives the main window: a table of Site records drawn from CloudflareDDNS.siteCache, with two
 * checkbox columns bound to per-site BooleanProperty maps whose listeners write edits back to the
 * Site and save the config. reloadFromCache rebuilds the table and both property maps from the
 * cache, and the add and delete actions change the cache before reloading or patching the table to
 * match. updateNow stores the interval, saves, and runs runUpdateCycle on a daemon thread, which
 * looks up the public IPs and calls CloudflareDDNS.updateSiteDNS for each site, posting status
 * text back through Platform.runLater. Shared state lives in the static CloudflareDDNS.config and
 * siteCache, and initialize reads config directly, so config must be set before the FXML loads.
 */
package us.daldatro.dynamiccf;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class MainController {

  @FXML private Label accountLabel;
  @FXML private Button setupButton;
  @FXML public Button deleteSiteButton;

  @FXML private TableView<Site> siteTable;
  @FXML private TableColumn<Site, Boolean> enabledColumn;
  @FXML private TableColumn<Site, String> recordNameColumn;
  @FXML private TableColumn<Site, String> domainColumn;
  @FXML private TableColumn<Site, String> typeColumn;
  @FXML private TableColumn<Site, String> currentIpColumn;
  @FXML private TableColumn<Site, Boolean> proxiedColumn;
  @FXML private TableColumn<Site, String> statusColumn;
  @FXML private TextField intervalField;
  @FXML private Label statusLabel;

  /**
   * Backing list of the table; reloadFromCache replaces its contents with setAll, while deleteSite
   * removes from it directly so the row goes without a reload.
   */
  private final ObservableList<Site> sites = FXCollections.observableArrayList();
  /**
   * One property per site id. Entries are dropped on reload and delete, so a reload rebuilds them
   * from the cache.
   */
  private final Map<String, BooleanProperty> enabledProperties = new HashMap<>();
  /**
   * Same lifecycle as enabledProperties, but for the proxied column; its listener can veto a
   * change and flip the box back.
   */
  private final Map<String, BooleanProperty> proxiedProperties = new HashMap<>();

  @FXML
  private void initialize() {
    // The cell reads the cached property, so a click on the checkbox goes through that property's
    // listener into the Site.
    enabledColumn.setCellValueFactory(c -> enabledProperty(c.getValue()));
    enabledColumn.setCellFactory(CheckBoxTableCell.forTableColumn(enabledColumn));

    // These string columns get a fresh property on each call and only change when
    // siteTable.refresh makes the table re-read the Site.
    recordNameColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().recordName));
    domainColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().domain));
    typeColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().recordType));
    currentIpColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getCurrentIp()));

    proxiedColumn.setCellValueFactory(c -> proxiedProperty(c.getValue()));
    proxiedColumn.setCellFactory(CheckBoxTableCell.forTableColumn(proxiedColumn));
    proxiedColumn.setEditable(true);

    statusColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getLastStatus()));

    // CheckBoxTableCell leaves its box disabled unless the table is editable, so without this
    // neither toggle column could be clicked.
    siteTable.setEditable(true);
    siteTable.setItems(sites);
    siteTable.setPlaceholder(
        new Label("No records yet. Use \"Connect / Pull records\" to sign in to Cloudflare."));

    intervalField.setText(String.valueOf(CloudflareDDNS.config.updateInterval));
    refreshAccountLabel();
    // Called on the FX thread here, so the reload runs at once and the table is filled before the
    // window shows.
    reloadFromCache();
  }

  /**
   * Keyed by site.id, so the property is built once per id and reused for every cell render until
   * a reload or delete drops it.
   */
  private BooleanProperty enabledProperty(Site site) {
    return enabledProperties.computeIfAbsent(
        site.id,
        id -> {
          // The value is read from the Site when the property is created, again after each reload.
          // Changes between reloads must go through the property.
          BooleanProperty property = new SimpleBooleanProperty(site.enabled);
          property.addListener(
              (obs, was, now) -> {
                // Order matters: the Site changes first, then refresh makes the status column show
                // "Pending" or "Paused", then the config is saved with the new flag.
                site.setEnabled(now);
                site.setLastStatus(now ? "Pending" : "Paused");
                siteTable.refresh();
                CloudflareDDNS.saveConfigQuietly();
              });
          return property;
        });
  }

  /**
   * Proxying is toggled in place, but turning it off changes what leaks to the internet. That
   * deserves a confirmation and a revert if the user backs out.
   */
  private BooleanProperty proxiedProperty(Site site) {
    return proxiedProperties.computeIfAbsent(
        site.id,
        id -> {
          BooleanProperty property = new SimpleBooleanProperty(site.proxied);
          property.addListener(
              (obs, was, now) -> {
                // A cancelled unproxy leaves the Site untouched. The reset is deferred because the
                // property is still notifying, and the later set(true) runs this listener again
                // with now true, which marks the site Pending, saves and reports the proxy as
                // re-applied.
                if (!now && !confirmUnproxy(site)) {
                  Platform.runLater(() -> property.set(true));
                  return;
                }
                // Reached when proxying is turned on, or when turning it off was confirmed.
                site.proxied = now;
                site.setLastStatus("Pending");
                siteTable.refresh();
                CloudflareDDNS.saveConfigQuietly();
                updateStatus(
                    now
                        ? "Proxy will be re-applied to " + site.recordName + " on the next check."
                        : "Proxy will be turned off for "
                            + site.recordName
                            + ". Its IP becomes public.");
              });
          return property;
        });
  }

  /**
   * Blocks on a dialog owned by the table's window and returns true only for OK, so closing or
   * cancelling the dialog keeps the proxy on.
   */
  private boolean confirmUnproxy(Site site) {
    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
    alert.initOwner(siteTable.getScene().getWindow());
    alert.setTitle("Turn off Cloudflare proxy?");
    alert.setHeaderText("Unproxy " + site.recordName + "?");
    alert.setContentText(
        "Cloudflare will publish this machine's real IP address for "
            + site.recordName
            + " instead of hiding it behind the proxy.\n\n"
            + "Only do this for traffic the proxy cannot carry, such as VPN, SSH or mail.");
    alert
        .getDialogPane()
        .getStylesheets()
        .add(getClass().getResource("style.css").toExternalForm());
    return alert.showAndWait().filter(b -> b == ButtonType.OK).isPresent();
  }

  /**
   * Hands out the live observable list itself, so a caller's changes show up in the table.
   */
  public List<Site> getSites() {
    return sites;
  }

  /** Repopulate the table from the site cache. Safe to call on or off the JavaFX thread. */
  public void reloadFromCache() {
    Runnable task =
        () -> {
          // Copies the cache values, then sorts by domain and then record name, both ignoring
          // case; for example "A.com/z" comes before "b.com/a".
          List<Site> sorted = new ArrayList<>(CloudflareDDNS.siteCache.values());
          sorted.sort(
              Comparator.comparing((Site s) -> s.domain, String.CASE_INSENSITIVE_ORDER)
                  .thenComparing(s -> s.recordName, String.CASE_INSENSITIVE_ORDER));
          // Drop all observable state, so the boxes are rebuilt from the Sites and show values that
          // were changed on them directly, as the wizard's Finish does.
          enabledProperties.clear();
          proxiedProperties.clear();
          sites.setAll(sorted);
          refreshAccountLabel();
        };
    // The task changes the table's list and a label, which must happen on the FX thread; running
    // it directly when already there keeps the call synchronous for such callers.
    if (Platform.isFxApplicationThread()) {
      task.run();
    } else {
      Platform.runLater(task);
    }
  }

  /**
   * Builds the text from the config and the cache size, e.g. account label "Home" with 3 cached
   * sites gives "Connected to Home. 3 records managed"; a null or blank label becomes
   * "Cloudflare", and a count of 1 takes the singular.
   */
  private void refreshAccountLabel() {
    Configuration config = CloudflareDDNS.config;
    if (config != null && config.hasToken()) {
      String who =
          config.accountLabel == null || config.accountLabel.isBlank()
              ? "Cloudflare"
              : config.accountLabel;
      int count = CloudflareDDNS.siteCache.size();
      accountLabel.setText(
          "Connected to "
              + who
              + ". "
              + count
              + (count == 1 ? " record managed" : " records managed"));
    } else {
      accountLabel.setText("Not connected to Cloudflare");
    }
  }

  public void setUpdateInterval(int interval) {
    // Set at once: commit() calls updateNow() right after, which reads this field.
    intervalField.setText(String.valueOf(interval));
  }

  @FXML
  private void openOnboarding() {
    // Reload after showOnboarding returns so cache changes made through it reach the table.
    CloudflareDDNS.showOnboarding((Stage) siteTable.getScene().getWindow());
    reloadFromCache();
  }

  /** One pass of the update loop. Blocking, so keep it off the FX thread. */
  public void runUpdateCycle() {
    // Iterates a copy of the cache values rather than the map itself while this pass runs off the
    // FX thread.
    List<Site> snapshot = new ArrayList<>(CloudflareDDNS.siteCache.values());
    // An empty cache ends the pass before any IP lookup, with a hint that depends on whether a
    // token is configured.
    if (snapshot.isEmpty()) {
      updateStatus(
          CloudflareDDNS.config.hasToken()
              ? "No records selected yet."
              : "Not connected. Use \"Connect / Pull records\" to get started.");
      return;
    }

    String ipv4;
    try {
      ipv4 = CloudflareDDNS.getPublicIPAddress();
    } catch (Exception e) {
      updateStatus("Could not determine public IP: " + e.getMessage());
      return;
    }

    // Only ask for IPv6 if some enabled record actually needs it.
    boolean needsV6 =
        snapshot.stream().anyMatch(s -> s.enabled && "AAAA".equals(s.recordType));
    // An empty string means no IPv6; it drops the " / " part of the status line and is passed to
    // updateSiteDNS as is.
    String ipv6 = needsV6 ? CloudflareDDNS.getPublicIPv6Address() : "";

    updateStatus("Public IP: " + ipv4 + (ipv6.isEmpty() ? "" : " / " + ipv6));

    // Each site's result is ORed in so one save covers every change; |= still calls updateSiteDNS
    // for every site, where || would skip the rest after the first true.
    boolean dirty = false;
    for (Site site : snapshot) {
      dirty |= CloudflareDDNS.updateSiteDNS(site, ipv4, ipv6, this);
    }
    if (dirty) {
      CloudflareDDNS.saveConfigQuietly();
    }
    // The IP and status columns only re-read the Sites on refresh, which has to run on the FX
    // thread.
    Platform.runLater(siteTable::refresh);
  }

  @FXML
  public void updateNow() {
    // The interval field is read and clamped when an update is triggered, and saved before the
    // background pass starts.
    CloudflareDDNS.config.updateInterval = getUpdateInterval();
    CloudflareDDNS.saveConfigQuietly();
    Thread thread = new Thread(this::runUpdateCycle);
    // A daemon thread does not keep the JVM alive when the window closes mid-pass.
    thread.setDaemon(true);
    thread.start();
  }

  @FXML
  private void openAddSiteWindow() {
    Stage stage = new Stage();
    stage.setTitle("Add Record");
    stage.initOwner(siteTable.getScene().getWindow());
    stage.initModality(Modality.WINDOW_MODAL);

    GridPane grid = new GridPane();
    grid.getStyleClass().add("wizard-root");
    grid.setHgap(8);
    grid.setVgap(8);
    grid.setPadding(new Insets(16));

    TextField zoneIdField = field("Zone ID from the Cloudflare dashboard");
    TextField domainField = field("example.com");
    TextField recordNameField = field("home.example.com");

    ComboBox<String> typeBox = new ComboBox<>(FXCollections.observableArrayList("A", "AAAA"));
    typeBox.setValue("A");

    CheckBox proxiedBox = new CheckBox("Proxy through Cloudflare (hides this machine's IP)");
    proxiedBox.setSelected(true);

    PasswordField apiKeyField = new PasswordField();
    apiKeyField.setPromptText(
        CloudflareDDNS.config.hasToken()
            ? "Leave blank to use the connected account"
            : "Cloudflare API token");

    Label errorLabel = new Label();
    errorLabel.getStyleClass().add("error-label");
    errorLabel.setWrapText(true);

    Button saveButton = new Button("Save");
    saveButton.getStyleClass().add("primary-button");
    saveButton.setDefaultButton(true);
    saveButton.setOnAction(
        event -> {
          String zoneId = zoneIdField.getText().trim();
          String recordName = recordNameField.getText().trim();
          // Only zone ID and record name are required; the domain may stay blank.
          if (zoneId.isEmpty() || recordName.isEmpty()) {
            errorLabel.setText("Zone ID and record name are both required.");
            return;
          }
          // A blank token is accepted only when an account token exists, since Site.token falls
          // back to it.
          if (apiKeyField.getText().isBlank() && !CloudflareDDNS.config.hasToken()) {
            errorLabel.setText("No account token is configured, so this record needs its own.");
            return;
          }
          // The new Site has no recordId, so its recordKey uses zone, type and name until an id is
          // known.
          Site site =
              new Site(
                  UUID.randomUUID().toString(),
                  apiKeyField.getText().trim(),
                  zoneId,
                  domainField.getText().trim(),
                  recordName);
          site.recordType = typeBox.getValue();
          site.proxied = proxiedBox.isSelected();
          CloudflareDDNS.siteCache.put(site.id, site);
          // The interval is stored here too, as updateNow would read it again right after.
          CloudflareDDNS.config.updateInterval = getUpdateInterval();
          CloudflareDDNS.saveConfigQuietly();
          reloadFromCache();
          stage.close();
          updateNow();
        });

    HBox buttonBox = new HBox(saveButton);
    buttonBox.setAlignment(Pos.CENTER_RIGHT);

    // row++ moves down one row per label and field pair; the proxy box sits in column 1 under the
    // token, and the error label and buttons span both columns.
    int row = 0;
    grid.add(label("Zone ID"), 0, row);
    grid.add(zoneIdField, 1, row++);
    grid.add(label("Domain"), 0, row);
    grid.add(domainField, 1, row++);
    grid.add(label("Record name"), 0, row);
    grid.add(recordNameField, 1, row++);
    grid.add(label("Type"), 0, row);
    grid.add(typeBox, 1, row++);
    grid.add(label("API token"), 0, row);
    grid.add(apiKeyField, 1, row++);
    grid.add(proxiedBox, 1, row++);
    grid.add(errorLabel, 0, row++, 2, 1);
    grid.add(buttonBox, 0, row, 2, 1);

    Scene scene = new Scene(grid, 420, 280);
    scene.getStylesheets().add(getClass().getResource("style.css").toExternalForm());
    stage.setScene(scene);
    stage.getIcons().add(new Image(getClass().getResourceAsStream("DCFICON.png")));
    stage.show();
  }

  /**
   * Builds a form label with the shared field-label style class.
   */
  private static Label label(String text) {
    Label label = new Label(text);
    label.getStyleClass().add("field-label");
    return label;
  }

  /**
   * Builds a text field with the given prompt and a fixed preferred width of 240.
   */
  private static TextField field(String prompt) {
    TextField field = new TextField();
    field.setPromptText(prompt);
    field.setPrefWidth(240);
    return field;
  }

  @FXML
  private void deleteSite() {
    // Acts only on the single selected row; with nothing selected only the status changes.
    Site selectedSite = siteTable.getSelectionModel().getSelectedItem();
    if (selectedSite == null) {
      updateStatus("No record selected for removal");
      return;
    }
    // Removing a record here does not delete anything on Cloudflare.
    sites.remove(selectedSite);
    CloudflareDDNS.siteCache.remove(selectedSite.id);
    // Dropping both properties means a re-added record with the same id starts from its Site
    // values.
    enabledProperties.remove(selectedSite.id);
    proxiedProperties.remove(selectedSite.id);
    CloudflareDDNS.saveConfigQuietly();
    refreshAccountLabel();
    updateStatus(
        "Stopped managing " + selectedSite.getRecordName() + " (the record itself was not changed)");
  }

  /**
   * Posted through runLater so the update thread can call it; every message gets the "Status: "
   * prefix.
   */
  public void updateStatus(String status) {
    Platform.runLater(() -> statusLabel.setText("Status: " + status));
  }

  /**
   * Parses the field and clamps it to at least 30, e.g. "10" and "-5" give 30 and "600" gives 600;
   * empty or non-numeric text gives 300.
   */
  public int getUpdateInterval() {
    try {
      return Math.max(30, Integer.parseInt(intervalField.getText().trim()));
    } catch (NumberFormatException e) {
      return 300;
    }
  }
}
