/*
 * Runs CloudflareApi against a small HTTP server on loopback that replies from a queue of canned
 * status and body pairs and records each request target it receives. The @BeforeAll step starts
 * the server and points CloudflareApi.BASE at its root, so each test only queues answers and then
 * calls listZones, getRecord or verifyToken. Answers are taken strictly in queue order, one per
 * request, so every test must queue them in the order its calls will be made. Any answer a test
 * does not use is cleared, so it cannot reach a later test.
 */
package us.daldatro.dynamiccf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The paging loop and the error texts that the wizard and the update cycle show. */
class CloudflareApiTest {
  /**
   * Port 0 lets the system pick a free port, and binding to the loopback address keeps the server
   * local.
   */
  static ServerSocket server;
  /**
   * Each entry is {Integer status, String body}, taken from the front of the queue by the server
   * thread.
   */
  static final Deque<Object[]> answers = new ArrayDeque<>();
  /**
   * Holds the request target (path plus query) of each request, in arrival order.
   */
  static final List<String> asked = new ArrayList<>();

  @BeforeAll
  static void start() throws Exception {
    // Answers each request with the next queued status and body, and notes the path it asked.
    server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    // Handles one connection at a time, and each connection carries exactly one request and one
    // reply.
    Thread thread = new Thread(() -> {
      while (!server.isClosed()) {
        try (Socket socket = server.accept()) {
          BufferedReader in = new BufferedReader(
              new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
          // A request line such as "GET /zones?page=1 HTTP/1.1" split on spaces puts the target at
          // index 1.
          asked.add(in.readLine().split(" ")[1]);
          // Reads only up to the blank line that ends the headers, and then replies without
          // reading any body.
          while (!in.readLine().isEmpty()) {
            // the request's headers
          }
          // If the queue is empty, remove() throws; the catch below swallows it and the socket
          // closes with no reply.
          Object[] answer = answers.remove();
          byte[] body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
          // Content-Length and Connection: close make the client read exactly this body and open a
          // fresh socket for the next request, which is the one the loop accepts next.
          socket.getOutputStream().write(("HTTP/1.1 " + answer[0] + " X\r\nContent-Length: " + body.length
              + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
          socket.getOutputStream().write(body);
        } catch (Exception e) {
          // closed
        }
      }
    });
    // As a daemon thread it does not keep the JVM alive; after close() its accept() throws and
    // isClosed() ends the loop.
    thread.setDaemon(true);
    thread.start();
    // BASE has no path prefix, so the recorded targets start directly with "/zones".
    CloudflareApi.BASE = "http://127.0.0.1:" + server.getLocalPort();
  }

  @AfterAll
  static void stop() throws Exception {
    server.close();
  }

  static void serve(int status, String body) {
    answers.add(new Object[] {status, body});
  }

  /**
   * Builds one page holding a single zone. For example, page(1, 2) gives zone id "z1" named
   * "d1.com" with result_info.total_pages 2.
   */
  static String page(int n, int totalPages) {
    return "{\"success\":true,\"result\":[{\"id\":\"z" + n + "\",\"name\":\"d" + n + ".com\"}],"
        + "\"result_info\":{\"total_pages\":" + totalPages + "}}";
  }

  @Test
  void pagingStopsOnTheLastReportedPage() throws Exception {
    // Cleared because the list is shared by every request made in this class.
    asked.clear();
    serve(200, page(1, 2));
    serve(200, page(2, 2));
    // This third page is never requested: once page 2 reports total_pages 2, listZones stops,
    // which is why only two targets are recorded and two zones returned.
    serve(200, page(3, 2));
    assertEquals(2, CloudflareApi.listZones("t").size());
    assertEquals(List.of("/zones?status=active&per_page=50&page=1", "/zones?status=active&per_page=50&page=2"), asked);
    // Drops the unused third answer so it cannot be served to the next test.
    answers.clear();
  }

  @Test
  void errorsReadAsCloudflareGaveThemOrByStatus() throws Exception {
    // The five queued answers are used by the four failure() calls and then by the getRecord call
    // at the end. Error entries without a message are skipped and the rest are joined with "; ",
    // giving "a; b".
    serve(400, "{\"success\":false,\"errors\":[{\"message\":\"a\"},{\"code\":1},{\"message\":\"b\"}]}");
    // With an empty errors list, the message falls back to a text chosen by the HTTP status.
    serve(429, "{\"success\":false,\"errors\":[]}");
    serve(403, "{\"success\":false}");
    // A 200 response whose body is not JSON still fails, and the message names the status.
    serve(200, "<html>");
    // A 404 makes getRecord return null instead of throwing, even though an error message is
    // present.
    serve(404, "{\"success\":false,\"errors\":[{\"message\":\"Record does not exist.\"}]}");
    assertEquals("a; b", failure().getMessage());
    assertEquals("Rate limited by Cloudflare. Try again in a minute.", failure().getMessage());
    CloudflareApi.ApiException refused = failure();
    assertEquals(403, refused.status);
    assertTrue(refused.getMessage().startsWith("Cloudflare rejected the token."));
    assertEquals("Unreadable response from Cloudflare (HTTP 200).", failure().getMessage());
    assertNull(CloudflareApi.getRecord("t", "z", "r"));
  }

  /**
   * Each call uses one queued answer.
   */
  static CloudflareApi.ApiException failure() {
    return assertThrows(CloudflareApi.ApiException.class, () -> CloudflareApi.getRecord("t", "z", "r"));
  }

  @Test
  void verifyTokenTurnsARefusalIntoAHint() throws Exception {
    // Three answers for three calls: the 401 gives a hint instead of Cloudflare's text, the 500
    // passes Cloudflare's message through, and the 200 whose result carries only an id returns
    // "unknown".
    serve(401, "{\"success\":false,\"errors\":[{\"message\":\"Invalid API Token\"}]}");
    serve(500, "{\"success\":false,\"errors\":[{\"message\":\"Internal error\"}]}");
    serve(200, "{\"success\":true,\"result\":{\"id\":\"x\"}}");
    CloudflareApi.ApiException refused =
        assertThrows(CloudflareApi.ApiException.class, () -> CloudflareApi.verifyToken("t"));
    assertEquals(401, refused.status);
    assertTrue(refused.getMessage().startsWith("Cloudflare did not accept this token."));
    assertEquals("Internal error",
        assertThrows(CloudflareApi.ApiException.class, () -> CloudflareApi.verifyToken("t")).getMessage());
    assertEquals("unknown", CloudflareApi.verifyToken("t"));
    // No answer is queued for this blank token, and the exception carries status 0.
    assertEquals(0, assertThrows(CloudflareApi.ApiException.class, () -> CloudflareApi.verifyToken(" ")).status);
  }
}
