package net.weltatia.signer.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLEncoder;

import javax.swing.JOptionPane;

public class GlobalUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

  /**
   * Shows a dialog, tries to report the trace, then always ends the process with status 1, whether
   * or not the report succeeded.
   */
  public void uncaughtException(Thread t, Throwable e) {
    JOptionPane.showMessageDialog(null, "Unhandled exception!", "Error", JOptionPane.ERROR_MESSAGE);
    // Non-Exception throwables such as Errors are wrapped, since postException takes an Exception.
    postException(e instanceof Exception ? (Exception) e : new Exception(e));
    System.exit(1);
  }

  /**
   * The body holds the stack trace plus every system property, so it is sent only if the user
   * agrees, and over HTTPS. It returns false when the user declines, and on any failure instead of
   * throwing, so the handler can still exit.
   */
  public boolean postException(Exception ex) {
    try {
      if (JOptionPane.showConfirmDialog(null,
              "Send an error report (the error and the program's settings)?", "Error report",
              JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
        return false;
      }
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      PrintStream ps = new PrintStream(baos);
      ex.printStackTrace(ps);
      System.getProperties().list(ps);
      String postMessage = baos.toString();

      String postData = "subject=" + URLEncoder.encode("Got exception", "utf-8") + "&"
              + "sender=" + URLEncoder.encode("eSigner", "utf-8") + "&"
              + "email=" + URLEncoder.encode("applet@mail.example", "utf-8") + "&"
              + "message=" + URLEncoder.encode(postMessage, "utf-8") + "&"
              + "Send=" + URLEncoder.encode("send", "utf-8");

      URL postLocation = new URL("https://www.contact.example/main/contacts/");

      // After URL encoding every character is ASCII, so this encoding loses nothing.
      byte[] bytes = postData.getBytes("ascii");
      new HTTPPost().post(postLocation, bytes);
    } catch (Exception e) {
      return false;
    }
    return true;
  }
}
