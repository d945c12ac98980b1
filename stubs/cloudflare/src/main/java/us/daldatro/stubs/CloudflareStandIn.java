/*
 * Stand-in for Cloudflare's v4 API and for the public-IP lookup services, so that DynamicCF can
 * be run and tested without the internet. Written for this project from what CloudflareApi calls;
 * it is not Cloudflare's code. It listens on loopback only (127.0.0.1 and [::1]) and keeps the
 * tokens, zones and DNS records of cloudflare-data.json in memory:
 *   GET   /client/v4/user/tokens/verify
 *   GET   /client/v4/zones?status=&per_page=&page=
 *   GET   /client/v4/zones/{zone}/dns_records?type=&name=&per_page=&page=
 *   GET   /client/v4/zones/{zone}/dns_records/{record}
 *   PATCH /client/v4/zones/{zone}/dns_records/{record}   body {content, proxied}
 * Any other path answers with the caller's own address as text, as the public-IP lookups do.
 * Start: mvn -f stubs/cloudflare exec:java [-Dexec.args=PORT]   (port 8787 when none is given)
 */
package us.daldatro.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class CloudflareStandIn {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String API = "/client/v4";

    private final JsonNode data;
    private final List<HttpServer> servers = new ArrayList<>();

    public CloudflareStandIn() throws IOException {
        data = MAPPER.readTree(CloudflareStandIn.class.getResourceAsStream("cloudflare-data.json"));
    }

    public static void main(String[] args) throws IOException {
        int port = new CloudflareStandIn().start(args.length > 0 ? Integer.parseInt(args[0]) : 8787).port();
        System.out.println("Cloudflare API stand-in: http://127.0.0.1:" + port + API);
        System.out.println("Public-IP lookups: http://127.0.0.1:" + port + "/ and http://[::1]:" + port + "/");
    }

    /** Listens on 127.0.0.1 and [::1] at the port; 0 picks a free one. */
    public CloudflareStandIn start(int port) throws IOException {
        for (String host : new String[] {"127.0.0.1", "::1"}) {
            HttpServer server = HttpServer.create(new InetSocketAddress(host, servers.isEmpty() ? port : port()), 0);
            server.createContext(API + "/", this::api);
            server.createContext("/", this::echoAddress);
            server.start();
            servers.add(server);
        }
        return this;
    }

    public int port() {
        return servers.get(0).getAddress().getPort();
    }

    public void stop() {
        servers.forEach(s -> s.stop(0));
    }

    private void echoAddress(HttpExchange ex) throws IOException {
        // Java spells ::1 as 0:0:0:0:0:0:0:1; the first run of zero groups is shortened to "::".
        String address = ex.getRemoteAddress().getAddress().getHostAddress()
                .replaceFirst("%.*$", "").replaceFirst("(^|:)(0(:|$)){2,}", "::");
        send(ex, 200, address + "\n", "text/plain");
    }

    private synchronized void api(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().substring(API.length()).split("/");
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        // Only a Bearer token is accepted here; Cloudflare also takes the X-Auth-Email and
        // X-Auth-Key header pair of a global API key, which this stub answers with 401.
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        JsonNode token = find(data.get("tokens"), t -> auth.equals("Bearer " + t.get("token").asText()));
        if (token == null) {
            envelope(ex, 401, null, null, "Invalid API Token");
        } else if (String.join("/", path).equals("/user/tokens/verify")) {
            envelope(ex, 200, MAPPER.createObjectNode().put("id", token.get("id").asText())
                    .put("status", token.get("status").asText()), null, null);
        } else if (path.length == 2 && path[1].equals("zones")) {
            paged(ex, query, filter(data.get("zones"), z -> sees(token, z.get("id").asText())
                    && (!query.containsKey("status") || query.get("status").equals(z.get("status").asText()))));
        } else if (path.length >= 4 && path[1].equals("zones") && path[3].equals("dns_records")) {
            String zoneId = path[2];
            JsonNode zone = find(data.get("zones"), z -> z.get("id").asText().equals(zoneId));
            if (zone == null || !sees(token, zoneId)) {
                envelope(ex, 403, null, null, "Authentication error: this token cannot see zone " + zoneId);
                return;
            }
            ArrayNode records = filter(data.get("records"), r -> r.get("zone_id").asText().equals(zoneId)
                    && (path.length == 4 || r.get("id").asText().equals(path[4]))
                    && (!query.containsKey("type") || query.get("type").equals(r.get("type").asText()))
                    && (!query.containsKey("name") || query.get("name").equalsIgnoreCase(r.get("name").asText())));
            records.forEach(r -> ((ObjectNode) r).put("zone_name", zone.get("name").asText()));
            if (path.length == 4) {
                paged(ex, query, records);
            } else if (records.isEmpty()) {
                envelope(ex, 404, null, null, "Record does not exist.");
            } else {
                ObjectNode record = (ObjectNode) records.get(0);
                // Any method other than PATCH, DELETE and PUT among them, returns the record
                // unchanged here, whereas Cloudflare deletes the record on DELETE and overwrites
                // it on PUT.
                if (ex.getRequestMethod().equals("PATCH")) {
                    JsonNode body = MAPPER.readTree(ex.getRequestBody());
                    // Only content and proxied are taken from the body and every other field is
                    // ignored, while Cloudflare's PATCH also changes fields such as name, type,
                    // ttl and comment.
                    for (String field : new String[] {"content", "proxied"}) {
                        if (body.has(field)) {
                            record.set(field, body.get(field));
                        }
                    }
                }
                envelope(ex, 200, record, null, null);
            }
        } else {
            envelope(ex, 404, null, null, "No route for " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
        }
    }

    private static boolean sees(JsonNode token, String zoneId) {
        return find(token.get("zones"), z -> z.asText().equals(zoneId)) != null;
    }

    private void paged(HttpExchange ex, Map<String, String> query, ArrayNode all) throws IOException {
        int perPage = Integer.parseInt(query.getOrDefault("per_page", "20"));
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        ArrayNode result = MAPPER.createArrayNode();
        for (int i = (page - 1) * perPage; i < Math.min(all.size(), page * perPage); i++) {
            result.add(all.get(i));
        }
        ObjectNode info = MAPPER.createObjectNode().put("page", page).put("per_page", perPage)
                .put("count", result.size()).put("total_count", all.size())
                .put("total_pages", Math.max(1, (all.size() + perPage - 1) / perPage));
        envelope(ex, 200, result, info, null);
    }

    private void envelope(HttpExchange ex, int status, JsonNode result, JsonNode info, String error)
            throws IOException {
        ObjectNode json = MAPPER.createObjectNode().put("success", error == null);
        ArrayNode errors = json.putArray("errors");
        if (error != null) {
            errors.addObject().put("code", status).put("message", error);
        }
        json.putArray("messages");
        json.set("result", result);
        if (info != null) {
            json.set("result_info", info);
        }
        send(ex, status, MAPPER.writeValueAsString(json), "application/json");
    }

    private static void send(HttpExchange ex, int status, String body, String type) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static JsonNode find(JsonNode list, Predicate<JsonNode> test) {
        ArrayNode found = filter(list, test);
        return found.isEmpty() ? null : found.get(0);
    }

    private static ArrayNode filter(JsonNode list, Predicate<JsonNode> test) {
        ArrayNode found = MAPPER.createArrayNode();
        list.forEach(n -> {
            if (test.test(n)) {
                found.add(n);
            }
        });
        return found;
    }
}
