/*
 * Test handler that answers every request with the current status and body and records each
 * request line and its headers in arrival order, so tests can inspect what a client sent after the
 * call.
 */
package testutil;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers every request with {@link #status} and {@link #body}, recording each request as
 * "METHOD /path?query body" and its headers.
 */
public final class Replier implements HttpHandler {
  public final List<String> requests = new CopyOnWriteArrayList<>();
  public final List<Headers> headers = new CopyOnWriteArrayList<>();
  /**
   * Volatile because reply runs on the test thread while handle runs on the server's threads.
   */
  public volatile int status;
  public volatile byte[] body;

  public Replier(int status, String body) {
    reply(status, body);
  }

  public Replier reply(int status, String body) {
    this.status = status;
    this.body = body.getBytes(StandardCharsets.UTF_8);
    return this;
  }

  @Override
  public void handle(HttpExchange ex) throws IOException {
    try (ex) {
      requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " "
          + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      headers.add(ex.getRequestHeaders());
      // Read once so the length sent and the bytes written match even if reply runs mid-request.
      byte[] answer = body;
      // An empty body sends length -1, which tells HttpServer there is no response body.
      ex.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
      ex.getResponseBody().write(answer);
    }
  }
}
