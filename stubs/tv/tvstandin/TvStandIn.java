// Stand-in for a TV (the TVs are devices, not rebuilt here): the small HTTP server each TV runs on
// port 1717/1718. Run one per loopback address:
//   java stubs/tv/tvstandin/TvStandIn.java 127.0.0.2 1717
package tvstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Answers GET /ping, the actions of TVServerService's /status and POST /text; 404 otherwise. */
public final class TvStandIn {

  /** One request as the TV got it. */
  public record Request(String method, String path, Map<String, String> params, String body) {}

  private static final Set<String> ACTIONS = Set.of(
      "power", "home", "back", "menu", "text", "image", "timer", "sleep", "wakeup", "remove",
      "up", "down", "left", "right", "enter", "volume_up", "volume_down", "mute", "channel_up", "channel_down");

  private final HttpServer server;
  private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());

  private TvStandIn(HttpServer server) {
    this.server = server;
  }

  public static TvStandIn start(String host, int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
    TvStandIn tv = new TvStandIn(server);
    server.createContext("/", tv::handle);
    server.start();
    return tv;
  }

  /** The requests so far, oldest first. */
  public List<Request> requests() {
    synchronized (requests) {
      return new ArrayList<>(requests);
    }
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getPath();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    Request request = new Request(method, path, decodeQuery(exchange.getRequestURI().getRawQuery()), body);
    requests.add(request);
    System.out.println(server.getAddress() + " " + request);

    String action = path.substring(1);
    boolean known = (method.equals("GET") && (action.equals("ping") || ACTIONS.contains(action)))
        || (method.equals("POST") && action.equals("text"));
    byte[] reply = (known ? "OK" : "Not Found").getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(known ? 200 : 404, reply.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(reply);
    }
  }

  private static Map<String, String> decodeQuery(String rawQuery) {
    Map<String, String> params = new LinkedHashMap<>();
    if (rawQuery == null) {
      return params;
    }
    for (String pair : rawQuery.split("&")) {
      int eq = pair.indexOf('=');
      String key = eq < 0 ? pair : pair.substring(0, eq);
      String value = eq < 0 ? "" : pair.substring(eq + 1);
      params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
    }
    return params;
  }

  public static void main(String[] args) throws IOException {
    String host = args.length > 0 ? args[0] : "127.0.0.2";
    int port = args.length > 1 ? Integer.parseInt(args[1]) : 1717;
    start(host, port);
    System.out.println("TV stand-in listening on http://" + host + ":" + port);
  }
}
