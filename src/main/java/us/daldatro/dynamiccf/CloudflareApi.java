package us.daldatro.dynamiccf;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Thin client for the Cloudflare v4 API. Covers the few calls the app needs, authenticated
 * with an API token. Synchronous, built on java.net.http.
 *
 * {@link #tokenCreationUrl()} opens Cloudflare's token page with the Zone:Read and DNS:Edit
 * permissions pre-selected, so the user only has to create the token and paste it in.
 */
public final class CloudflareApi {

    // Not final, so the API base can be pointed elsewhere; DYNAMICCF_API_BASE sets it.
    static String BASE = System.getenv().getOrDefault("DYNAMICCF_API_BASE", "https://api.cloudflare.com/client/v4");
    /**
     * One client shared by all calls; it sets only the connect timeout, and envelope adds a 30
     * second timeout to each request.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * These type tokens let convertValue return typed maps and lists instead of raw Objects.
     */
    private static final TypeReference<Map<String, Object>> MAP = new TypeReference<>() {
    };
    private static final TypeReference<List<Map<String, Object>>> LIST = new TypeReference<>() {
    };

    /** The permissions the DDNS job needs. */
    private static final String PERMISSION_GROUP_KEYS = "[{\"key\":\"dns\",\"type\":\"edit\"},{\"key\":\"zone\",\"type\":\"read\"}]";
    /** Human-readable form for copy in the wizard. */
    public static final String REQUIRED_PERMISSIONS = "Zone \u2192 DNS \u2192 Edit, and Zone \u2192 Zone \u2192 Read";

    private CloudflareApi() {
    }

    /** A Cloudflare API failure, carrying the HTTP status so callers can branch on it. */
    public static class ApiException extends IOException {
        public final int status;

        public ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Deep link to Cloudflare's custom-token page with Zone:Read and DNS:Edit pre-selected.
     */
    public static String tokenCreationUrl() {
        // "accountId=%2A" is an encoded "*". The JSON permission list and the token name go
        // through enc, so "DynamicCF DDNS" becomes "DynamicCF%20DDNS".
        return "https://dash.cloudflare.com/profile/api-tokens"
                + "?permissionGroupKeys=" + enc(PERMISSION_GROUP_KEYS)
                + "&accountId=%2A&zoneId=all"
                + "&name=" + enc("DynamicCF DDNS");
    }

    /**
     * Confirms the token works. Returns its status, or "unknown" when Cloudflare gives none.
     * A 400, 401 or 403 is surfaced as a clear hint instead of a raw error.
     */
    public static String verifyToken(String token) throws IOException, InterruptedException {
        Map<String, Object> result;
        try {
            result = asMap(get("/user/tokens/verify", token));
        } catch (ApiException e) {
            // The status is kept on the new exception so callers can still branch on it; only the
            // message is replaced. Any other status is rethrown unchanged.
            if (e.status == 400 || e.status == 401 || e.status == 403) {
                throw new ApiException(e.status, "Cloudflare did not accept this token. Check that you pasted the whole token (not the token id or your account email) and that it is still active.");
            }
            throw e;
        }
        String status = str(result, "status");
        // str returns "" for a missing key, a null value or a null result map, so all three give
        // "unknown".
        return status.isEmpty() ? "unknown" : status;
    }

    /** Every active zone, sorted by name. Paginated. */
    public static List<Zone> listZones(String token) throws IOException, InterruptedException {
        List<Zone> zones = new ArrayList<>();
        for (Map<String, Object> raw : paged("/zones", token, "status=active")) {
            zones.add(Zone.from(raw));
        }
        zones.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        return zones;
    }

    /** Address records (A and AAAA) for a zone. Paginated. */
    public static List<DnsRecord> listAddressRecords(String token, Zone zone)
            throws IOException, InterruptedException {
        List<DnsRecord> records = new ArrayList<>();
        // Runs one paged query per type and merges the results. The sort puts the same name
        // together, with A before AAAA.
        for (String type : new String[]{"A", "AAAA"}) {
            for (Map<String, Object> raw : paged(
                    "/zones/" + zone.id + "/dns_records", token, "type=" + type)) {
                records.add(DnsRecord.from(raw, zone));
            }
        }
        records.sort((a, b) -> {
            int byName = a.name.compareToIgnoreCase(b.name);
            return byName != 0 ? byName : a.type.compareTo(b.type);
        });
        return records;
    }

    /** First record matching a name and type, or null. Used to recover a record id. */
    public static DnsRecord findRecord(String token, String zoneId, String name, String type)
            throws IOException, InterruptedException {
        // Not paged. Only the first result of the first page is used. A null zone means zone
        // fields come only from the response.
        List<Map<String, Object>> results = asList(get("/zones/" + zoneId
                + "/dns_records?type=" + enc(type) + "&name=" + enc(name), token));
        return results.isEmpty() ? null : DnsRecord.from(results.get(0), null);
    }

    /** A single record, or null when it no longer exists (404). */
    public static DnsRecord getRecord(String token, String zoneId, String recordId)
            throws IOException, InterruptedException {
        try {
            return DnsRecord.from(asMap(get("/zones/" + zoneId + "/dns_records/" + recordId, token)), null);
        } catch (ApiException e) {
            // A 404 becomes null so the caller can fall back to findRecord. Any other failure
            // propagates.
            if (e.status == 404) {
                return null;
            }
            throw e;
        }
    }

    /**
     * Points a record at the given address and applies the desired proxy setting, both in a
     * single PATCH request.
     */
    public static void setRecord(String token, String zoneId, String recordId, String newContent, boolean proxied)
            throws IOException, InterruptedException {
        // Map.of rejects null values, so newContent must not be null.
        String body = MAPPER.writeValueAsString(
                Map.of("content", newContent, "proxied", proxied));
        send(HttpRequest.newBuilder()
                .uri(URI.create(BASE + "/zones/" + zoneId + "/dns_records/" + recordId))
                .header("Content-Type", "application/json")
                .method("PATCH", HttpRequest.BodyPublishers.ofString(body)), token);
    }

    /* --- plumbing ------------------------------------------------------------- */

    private static List<Map<String, Object>> paged(String path, String token, String query)
            throws IOException, InterruptedException {
        List<Map<String, Object>> all = new ArrayList<>();
        int page = 1;
        while (true) {
            // Handles a path that already carries its own query string.
            String separator = path.contains("?") ? "&" : "?";
            // Example: paged("/zones", t, "status=active") on page 2 requests
            // "/zones?status=active&per_page=50&page=2".
            String url = path + separator
                    + (query == null || query.isBlank() ? "" : query + "&")
                    + "per_page=50&page=" + page;
            // send the request directly so the envelope's result_info can drive the loop
            Envelope envelope = envelope(HttpRequest.newBuilder()
                    .uri(URI.create(BASE + url))
                    .header("Content-Type", "application/json")
                    .GET(), token);
            List<Map<String, Object>> results = asList(envelope.result);
            all.addAll(results);
            // A missing or unparsable total_pages counts as 1, so the loop ends after the first
            // page.
            int totalPages = intOf(envelope.resultInfo == null
                    ? null : envelope.resultInfo.get("total_pages"), 1);
            // Stops on an empty page, on the last reported page, or at a hard cap of 100 pages
            // (5000 items at 50 per page).
            if (results.isEmpty() || page >= totalPages || page >= 100) {
                return all;
            }
            page++;
        }
    }

    private record Envelope(Object result, Map<String, Object> resultInfo) {
    }

    private static Object get(String path, String token) throws IOException, InterruptedException {
        return send(HttpRequest.newBuilder()
                .uri(URI.create(BASE + path))
                .header("Content-Type", "application/json")
                .GET(), token);
    }

    private static Object send(HttpRequest.Builder builder, String token)
            throws IOException, InterruptedException {
        return envelope(builder, token).result;
    }

    /** Sends and unwraps Cloudflare's envelope, returning both the result and any result_info. */
    private static Envelope envelope(HttpRequest.Builder builder, String token)
            throws IOException, InterruptedException {
        // A missing token fails before any network call. Status 0 marks the failure as local, not
        // HTTP.
        if (token == null || token.isBlank()) {
            throw new ApiException(0, "No Cloudflare API token configured.");
        }
        // The token is trimmed so stray whitespace from pasting does not end up in the header.
        HttpRequest request = builder
                .header("Authorization", "Bearer " + token.trim())
                .timeout(Duration.ofSeconds(30))
                .build();
        HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());

        Map<String, Object> json;
        try {
            // A body that is not a JSON object becomes an ApiException carrying the HTTP status.
            json = MAPPER.readValue(response.body(), MAP);
        } catch (Exception e) {
            throw new ApiException(response.statusCode(),
                    "Unreadable response from Cloudflare (HTTP " + response.statusCode() + ").");
        }

        // Only the envelope's success flag decides failure; the HTTP status is not checked. A
        // missing or non-boolean flag counts as failure, even on HTTP 200.
        if (!Boolean.TRUE.equals(json.get("success"))) {
            throw new ApiException(response.statusCode(), describeErrors(json, response.statusCode()));
        }
        Map<String, Object> info = json.get("result_info") instanceof Map
                ? MAPPER.convertValue(json.get("result_info"), MAP) : null;
        return new Envelope(json.get("result"), info);
    }

    private static String describeErrors(Map<String, Object> json, int status) {
        StringBuilder sb = new StringBuilder();
        // Joins every error message with "; ". If there is none, a text based on the status is
        // used.
        if (json.get("errors") instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> m && m.get("message") != null) {
                    if (sb.length() > 0) {
                        sb.append("; ");
                    }
                    sb.append(m.get("message"));
                }
            }
        }
        if (sb.length() == 0) {
            sb.append(switch (status) {
                case 401, 403 -> "Cloudflare rejected the token. Check that it is active"
                        + " and has Zone:Read and DNS:Edit permissions.";
                case 400 -> "Cloudflare rejected the request.";
                case 429 -> "Rate limited by Cloudflare. Try again in a minute.";
                default -> "Cloudflare returned HTTP " + status + ".";
            });
        }
        return sb.toString();
    }

    private static Map<String, Object> asMap(Object result) {
        // A result that is not an object gives null. Callers either tolerate this through str or
        // pass it to DnsRecord.from, which returns a default record.
        return result instanceof Map ? MAPPER.convertValue(result, MAP) : null;
    }

    private static List<Map<String, Object>> asList(Object result) {
        // A result that is not an array gives an empty list, which also ends pagination.
        return result instanceof List ? MAPPER.convertValue(result, LIST) : List.of();
    }

    static String str(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v == null ? "" : v.toString();
    }

    /**
     * Numbers are truncated by intValue, and strings are parsed. A null becomes "null" and fails
     * to parse. Example: intOf("3", 1) is 3, intOf(null, 1) is 1.
     */
    static int intOf(Object v, int fallback) {
        if (v instanceof Number n) {
            return n.intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(v));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String enc(String s) {
        // URLEncoder uses form encoding: space becomes "+" and "*" is left as is. A literal "+" is
        // already "%2B" at this point, so the replace only rewrites spaces.
        return URLEncoder.encode(s, StandardCharsets.UTF_8)
                .replace("+", "%20")
                .replace("*", "%2A");
    }
}
