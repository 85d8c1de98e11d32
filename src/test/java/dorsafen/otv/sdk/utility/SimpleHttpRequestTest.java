/*
 * Runs SimpleHttpRequest against a JDK HttpServer started in the test on a free loopback port.
 * /echo records the method, the X-Test header and the body into seen, and answers "got N" where N
 * is the body length, with no body for HEAD. /missing answers 404 with a small JSON body. Results
 * are read either through the request's getters after makeRequest or through a ResponseHandler
 * that stores what its callbacks receive.
 */
package dorsafen.otv.sdk.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SimpleHttpRequestTest {
    private HttpServer server;
    private String base;
    /**
     * Appended by the server's handler thread and read by the test after makeRequest returns.
     */
    private final StringBuilder seen = new StringBuilder();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            seen.append(exchange.getRequestMethod()).append(' ')
                    .append(exchange.getRequestHeaders().getFirst("X-Test")).append(' ')
                    .append(new String(body, StandardCharsets.UTF_8));
            byte[] answer = ("got " + body.length).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/dash+xml");
            // For HEAD, a length of -1 tells HttpServer to send no body, while the Content-Type
            // header still goes out for getContentType to report.
            exchange.sendResponseHeaders(200, "HEAD".equals(exchange.getRequestMethod()) ? -1 : answer.length);
            exchange.getResponseBody().write("HEAD".equals(exchange.getRequestMethod()) ? new byte[0] : answer);
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            byte[] answer = "{\"errorCode\":7}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void getPostAndHead() {
        // Null headers and a null body make a plain GET, so the echo reports a zero-length body.
        SimpleHttpRequest get = new SimpleHttpRequest(base + "/echo", null, null);
        get.makeRequest(SimpleHttpRequest.HTTP_METHOD.GET);
        assertEquals(200, get.getResponseCode());
        assertEquals("got 0", new String(get.getResponseData(), StandardCharsets.UTF_8));

        SimpleHttpRequest post = new SimpleHttpRequest(base + "/echo",
                Collections.singletonMap("X-Test", "yes"), "abc".getBytes(StandardCharsets.UTF_8));
        post.makeRequest(SimpleHttpRequest.HTTP_METHOD.POST);
        assertEquals("got 3", new String(post.getResponseData(), StandardCharsets.UTF_8));
        // endsWith is used because seen accumulates every request, including the earlier GET.
        assertTrue(seen.toString(), seen.toString().endsWith("POST yes abc"));

        SimpleHttpRequest head = new SimpleHttpRequest(base + "/echo", null, null);
        head.makeRequest(SimpleHttpRequest.HTTP_METHOD.HEAD);
        assertEquals(200, head.getResponseCode());
        assertEquals("application/dash+xml", head.getContentType());
    }

    @Test
    public void errorStatusHandsBackTheBodyAndTransportFailureTheThrowable() {
        Recorder recorder = new Recorder();
        new SimpleHttpRequest(base + "/missing", null, null, recorder)
                .makeRequest(SimpleHttpRequest.HTTP_METHOD.GET);
        // The 404 reaches the recorder with the server's JSON body and no throwable.
        assertEquals(404, recorder.status);
        assertArrayEquals("{\"errorCode\":7}".getBytes(StandardCharsets.UTF_8), recorder.body);
        assertNull(recorder.error);

        // With the server stopped, the next request to the same port cannot connect; the recorder
        // is then expected to hold a throwable and status -1.
        server.stop(0);
        Recorder refused = new Recorder();
        new SimpleHttpRequest(base + "/echo", null, null, refused)
                .makeRequest(SimpleHttpRequest.HTTP_METHOD.GET);
        assertNotNull(refused.error);
        assertEquals(-1, refused.status);
    }

    /**
     * Both callbacks write the same fields; error is set only through onFailure.
     */
    private static class Recorder implements SimpleHttpRequest.ResponseHandler {
        int status;
        byte[] body;
        Throwable error;

        @Override
        public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] response) {
            status = statusCode;
            body = response;
        }

        @Override
        public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] errorResponse, Throwable throwable) {
            status = statusCode;
            body = errorResponse;
            error = throwable;
        }
    }
}
