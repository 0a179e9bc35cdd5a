package net.weltatia.signer.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import net.weltatia.signer.util.RunAppletStub;

/**
 * Hosts SigningApplet in a RunAppletStub, so each page parameter is a system property that is set
 * before start and cleared after each test. A daemon timer closes each showing message dialog and
 * records its text in messages. This lets a test assert on what the user would have seen without
 * blocking on a modal dialog. Swing fields are read by reflection.
 */
class SigningAppletTest {

  static final List<String> PARAMETERS = List.of("location1", "destination1", "location2",
          "destination2", "providerType", "certificateFile", "jsCallback");
  /**
   * Synchronized because the timer's event-queue task adds to the list while the test thread reads
   * and clears it.
   */
  static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
  static final Timer timer = new Timer(true);
  /**
   * The question that follows each "Invalid URL!" message in the expected sequence.
   */
  static final String REPORT = "Send an error report (the error and the program's settings)?";

  /** Closes every message dialog that the applet shows, keeping its text. */
  @BeforeAll
  static void dismissDialogs() {
    timer.schedule(new TimerTask() {
      public void run() {
        EventQueue.invokeLater(() -> {
          for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isShowing()) {
              // Relies on the dialog's content pane holding the JOptionPane as its first
              // component.
              messages.add(((JOptionPane) ((JDialog) window).getContentPane().getComponent(0)).getMessage().toString());
              window.dispose();
            }
          }
        });
      }
    }, 100, 100);
  }

  @AfterAll
  static void stopDismissing() {
    timer.cancel();
  }

  @AfterEach
  void clear() {
    // Clearing every parameter keeps one test's page from leaking into the next through the
    // JVM-wide properties.
    PARAMETERS.forEach(System::clearProperty);
    messages.clear();
  }

  /** The applet as StandaloneSigner hosts it, its page parameters read from system properties. */
  static SigningApplet start() {
    SigningApplet applet = new SigningApplet();
    applet.setStub(new RunAppletStub(new Frame(), applet, "test", "http://localhost/"));
    applet.init();
    return applet;
  }

  static Object field(SigningApplet applet, String name) throws Exception {
    Field field = SigningApplet.class.getDeclaredField(name);
    // setAccessible lets the test read the field whatever its declared access.
    field.setAccessible(true);
    return field.get(applet);
  }

  static List<Object> files(SigningApplet applet) throws Exception {
    // The assertions compare the model's elements with URL objects, so the files list holds URLs.
    return Collections.list(((DefaultListModel) ((JList) field(applet, "FilesList")).getModel()).elements());
  }

  @Test
  void pageParametersListTheFilesAndRemoveRemovesTheSelected() throws Exception {
    System.setProperty("location1", "file:/tmp/a.xml");
    System.setProperty("location2", "file:/tmp/b.pdf");
    SigningApplet applet = start();
    // location1 and location2 become the list's entries, in that order.
    assertEquals(List.of(new URL("file:/tmp/a.xml"), new URL("file:/tmp/b.pdf")), files(applet));

    ((JList) field(applet, "FilesList")).setSelectedIndex(0);
    applet.removeSelectedFiles();
    assertEquals(List.of(new URL("file:/tmp/b.pdf")), files(applet));
  }

  @Test
  @Timeout(10)
  void eachMalformedParameterIsReportedOnceAndSkipped() throws Exception {
    // location1 and destination2 are malformed and providerType is unknown; location2 is the only
    // valid one.
    System.setProperty("location1", "nonsense");
    System.setProperty("location2", "file:/tmp/b.pdf");
    System.setProperty("destination2", "nonsense");
    System.setProperty("providerType", "nonsense");
    SigningApplet applet = start();
    // Each malformed URL gives one "Invalid URL!" and one report question, in parameter order, and
    // the bad provider type gives a single message with no question.
    assertEquals(List.of("Invalid URL!", REPORT, "Invalid URL!", REPORT,
            "Invalid provider type: nonsense"), messages);
    assertEquals(List.of(new URL("file:/tmp/b.pdf")), files(applet));
    // With no usable provider type, loading certificates still has to return within the timeout.
    applet.loadAvailableCerts("1234");
  }

  @Test
  void pkcs12PageListsDetailsSignsAndCallsBack(@TempDir Path dir) throws Exception {
    Path xml = Files.writeString(dir.resolve("order.xml"), "<order/>");
    Path signed = dir.resolve("signed.xml");
    System.setProperty("providerType", "pkcs12");
    System.setProperty("certificateFile", "src/test/resources/signer.p12");
    System.setProperty("location1", xml.toUri().toString());
    System.setProperty("destination1", signed.toUri().toString());
    System.setProperty("jsCallback", "signed()");
    SigningApplet applet = start();

    // The first load runs on the event thread, as a button press would run it.
    EventQueue.invokeAndWait(() -> applet.loadAvailableCerts("secret"));
    // The PIN button pressed again, here on this thread, so that a fault shows in the test.
    applet.loadAvailableCerts("secret");
    JList certificates = (JList) field(applet, "CertificatesList");
    assertEquals(List.of("Old Signer", "Signer Test Ltd, \"Petrov, Ivan\""),
            Collections.list(((DefaultListModel) certificates.getModel()).elements()));
    // Before any choice the not-after date shows red; choosing the second key turns it black and
    // shows its quoted common name.
    assertEquals(Color.red, ((JLabel) field(applet, "validNotAfterLabel")).getForeground());
    EventQueue.invokeAndWait(() -> certificates.setSelectedIndex(1));
    assertEquals("\"Petrov, Ivan\"", ((JLabel) field(applet, "commonNameLabel")).getText());
    assertEquals(Color.black, ((JLabel) field(applet, "validNotAfterLabel")).getForeground());

    PrintStream stdout = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      // Signing with the selected key writes signed.xml, shows one success message and prints the
      // callback.
      applet.signWithSelectedCert();
    } finally {
      System.setOut(stdout);
    }
    assertEquals(List.of("File(s) successfully signed!"), messages);
    assertTrue(Files.readString(signed).contains("SignatureValue"));
    // The callback reaches the page through showDocument, which RunAppletStub prints as a
    // javascript: URL.
    assertEquals("javascript:signed();", printed.toString().trim());
  }
}
