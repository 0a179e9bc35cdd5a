/*
 * Answers the handler's send-report dialog from a timer with whatever answer holds, and plays an
 * HTTPS proxy on a loopback port. The proxy accepts one CONNECT, replies that the tunnel is up,
 * then speaks TLS as the server inside the tunnel. It parses the POST's request line, headers and
 * urlencoded form into one map. The tests check that a No sends nothing and returns false, a Yes
 * posts the report and returns true, and a refused connection returns false.
 */
package net.weltatia.signer.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The fixed contact URL is reached through a proxy setting that points at this machine; the proxy
 * takes the tunnelled HTTPS request itself, with the .p12's key, which the client trusts.
 */
class GlobalUncaughtExceptionHandlerTest {

  static final char[] PASSWORD = "secret".toCharArray();
  static final Timer timer = new Timer(true);
  static SSLContext context;
  /**
   * Volatile because the test thread writes it and the event thread reads it in the timer's task.
   */
  static volatile int answer;

  /** Answers the question whether to send the report. */
  @BeforeAll
  static void answerAndTrust() throws Exception {
    timer.schedule(new TimerTask() {
      public void run() {
        EventQueue.invokeLater(() -> {
          for (Window window : Window.getWindows()) {
            // Setting the pane's value closes the dialog and becomes the answer that the handler
            // receives.
            if (window instanceof JDialog && window.isShowing()) {
              ((JOptionPane) ((JDialog) window).getContentPane().getComponent(0)).setValue(answer);
            }
          }
        });
      }
    }, 100, 100);

    KeyStore p12 = KeyStore.getInstance(new File("src/test/resources/signer.p12"), PASSWORD);
    KeyManagerFactory keys = KeyManagerFactory.getInstance("PKIX");
    keys.init(p12, PASSWORD);
    TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
    // The same store serves as both key material and trust material, so each side trusts the
    // .p12's certificate.
    trust.init(p12);
    context = SSLContext.getInstance("TLS");
    context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
    HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> host.equals("www.contact.example"));
  }

  @AfterAll
  static void stopAnswering() {
    timer.cancel();
  }

  static void proxy(int port) {
    System.setProperty("https.proxyHost", "localhost");
    System.setProperty("https.proxyPort", String.valueOf(port));
  }

  @AfterEach
  void noProxy() {
    // Cleared so that later tests do not route HTTPS through a port that has been closed.
    System.clearProperty("https.proxyHost");
    System.clearProperty("https.proxyPort");
  }

  @Test
  void reportIsSentOverHttpsOnlyWhenTheUserAgrees() throws Exception {
    // One backlog slot, because only the agreeing post is expected to connect.
    ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    CompletableFuture<Map<String, String>> request = CompletableFuture.supplyAsync(() -> {
      try (Socket client = proxy.accept()) {
        Map<String, String> form = new HashMap<String, String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream()));
        form.put("CONNECT", reader.readLine());
        // Skips the CONNECT headers up to the empty line that ends them.
        while (!reader.readLine().isEmpty()) {
        }
        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
        // Wraps the tunnelled socket in server-mode TLS; false leaves the plain socket open when
        // the TLS socket closes, and the try block closes it afterwards.
        Socket tls = context.getSocketFactory().createSocket(client, null, false);
        reader = new BufferedReader(new InputStreamReader(tls.getInputStream()));
        form.put("POST", reader.readLine());
        String line;
        while (!(line = reader.readLine()).isEmpty()) {
          // Header names are lower-cased so that the lookup of content-length does not depend on
          // the client's casing.
          form.put(line.split(": ")[0].toLowerCase(), line.split(": ")[1]);
        }
        // Reads the body one char at a time up to Content-Length; the count matches the bytes
        // because a urlencoded body is ASCII.
        char[] body = new char[Integer.parseInt(form.get("content-length"))];
        for (int i = 0; i < body.length; i++) {
          body[i] = (char) reader.read();
        }
        for (String field : new String(body).split("&")) {
          // Form fields go into the same map as the request lines and headers, each value
          // URL-decoded as UTF-8.
          form.put(field.split("=")[0], URLDecoder.decode(field.split("=")[1], StandardCharsets.UTF_8));
        }
        tls.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
        tls.close();
        return form;
      } catch (IOException ex) {
        throw new UncheckedIOException(ex);
      }
    });
    proxy(proxy.getLocalPort());
    try {
      // The No comes first, so the one connection the proxy accepts belongs to the Yes.
      answer = JOptionPane.NO_OPTION;
      assertFalse(new GlobalUncaughtExceptionHandler().postException(new IllegalStateException("broken")));
      answer = JOptionPane.YES_OPTION;
      assertTrue(new GlobalUncaughtExceptionHandler().postException(new IllegalStateException("broken")));
    } finally {
      proxy.close();
    }
    Map<String, String> form = request.get(10, TimeUnit.SECONDS);
    // The fixed contact host is reached on port 443 through the tunnel, and the report is posted
    // to /main/contacts/ as a form.
    assertEquals("CONNECT www.contact.example:443 HTTP/1.1", form.get("CONNECT"));
    assertEquals("POST /main/contacts/ HTTP/1.1", form.get("POST"));
    assertEquals("application/x-www-form-urlencoded", form.get("content-type"));
    assertEquals("Got exception", form.get("subject"));
    assertEquals("eSigner", form.get("sender"));
    assertEquals("applet@mail.example", form.get("email"));
    assertTrue(form.get("message").startsWith("java.lang.IllegalStateException: broken"));
  }

  @Test
  void failedPostReturnsFalse() throws Exception {
    // Binding a port and closing it at once leaves a port that refuses connections, so the post
    // fails.
    ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    closed.close();
    proxy(closed.getLocalPort());
    answer = JOptionPane.YES_OPTION;
    assertFalse(new GlobalUncaughtExceptionHandler().postException(new Exception()));
  }
}
