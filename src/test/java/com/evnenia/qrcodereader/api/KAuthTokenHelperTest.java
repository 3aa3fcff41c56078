/*
 * Checks KAuthTokenHelper.getTokenKey against a local HttpServer whose status and body each test
 * sets through answer. The server's address is put into the http.proxyHost and http.proxyPort
 * properties, so plain-HTTP connections that honour them reach it whatever host they name.
 */
package com.evnenia.qrcodereader.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KAuthTokenHelperTest {
  private HttpServer server;
  private int status;
  private String body;

  @Before
  public void startServer() throws IOException {
    // Port 0 lets the system choose a free port, which is read back from getAddress for the proxy
    // port.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/api/kauth.json", exchange -> {
      // The body is encoded as ISO-8859-1 to match the charset in the header, so reading it as
      // UTF-8 would not give back "tök-1".
      byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=ISO-8859-1");
      exchange.sendResponseHeaders(status, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  /**
   * The handler reads these fields on every request, so answer must be called before each
   * getTokenKey call.
   */
  private void answer(int status, String body) {
    this.status = status;
    this.body = body;
  }

  @Test
  public void returnsTheTokenInTheCharsetTheServerNames() throws Exception {
    answer(200, "{\"resultCode\":1,\"resultData\":{\"token\":\"tök-1\"}}");
    assertEquals("tök-1", KAuthTokenHelper.getTokenKey());
  }

  @Test
  public void failsOnMissingTokenServerErrorAndBadHttpStatus() {
    answer(200, "{\"resultCode\":1,\"resultData\":{\"token\":null}}");
    assertEquals("token is empty!!",
        assertThrows(Exception.class, KAuthTokenHelper::getTokenKey).getMessage());

    answer(200, "{\"resultCode\":0,\"resultData\":{\"token\":\"t\"}}");
    assertEquals("Server Runtime Error!!",
        assertThrows(Exception.class, KAuthTokenHelper::getTokenKey).getMessage());

    // Even with a valid body, status 500 must give an IOException with the message "Not response",
    // so the status is checked before the JSON.
    answer(500, "{\"resultCode\":1,\"resultData\":{\"token\":\"t\"}}");
    assertEquals("Not response",
        assertThrows(IOException.class, KAuthTokenHelper::getTokenKey).getMessage());
  }
}
