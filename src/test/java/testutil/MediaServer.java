package testutil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tiny HTTP server on 127.0.0.1 (ephemeral port) serving the classpath folder {@code media/}
 * ({@code /dash/manifest.mpd} -> {@code media/dash/manifest.mpd}). Supports GET, HEAD and single
 * byte-range requests (206). Use {@link #handle} for custom handlers and {@link #alias} to serve a
 * resource under another path (e.g. without extension) with an explicit Content-Type.
 */
public final class MediaServer {
  private static final Map<String, String> TYPES = Map.of(
      "mpd", "application/dash+xml", "m3u8", "application/vnd.apple.mpegurl",
      "mp4", "video/mp4", "m4s", "video/mp4", "ts", "video/mp2t", "vtt", "text/vtt",
      "jpg", "image/jpeg", "bin", "application/octet-stream");
  private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

  private final HttpServer server;
  private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "MediaServer");
    t.setDaemon(true);
    return t;
  });
  private final Map<String, String[]> aliases = new ConcurrentHashMap<>();

  public MediaServer() {
    try {
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    server.createContext("/", this::serveFile);
    server.setExecutor(executor);
    server.start();
  }

  /** Registers {@code handler} for {@code path} (and everything below it, as HttpServer does). */
  public MediaServer handle(String path, HttpHandler handler) {
    try {
      server.removeContext(path);
    } catch (IllegalArgumentException ignored) {
      // no previous context
    }
    server.createContext(path, handler);
    return this;
  }

  /**
   * Serves classpath resource {@code media/<resource>} at {@code path} with {@code contentType}.
   * Relative URLs in manifests resolve against {@code path}, so keep it in the same folder, e.g.
   * {@code alias("/dash/stream", "dash/manifest.mpd", "application/dash+xml")}.
   */
  public MediaServer alias(String path, String resource, String contentType) {
    aliases.put(path, new String[] {resource, contentType});
    return this;
  }

  public int port() {
    return server.getAddress().getPort();
  }

  /** {@code url("dash/manifest.mpd")} -> {@code http://127.0.0.1:PORT/dash/manifest.mpd}. */
  public String url(String path) {
    return "http://127.0.0.1:" + port() + (path.startsWith("/") ? "" : "/") + path;
  }

  public void stop() {
    server.stop(0);
    executor.shutdownNow();
  }

  private void serveFile(HttpExchange ex) throws IOException {
    try (ex) {
      String path = ex.getRequestURI().getPath();
      String[] alias = aliases.get(path);
      String resource = alias != null ? alias[0] : path.substring(1);
      String type = alias != null ? alias[1]
          : TYPES.getOrDefault(resource.substring(resource.lastIndexOf('.') + 1), "application/octet-stream");
      String method = ex.getRequestMethod();
      if (!method.equals("GET") && !method.equals("HEAD")) {
        ex.sendResponseHeaders(405, -1);
        return;
      }
      byte[] data;
      try (InputStream in = resource.contains("..") ? null
          : MediaServer.class.getClassLoader().getResourceAsStream("media/" + resource)) {
        if (in == null) {
          ex.sendResponseHeaders(404, -1);
          return;
        }
        data = in.readAllBytes();
      }
      int start = 0;
      int end = data.length - 1;
      int status = 200;
      String range = ex.getRequestHeaders().getFirst("Range");
      Matcher m = range == null ? null : RANGE.matcher(range.trim());
      if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
        if (m.group(1).isEmpty()) { // suffix range: last N bytes
          start = Math.max(0, data.length - Integer.parseInt(m.group(2)));
        } else {
          start = Integer.parseInt(m.group(1));
          if (!m.group(2).isEmpty()) end = Math.min(end, Integer.parseInt(m.group(2)));
        }
        if (start >= data.length || start > end) {
          ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
          ex.sendResponseHeaders(416, -1);
          return;
        }
        status = 206;
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
      }
      int len = end - start + 1;
      ex.getResponseHeaders().set("Content-Type", type);
      ex.getResponseHeaders().set("Accept-Ranges", "bytes");
      if (method.equals("HEAD")) {
        ex.getResponseHeaders().set("Content-Length", Integer.toString(len));
        ex.sendResponseHeaders(status, -1);
        return;
      }
      ex.sendResponseHeaders(status, len == 0 ? -1 : len);
      try (OutputStream out = ex.getResponseBody()) {
        out.write(data, start, len);
      }
    }
  }
}
