/*
 * Stand-in for the link service that the library calls (the real one can't be had here): a small
 * working server on the JDK's HttpServer, with its state in memory. Tests start it in-process;
 * README shows the command that starts it on its own.
 */
package linkserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LinkServer {
  /** Created links by path, each the parameters sent plus its short_url. */
  public final Map<String, Map<String, Object>> links = new ConcurrentHashMap<>();
  public final Set<String> registeredDevices = ConcurrentHashMap.newKeySet();
  /** The short URL last clicked, by the caller's address. */
  private final Map<String, String> lastClicks = new ConcurrentHashMap<>();
  private final Gson gson = new Gson();
  private final SecureRandom random = new SecureRandom();
  private final String apiKey;
  private final HttpServer server;

  /** Port 0 takes a free port. */
  public LinkServer(int port, String apiKey) throws IOException {
    this.apiKey = apiKey;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      try {
        handle(exchange);
      } finally {
        exchange.close();
      }
    });
    server.start();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    if ("GET".equals(exchange.getRequestMethod())) {
      Map<String, Object> link = links.get(path.substring(1));
      if (link == null) {
        send(exchange, 404, message("Link not found"));
        return;
      }
      lastClicks.put(callerAddress(exchange), (String) link.get("short_url"));
      exchange.getResponseHeaders().set("Location", (String) link.get("destination_url"));
      exchange.sendResponseHeaders(302, -1);
      return;
    }
    if (!apiKey.equals(exchange.getRequestHeaders().getFirst("X-API-Key"))) {
      send(exchange, 401, message("Invalid API key"));
      return;
    }
    Map<String, Object> body = gson.fromJson(
        new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), Map.class);
    if (body == null) body = new HashMap<>();
    switch (path) {
      case "/device":
        send(exchange, 200, Map.of("device_id", UUID.randomUUID().toString()));
        break;
      case "/device/register":
        Object deviceId = body.get("device_id");
        if (deviceId == null) {
          send(exchange, 400, message("device_id is required"));
        } else {
          registeredDevices.add(deviceId.toString());
          send(exchange, 200, Map.of());
        }
        break;
      case "/links":
        createLink(exchange, body);
        break;
      case "/links/resolve":
        Object link = body.get("link");
        String shortUrl = link != null ? link.toString()
            : lastClicks.get(callerAddress(exchange));
        Map<String, Object> found = shortUrl == null ? null : find(shortUrl);
        if (found == null) {
          send(exchange, 404, message("Link not found"));
        } else {
          send(exchange, 200, Map.of("destination_url", found.get("destination_url"), "short_url", found.get("short_url")));
        }
        break;
      default:
        send(exchange, 404, message("Not found"));
    }
  }

  private synchronized void createLink(HttpExchange exchange, Map<String, Object> params) throws IOException {
    Object domain = params.get("domain");
    if (domain == null || params.get("destination_url") == null) {
      send(exchange, 400, message("domain and destination_url are required"));
      return;
    }
    String path = (String) params.get("selected_path");
    if (path != null && links.containsKey(path)) {
      send(exchange, 409, message("The path " + path + " is already taken"));
      return;
    }
    while (path == null || links.containsKey(path)) {
      path = Integer.toString(random.nextInt(Integer.MAX_VALUE), 36);
    }
    Map<String, Object> link = new HashMap<>(params);
    link.put("short_url", "https://" + domain + "/" + path);
    links.put(path, link);
    send(exchange, 200, Map.of("short_url", link.get("short_url")));
  }

  /** The link stored under the short URL's path, when its domain matches too. */
  private Map<String, Object> find(String shortUrl) {
    URI uri = URI.create(shortUrl);
    Map<String, Object> link = uri.getPath() == null ? null : links.get(uri.getPath().replaceFirst("^/", ""));
    return link != null && URI.create((String) link.get("short_url")).getHost().equals(uri.getHost()) ? link : null;
  }

  /** The key under which a click is kept and a deferred lookup finds it. */
  private static String callerAddress(HttpExchange exchange) {
    return exchange.getRemoteAddress().getAddress().getHostAddress();
  }

  private static Map<String, Object> message(String text) {
    return Map.of("message", text);
  }

  private void send(HttpExchange exchange, int status, Object body) throws IOException {
    byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
  }

  /** Arguments: port and the API key that it accepts. */
  public static void main(String[] args) throws IOException {
    LinkServer server = new LinkServer(Integer.parseInt(args[0]), args[1]);
    System.out.println("Link service stand-in on " + server.url());
  }
}
