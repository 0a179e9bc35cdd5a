/*
 * Gives a single OutputStream over a destination URL. http and https URLs are written as a request
 * body through a URLConnection, and any other scheme is written to a local file. Bytes pass
 * straight through. close finishes the stream and, for HTTP, reads and discards the response,
 * which completes the request.
 */
package net.weltatia.signer.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

public class URLOutputStream extends OutputStream {

  private File file;
  private OutputStream stream;
  private URLConnection connection;

  /**
   * toURI decodes escapes such as %20; if the URL is not a valid URI, the raw undecoded path is
   * used instead.
   */
  public static File URLToFile(URL url) {
    try {
      return new File(url.toURI());
    } catch (URISyntaxException e) {
      return new File(url.getPath());
    }
  }

  public URLOutputStream(URL location) throws IOException {
    if (location == null) {
      throw new IOException();
    }

    // startsWith("http") matches both http and https.
    if (location.getProtocol().startsWith("http")) {
      connection = location.openConnection();
      connection.setDoOutput(true);
      connection.setDoInput(true);
      stream = connection.getOutputStream();
    } else {
      stream = new FileOutputStream(URLToFile(location));
    }
  }

  @Override
  public void write(int b) throws IOException {
    stream.write(b);
  }

  @Override
  public void close() throws IOException {
    stream.close();
    if (connection != null) {
      // Reading the response completes the exchange; an HttpURLConnection throws IOException here
      // for 4xx and 5xx statuses.
      InputStream response = connection.getInputStream();
      while (response.read() != -1) {
      }
      response.close();
    }
  }

  @Override
  public void flush() throws IOException {
    stream.flush();
  }
}
