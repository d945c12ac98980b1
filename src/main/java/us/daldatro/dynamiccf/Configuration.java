package us.daldatro.dynamiccf;

import java.util.ArrayList;
import java.util.List;

/** The saved settings, stored under the "version" key. */
public class Configuration {
  /** The CONFIG_VERSION this configuration is stored under. */
  public String version;

  public String apiToken = "";
  public String accountLabel = "";

  /** Seconds between update cycles. */
  public int updateInterval = 300;

  public boolean onboardingComplete;
  public boolean debug;

  /** Ids of the managed sites, rebuilt from the site cache on every save. */
  public List<String> siteIds = new ArrayList<>();

  public boolean hasToken() {
    return apiToken != null && !apiToken.isBlank();
  }
}
