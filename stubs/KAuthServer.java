// Stand-in for the QR service's kauth endpoint (http://qr.example/api/kauth.json), which can't be had here.
// Answers GET /api/kauth.json with a fresh token each time. Run: java stubs/KAuthServer.java PORT
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class KAuthServer {
  public static void main(String[] args) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/api/kauth.json", exchange -> {
      byte[] body = ("{\"resultCode\":1,\"resultData\":{\"token\":\"" + UUID.randomUUID() + "\"}}")
          .getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
  }
}
