/*
 * Turns one zone entry of a parsed Cloudflare API response into plain fields: id, name and status
 * come through CloudflareApi.str, and the account id and name are taken only when the "account"
 * value is itself a map. Fields that are not found stay blank. toString returns the name, so
 * controls that list Zones show their names.
 */
package us.daldatro.dynamiccf;

import java.util.Map;

/** A zone (domain) visible to the account token. */
public class Zone {

  public String id = "";
  public String name = "";
  public String status = "";
  public String accountId = "";
  public String accountName = "";

  static Zone from(Map<String, Object> raw) {
    Zone z = new Zone();
    z.id = CloudflareApi.str(raw, "id");
    z.name = CloudflareApi.str(raw, "name");
    z.status = CloudflareApi.str(raw, "status");
    // The pattern match also skips a null raw map and a missing or non-map account, and null
    // account values become "".
    if (raw != null && raw.get("account") instanceof Map<?, ?> account) {
      Object accountId = account.get("id");
      Object accountName = account.get("name");
      z.accountId = accountId == null ? "" : accountId.toString();
      z.accountName = accountName == null ? "" : accountName.toString();
    }
    return z;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getStatus() {
    return status;
  }

  public String getAccountName() {
    return accountName;
  }

  @Override
  public String toString() {
    return name;
  }
}
