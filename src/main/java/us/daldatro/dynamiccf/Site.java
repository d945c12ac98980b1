/*
 * Holds one managed DNS record: its Cloudflare zone and record identity, the wanted type, proxy
 * flag and TTL, and an optional per-record token. Jackson reads and writes the public fields and
 * getters, skipping unknown properties in stored data; lastStatus and currentIp are ignored there,
 * so a Site read back starts at "Pending" with an empty IP. Sites come from the form constructor,
 * from fromRecord for records pulled from Cloudflare, or from the no-arg constructor while
 * deserializing.
 */
package us.daldatro.dynamiccf;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.UUID;

import us.daldatro.util.tools.database.annotations.Key;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Site {

  /**
   * A random UUID used as the key in siteCache and in MainController's property maps, separate
   * from Cloudflare's recordId.
   */
  @Key public String id;

  /** Per-record token. Blank means use the Configuration's apiToken. */
  public String apiKey = "";

  public String zoneId = "";
  public String domain = "";
  public String recordName = "";

  /** Blank until the record's id is known from Cloudflare. */
  public String recordId = "";

  public String recordType = "A";
  public boolean proxied = true;

  /** Cloudflare "automatic" TTL is 1. */
  public int ttl = 1;

  public boolean enabled = true;

  @JsonIgnore private String lastStatus = "Pending";
  @JsonIgnore private String currentIp = "";

  public Site() {}

  /**
   * A null apiKey becomes blank so token() falls back to the account token; the other values are
   * stored as given.
   */
  public Site(String uuid, String apiKey, String zoneId, String domain, String recordName) {
    this.id = uuid;
    this.apiKey = apiKey == null ? "" : apiKey;
    this.zoneId = zoneId;
    this.domain = domain;
    this.recordName = recordName;
  }

  /** Record pulled from Cloudflare. It rides on the account token, so no per-record key. */
  public static Site fromRecord(DnsRecord record) {
    // currentIp starts as the record's content, so the table shows the live value before the first
    // update pass.
    Site site = new Site();
    site.id = UUID.randomUUID().toString();
    site.apiKey = "";
    site.zoneId = record.zoneId;
    site.domain = record.zoneName;
    site.recordName = record.name;
    site.recordId = record.id;
    site.recordType = record.type;
    site.proxied = record.proxied;
    site.ttl = record.ttl;
    site.enabled = true;
    site.currentIp = record.content;
    return site;
  }

  /** Token to talk to Cloudflare with. Per-record key wins, account token is the fallback. */
  @JsonIgnore
  public String token() {
    // A null or blank key uses the account token, and with no config loaded the result is "".
    if (apiKey != null && !apiKey.isBlank()) {
      return apiKey;
    }
    return CloudflareDDNS.config == null ? "" : CloudflareDDNS.config.apiToken;
  }

  /** Identity of the underlying DNS record. */
  @JsonIgnore
  public String recordKey() {
    // With an id, zone "z1" and recordId "r9" give "z1/r9"; without one, type A and name
    // "Home.Example.com" give "z1/A/home.example.com", with the name lowercased.
    return !recordId.isBlank()
        ? zoneId + "/" + recordId
        : zoneId + "/" + recordType + "/" + recordName.toLowerCase();
  }

  public String getId() {
    return id;
  }

  public String getApiKey() {
    return apiKey;
  }

  public String getZoneId() {
    return zoneId;
  }

  public String getDomain() {
    return domain;
  }

  public String getRecordName() {
    return recordName;
  }

  public String getRecordId() {
    return recordId;
  }

  public String getRecordType() {
    return recordType;
  }

  public boolean isProxied() {
    return proxied;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  @JsonIgnore
  public String getLastStatus() {
    return lastStatus;
  }

  public void setLastStatus(String lastStatus) {
    this.lastStatus = lastStatus;
  }

  @JsonIgnore
  public String getCurrentIp() {
    return currentIp;
  }

  public void setCurrentIp(String currentIp) {
    this.currentIp = currentIp;
  }
}
