package us.daldatro.dynamiccf;

import java.util.Map;

/** An A or AAAA record as Cloudflare reports it. */
public class DnsRecord {
    public String id = "";
    public String zoneId = "";
    public String zoneName = "";
    public String name = "";
    public String type = "A";
    public String content = "";
    public boolean proxied;
    public int ttl = 1;

    /**
     * A null raw map gives a record with empty strings, type "A" and ttl 1. The zone fills only
     * fields the response left empty.
     */
    static DnsRecord from(Map<String, Object> raw, Zone zone) {
        DnsRecord r = new DnsRecord();
        if (raw == null) {
            return r;
        }
        r.id = CloudflareApi.str(raw, "id");
        r.zoneId = CloudflareApi.str(raw, "zone_id");
        r.zoneName = CloudflareApi.str(raw, "zone_name");
        r.name = CloudflareApi.str(raw, "name");
        r.type = CloudflareApi.str(raw, "type");
        r.content = CloudflareApi.str(raw, "content");
        // Proxied only when the JSON value is boolean true; a missing or non-boolean value means
        // false.
        r.proxied = Boolean.TRUE.equals(raw.get("proxied"));
        // ttl falls back to 1 when it is missing or unparsable.
        r.ttl = CloudflareApi.intOf(raw.get("ttl"), 1);
        if (zone != null) {
            if (r.zoneId.isEmpty()) {
                r.zoneId = zone.id;
            }
            if (r.zoneName.isEmpty()) {
                r.zoneName = zone.name;
            }
        }
        return r;
    }

    /**
     * Host label relative to the zone (for display). "@" for the apex, the full name when the
     * zone is unknown or the name is outside it.
     */
    public String shortName() {
        if (zoneName.isEmpty() || !(name.equals(zoneName) || name.endsWith("." + zoneName))) {
            return name;
        }
        if (name.equals(zoneName)) {
            return "@";
        }
        // Drops the zone and its dot. Example: "home.example.com" in zone "example.com" gives
        // "home".
        return name.substring(0, name.length() - zoneName.length() - 1);
    }

    public boolean isAddressRecord() {
        return "A".equals(type) || "AAAA".equals(type);
    }
}
