// Stand-in for the game's online score server: the real server can't be had.
// Java SE only; run with `java stubs/ScoreServer.java [port]` (default 8080), listens on 127.0.0.1.
// Scores live in memory; a name keeps its best score. Protocol (plain text, UTF-8), any path:
//   GET <path>?name=<url-encoded>&score=<int>  -> "OK"
//   GET <path>                                 -> up to ten lines "rank;name;score", best first
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
  static final Map<String, Integer> best = new HashMap<>();

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", ScoreServer::handle);
    server.start();
    System.out.println("ScoreServer on http://127.0.0.1:" + port + "/scores");
  }

  static synchronized void handle(HttpExchange ex) throws java.io.IOException {
    Map<String, String> q = new HashMap<>();
    String raw = ex.getRequestURI().getRawQuery();
    if (raw != null) {
      for (String part : raw.split("&")) {
        int eq = part.indexOf('=');
        if (eq > 0) {
          q.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
      }
    }
    int status = 200;
    String body;
    if (q.containsKey("name")) {
      String name = q.get("name").replaceAll("[;\\r\\n]", "").trim();
      try {
        int score = Integer.parseInt(q.getOrDefault("score", ""));
        if (name.isEmpty()) {
          throw new NumberFormatException();
        }
        best.merge(name, score, Math::max);
        body = "OK";
      } catch (NumberFormatException e) {
        status = 400;
        body = "bad request";
      }
    } else {
      List<Map.Entry<String, Integer>> rows = new ArrayList<>(best.entrySet());
      rows.sort((a, b) -> a.getValue().equals(b.getValue()) ? a.getKey().compareTo(b.getKey())
          : Integer.compare(b.getValue(), a.getValue()));
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < rows.size() && i < 10; i++) {
        sb.append(i + 1).append(';').append(rows.get(i).getKey()).append(';')
            .append(rows.get(i).getValue()).append('\n');
      }
      body = sb.toString();
    }
    System.out.println(ex.getRequestURI() + " -> " + status);
    byte[] out = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
    ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
    ex.getResponseBody().write(out);
    ex.close();
  }
}
