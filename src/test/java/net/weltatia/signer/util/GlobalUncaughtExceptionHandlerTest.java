package net.weltatia.signer.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** The fixed contact URL is reached through a proxy setting that points at this machine. */
class GlobalUncaughtExceptionHandlerTest {

  static void proxy(int port) {
    System.setProperty("http.proxyHost", "localhost");
    System.setProperty("http.proxyPort", String.valueOf(port));
  }

  @AfterEach
  void noProxy() {
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
  }

  @Test
  void reportArrivesAsAForm() throws Exception {
    Map<String, String> form = new HashMap<String, String>();
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/main/contacts/", exchange -> {
      form.put("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
      for (String field : new String(exchange.getRequestBody().readAllBytes()).split("&")) {
        form.put(field.split("=")[0], URLDecoder.decode(field.split("=")[1], StandardCharsets.UTF_8));
      }
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();
    proxy(server.getAddress().getPort());
    try {
      assertTrue(new GlobalUncaughtExceptionHandler().postException(new IllegalStateException("broken")));
    } finally {
      server.stop(0);
    }
    assertEquals("application/x-www-form-urlencoded", form.get("Content-Type"));
    assertEquals("Got exception", form.get("subject"));
    assertEquals("eSigner", form.get("sender"));
    assertEquals("applet@mail.example", form.get("email"));
    assertTrue(form.get("message").startsWith("java.lang.IllegalStateException: broken"));
  }

  @Test
  void failedPostReturnsFalse() throws Exception {
    ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    closed.close();
    proxy(closed.getLocalPort());
    assertFalse(new GlobalUncaughtExceptionHandler().postException(new Exception()));
  }
}
