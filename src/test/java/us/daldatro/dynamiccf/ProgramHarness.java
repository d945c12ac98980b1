package us.daldatro.dynamiccf;

import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeAll;
import us.daldatro.stubs.CloudflareStandIn;
import us.daldatro.util.tools.database.FileConnector;

/**
 * Starts the program as its launcher does, in a real window, with its app data folder in a
 * temporary directory and its settings pointed at the Cloudflare stand-in. Each test class runs
 * in a JVM of its own.
 */
abstract class ProgramHarness {
  static final String TOKEN = "test-token-active";
  static CloudflareStandIn standIn;
  static Stage mainStage;

  @BeforeAll
  static void startToolkit() throws Exception {
    System.setProperty("user.home", Files.createTempDirectory("dynamiccf").toString());
    freshStandIn();
    Platform.setImplicitExit(false);
    Platform.startup(() -> {});
  }

  /** A stand-in with the shipped data, and the program's settings pointed at it. */
  static void freshStandIn() throws Exception {
    if (standIn != null) {
      standIn.stop();
    }
    standIn = new CloudflareStandIn().start(0);
    CloudflareApi.BASE = "http://127.0.0.1:" + standIn.port() + "/client/v4";
    CloudflareDDNS.IPV4_LOOKUP = "http://127.0.0.1:" + standIn.port() + "/";
    CloudflareDDNS.IPV6_LOOKUP = "http://[::1]:" + standIn.port() + "/";
  }

  static FileConnector storage(String name, Class<?> type) {
    return new FileConnector(name, type, FileConnector.getAppDataDir("DynamicCF"));
  }

  /** The configuration as saved in the app data folder. */
  static Configuration storedConfig() {
    return (Configuration) storage("Configs", Configuration.class).getObject("version", "v1.0");
  }

  /** Saves a configuration as an earlier run would have, so that start() finds it. */
  static void savedConfig(String token) throws Exception {
    Configuration config = new Configuration();
    config.apiToken = token;
    config.onboardingComplete = true;
    storage("Configs", Configuration.class).saveData(config, "version", "v1.0");
  }

  /** CloudflareDDNS.start on a new primary stage, not waited for: it may wait on the wizard. */
  static void startProgram() {
    Platform.runLater(() -> {
      mainStage = new Stage();
      try {
        new CloudflareDDNS().start(mainStage);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    waitUntil(() -> CloudflareDDNS.controller != null && text(mainStage, "statusLabel").length() > 8);
  }

  static <T> T fx(Callable<T> work) throws Exception {
    FutureTask<T> task = new FutureTask<>(work);
    Platform.runLater(task);
    return task.get(20, TimeUnit.SECONDS);
  }

  static void fx(Runnable work) throws Exception {
    fx(() -> {
      work.run();
      return null;
    });
  }

  /** Polls the condition on the FX thread for up to 20 seconds. */
  static void waitUntil(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 20_000;
    try {
      while (!fx(condition::getAsBoolean)) {
        if (System.currentTimeMillis() > end) {
          throw new AssertionError("timed out waiting");
        }
        Thread.sleep(50);
      }
    } catch (AssertionError e) {
      throw e;
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** The showing window with this title, once it shows. */
  static Stage window(String title) {
    waitUntil(() -> find(title) != null);
    return find(title);
  }

  static Stage find(String title) {
    for (Window w : Window.getWindows()) {
      if (w instanceof Stage s && s.isShowing() && title.equals(s.getTitle())) {
        return s;
      }
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  static <T extends Node> T node(Stage stage, String id) {
    return (T) stage.getScene().lookup("#" + id);
  }

  static String text(Stage stage, String id) {
    return ((Labeled) node(stage, id)).getText();
  }

  static DnsRecord live(String zoneId, String recordId) throws Exception {
    return CloudflareApi.getRecord(TOKEN, zoneId, recordId);
  }
}
