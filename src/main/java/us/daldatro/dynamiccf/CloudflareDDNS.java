/*
 * Starts the JavaFX app, loads the stored configuration and sites into static state, and keeps DNS
 * records pointed at this machine's public address. start builds the shared state in order:
 * storage, config, main window, controller and site cache, then possibly the setup wizard, then
 * the background updater thread. config, siteCache and controller are static, so the window, the
 * wizard and the updater all see the same objects. updateSiteDNS reconciles one site through
 * CloudflareApi, using addresses from the two lookup methods. saveConfig writes the site cache and
 * config back to storage.
 */
package us.daldatro.dynamiccf;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;

import us.daldatro.util.tools.database.FileConnector;

/**
 * Its static members are the shared state; none of them is usable until start has run.
 */
public class CloudflareDDNS extends Application {
    /* Backend Variables */
    private static FileConnector storage;
    /**
     * Read by the updater thread and by saveConfig, so start must assign it before either runs.
     */
    public static Configuration config;
    private static final String CONFIG_VERSION = "v1.0";

    /**
     * Holds sites under the "id" key, separately from the configuration store.
     */
    private static FileConnector siteStorage;
    /**
     * Keyed by site id; saveConfig rebuilds config.siteIds from these keys.
     */
    public static HashMap<String, Site> siteCache = new HashMap<>();

    public static MainController controller;

    /**
     * Written by stop on the FX thread and read by the updater thread; volatile makes the change
     * visible there.
     */
    private static volatile boolean run = true;

    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss");

    @Override
    public void start(Stage primaryStage) throws Exception {
        System.out.println("[[DynamicCF] Configuring...]");

        /* Load config or make a new one */
        storage = new FileConnector("Configs", Configuration.class, FileConnector.getAppDataDir("DynamicCF"));
        siteStorage = new FileConnector("Sites", Site.class, FileConnector.getAppDataDir("DynamicCF"));
        // A null result means no stored configuration under this version key, so a new one is
        // generated and saved under it.
        config = (Configuration) storage.getObject("version", CONFIG_VERSION);

        if (config == null) {
            System.out.println("[[DynamicCF] No valid configuration found! Generating new version...]");
            config = new Configuration();
            // debug is forced on in both branches, whether the config is new or loaded.
            config.debug = true;
            storage.saveData(config, "version", CONFIG_VERSION);
            System.out.println("[[DynamicCF] Generated new configuration successfully!]");
        } else {
            config.debug = true;
            System.out.println("[[DynamicCF] Configuration imported successfully!]");
        }

        /* Start the GUI and the DDNS updater */
        FXMLLoader loader = new FXMLLoader(getClass().getResource("main.fxml"));
        // The controller only exists after this load, which is why it is fetched afterwards.
        Scene scene = new Scene(loader.load(), 820, 520);
        primaryStage.setTitle("DynamicCF | DaldaTro.US");
        primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("DCFICON.png")));
        primaryStage.setScene(scene);
        primaryStage.show();

        // loadSites must fill the cache before reloadFromCache reads it.
        controller = loader.getController();
        loadSites();
        controller.reloadFromCache();
        controller.setUpdateInterval(config.updateInterval);

        /* First run without a token: show the setup wizard. */
        if (!config.onboardingComplete && !config.hasToken()) {
            // showOnboarding blocks in showAndWait, so the updater below starts only after the
            // wizard closes.
            showOnboarding(primaryStage);
        }

        startDNSUpdateTask(controller);
    }

    /**
     * Opens the setup wizard, modal to the owner window when one is given.
     */
    public static void showOnboarding(Stage owner) {
        try {
            FXMLLoader loader = new FXMLLoader(CloudflareDDNS.class.getResource("onboarding.fxml"));
            Stage stage = new Stage();
            stage.setTitle("Set up DynamicCF");
            stage.setScene(new Scene(loader.load()));
            stage.getIcons().add(new Image(CloudflareDDNS.class.getResourceAsStream("DCFICON.png")));
            // With no owner the wizard opens as an ordinary, non-modal window.
            if (owner != null) {
                stage.initOwner(owner);
                stage.initModality(Modality.WINDOW_MODAL);
            }
            stage.setMinWidth(640);
            stage.setMinHeight(520);
            stage.showAndWait();
        } catch (IOException e) {
            // Before start has set the controller, a load failure is dropped silently.
            if (controller != null) {
                controller.updateStatus("Could not open setup: " + e.getMessage());
            }
        }
    }

    public static void loadSites() {
        for (String s : config.siteIds) {
            try {
                // A site id with no stored entry yields null and is left out of the cache; a
                // failing site is logged and the rest still load.
                Site site = (Site) siteStorage.getObject("id", s, Site.class);
                if (site != null) {
                    siteCache.put(s, site);
                }
            } catch (IllegalAccessException | IOException e) {
                System.out.println("[[DynamicCF] Could not load site " + s + ": " + e.getMessage() + "]");
            }
        }
    }

    /**
     * Saves every cached site first, then rebuilds siteIds from the cache keys, so a site removed
     * from the cache drops out of the config; its stored entry is not deleted here.
     */
    public static void saveConfig() throws IOException, IllegalAccessException {
        for (Site s : siteCache.values()) {
            siteStorage.saveData(s, "id", s.id);
        }
        config.siteIds.clear();
        for (String s : siteCache.keySet()) {
            if (!config.siteIds.contains(s)) {
                config.siteIds.add(s);
            }
        }
        storage.saveData(config, "version", CONFIG_VERSION);
    }

    /**
     * Failures go to the status bar instead of the caller, and only once a controller exists.
     */
    public static void saveConfigQuietly() {
        try {
            saveConfig();
        } catch (IOException | IllegalAccessException e) {
            if (controller != null) {
                controller.updateStatus("Error saving config: " + e.getMessage());
            }
        }
    }

    /**
     * Runs the update cycle on a background daemon thread, sleeping the configured
     * updateInterval between cycles but never less than thirty seconds.
     */
    private void startDNSUpdateTask(MainController controller) {
        // Each pass runs one update cycle and then sleeps; an exception other than an interrupt is
        // shown in the status bar and the loop keeps going.
        Thread thread = new Thread(() -> {
            while (run) {
                try {
                    controller.runUpdateCycle();
                    // Example: updateInterval 10 gives max(30, 10) = 30, so it sleeps 30000 ms,
                    // and 300 gives 300000 ms; the long multiplier keeps the product out of int
                    // arithmetic.
                    Thread.sleep(Math.max(30, config.updateInterval) * 1000L);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and ends the thread.
                    Thread.currentThread().interrupt();
                    return;
                } catch (Exception e) {
                    controller.updateStatus("Error: " + e.getMessage());
                }
            }
        });
        // A daemon thread does not keep the JVM running after the window closes.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * A separate client with a shorter connect timeout than the Cloudflare one.
     */
    private static final HttpClient IP_CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).build();
    // The lookup addresses; DYNAMICCF_IPV4_LOOKUP and DYNAMICCF_IPV6_LOOKUP point them elsewhere.
    static String IPV4_LOOKUP = System.getenv().getOrDefault("DYNAMICCF_IPV4_LOOKUP", "https://checkip.amazonaws.com/");
    /**
     * Both lookup URLs are read from the environment once, when the class loads.
     */
    static String IPV6_LOOKUP = System.getenv().getOrDefault("DYNAMICCF_IPV6_LOOKUP", "https://ipv6.icanhazip.com");

    public static String getPublicIPAddress() throws IOException {
        try {
            HttpResponse<String> response = IP_CLIENT.send(
                    HttpRequest.newBuilder(URI.create(IPV4_LOOKUP))
                            .timeout(Duration.ofSeconds(15)).GET().build(),
                    HttpResponse.BodyHandlers.ofString());
            String body = response.body() == null ? "" : response.body().trim();
            if (response.statusCode() != 200 || body.isEmpty()) {
                throw new IOException("Public IP lookup returned HTTP " + response.statusCode());
            }
            return body;
        } catch (InterruptedException e) {
            // An interrupt is rethrown as IOException with the thread's interrupt flag set again.
            Thread.currentThread().interrupt();
            throw new IOException("Public IP lookup interrupted");
        }
    }

    /** Returns the IPv6 address, or an empty string when none can be determined. */
    public static String getPublicIPv6Address() {
        try {
            HttpResponse<String> response = IP_CLIENT.send(
                    HttpRequest.newBuilder(URI.create(IPV6_LOOKUP))
                            .timeout(Duration.ofSeconds(10)).GET().build(),
                    HttpResponse.BodyHandlers.ofString());
            String body = response.body() == null ? "" : response.body().trim();
            return (response.statusCode() == 200 && body.contains(":")) ? body : "";
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reconciles one site with Cloudflare: reads the live record, applies the configured proxy
     * setting, and points it at the current address when it has drifted. Returns true when
     * the cached site gained a record id and needs persisting.
     */
    static boolean updateSiteDNS(Site site, String ipv4, String ipv6, MainController controller) {
        // Paused sites return before any network call.
        if (!site.enabled) {
            site.setLastStatus("Paused");
            return false;
        }
        // The token comes from the site, so sites can use different Cloudflare tokens.
        String token = site.token();
        if (token == null || token.isBlank()) {
            site.setLastStatus("No API token");
            controller.updateStatus("No API token for " + site.recordName + ". Run setup.");
            return false;
        }
        // AAAA records take the IPv6 address; every other type takes the IPv4 one.
        boolean v6 = "AAAA".equals(site.recordType);
        String target = v6 ? ipv6 : ipv4;
        // With no address for the record's family, the status is set and Cloudflare is not
        // contacted.
        if (target == null || target.isEmpty()) {
            site.setLastStatus(v6 ? "No IPv6 address" : "No public IP");
            return false;
        }
        boolean dirty = false;
        try {
            DnsRecord record = null;
            // A blank id skips the direct lookup; getRecord returns null when the stored id gets a
            // 404.
            if (!site.recordId.isBlank()) {
                record = CloudflareApi.getRecord(token, site.zoneId, site.recordId);
            }
            if (record == null) {
                // No stored id, or it no longer exists: rematch by name and type and heal the cached id.
                record = CloudflareApi.findRecord(token, site.zoneId, site.recordName, site.recordType);
                // dirty is set only when the matched id differs from the cached one, so an
                // unchanged id needs no save.
                if (record != null && !record.id.equals(site.recordId)) {
                    site.recordId = record.id;
                    dirty = true;
                }
            }
            if (record == null) {
                site.setLastStatus("Record not found");
                controller.updateStatus("DNS record not found for " + site.recordName);
                return dirty;
            }
            // Shows the live value first; if the PATCH below fails, this is what remains
            // displayed.
            site.setCurrentIp(record.content);
            boolean ipDrifted = !target.equals(record.content);
            // Drift counts both ways: proxied on Cloudflare but off in the site, or the reverse.
            boolean proxyDrifted = record.proxied != site.proxied;
            if (!ipDrifted && !proxyDrifted) {
                // The timestamp uses the HH:mm:ss clock, for example "Up to date 14:05:09".
                site.setLastStatus((site.proxied ? "Up to date " : "Up to date (unproxied) ")
                        + LocalTime.now().format(CLOCK));
                return dirty;
            }
            // One PATCH rewrites the address and the proxy flag together.
            CloudflareApi.setRecord(token, site.zoneId, record.id, target, site.proxied);
            // Reached only after setRecord returned without throwing.
            site.setCurrentIp(target);
            String stamp = LocalTime.now().format(CLOCK);
            // Proxy drift decides the message even when the address changed too; for example, a
            // new address together with proxy switched back on reports "Proxy restored".
            if (proxyDrifted && site.proxied) {
                site.setLastStatus("Proxy restored " + stamp);
                controller.updateStatus("Re-proxied " + site.recordName
                        + ". It had been left unproxied, exposing this machine's IP.");
            } else if (proxyDrifted) {
                site.setLastStatus("Proxy off " + stamp);
                controller.updateStatus("Turned proxy off for " + site.recordName + " as configured.");
            } else {
                site.setLastStatus("Updated " + stamp);
                controller.updateStatus("Updated " + site.recordName + " to " + target);
            }
        } catch (InterruptedException e) {
            // Falls through to return dirty, so an id healed before the failure is still reported
            // for saving.
            Thread.currentThread().interrupt();
            site.setLastStatus("Interrupted");
        } catch (Exception e) {
            site.setLastStatus("Error");
            controller.updateStatus("Error updating " + site.recordName + ": " + e.getMessage());
        }
        return dirty;
    }

    @Override
    public void stop() {
        // The updater sees this only after its current cycle or sleep ends; as a daemon it does
        // not hold the JVM open meanwhile.
        run = false;
    }

    public static void main(String[] args) {
        // Hands control to JavaFX, which creates this class and calls start on the FX thread.
        launch(args);
    }
}
