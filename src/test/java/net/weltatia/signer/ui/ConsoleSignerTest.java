/*
 * Runs the console signer with PIN 1234, key index 1 and the URI of a small XML file, and captures
 * standard output. The test checks that the output lists the token's keys by index, prints the
 * chosen key's subject, and ends with the document URI and its content type.
 */
package net.weltatia.signer.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConsoleSignerTest {

  @Test
  void listsTheTokenKeysPrintsTheChosenCertificateAndTheContentType(@TempDir Path dir) throws Exception {
    Path xml = Files.writeString(dir.resolve("order.xml"), "<order/>");
    PrintStream stdout = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      ConsoleSigner.main(new String[] {"1234", "1", xml.toUri().toString()});
    } finally {
      System.setOut(stdout);
    }
    String out = printed.toString();
    assertTrue(out.contains("0: expired\n1: signer\n"), out);
    assertTrue(out.contains("Subject: EMAILADDRESS=ivan.petrov@signer.example, CN=Ivan Petrov"), out);
    assertTrue(out.endsWith(xml.toUri() + "\napplication/xml\n"), out);
  }
}
