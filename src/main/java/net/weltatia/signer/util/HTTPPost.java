package net.weltatia.signer.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

public class HTTPPost {

  /**
   * Posts the bytes, an application/x-www-form-urlencoded form (the HTTP connection's default),
   * and reads the answer; any failure, an error status included, throws.
   */
  public void post(URL location, byte[] data) throws IOException {
    OutputStream out = new URLOutputStream(location);
    // The data goes out as given, so the caller must form-encode it.
    out.write(data);
    out.close();
  }
}
