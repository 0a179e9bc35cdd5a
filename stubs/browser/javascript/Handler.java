package browser.javascript;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Stand-in for the browser that ran javascript: URLs for the applet's page: it only lets such a
 * URL be made (with -Djava.protocol.handler.pkgs=browser), and opens none, as there is no page.
 */
public class Handler extends URLStreamHandler {

  @Override
  protected URLConnection openConnection(URL url) throws IOException {
    throw new IOException("No page to run " + url + " in");
  }
}
