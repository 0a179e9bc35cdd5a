/*
 * Command-line check of a PKCS#11 token. main logs in with the PIN from the first argument, lists
 * the token's aliases and prints the certificate at the chosen index. It then prints the content
 * type reported for the URL given as the third argument. The provider lives in a static field, so
 * getAvailableKeys and getKey work only after main has created it and logged in.
 */
package net.weltatia.signer.ui;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import net.weltatia.signer.providers.KeyProvider;
import net.weltatia.signer.providers.PKCS11Provider;

public class ConsoleSigner {

  private static KeyProvider provider = null;
  private static String password = null;
  private static int keyIndex = -1;
  private static BufferedReader br;

  public static void createOptions() {
  }

  /**
   * When verbose, each alias is printed as "index: alias", so the printed numbers are the indexes
   * that getKey accepts.
   */
  public static String[] getAvailableKeys(boolean verbose) throws Exception {
    String result[] = provider.getAliases();
    if (verbose) {
      for (int i = 0; i < result.length; i++) {
        System.out.println(String.valueOf(i) + ": " + result[i]);
      }
    }
    return result;

  }

  public static String getKey(int index) throws Exception {
    String[] available = getAvailableKeys(true);
    System.out.println("Please select key:");
    // An index outside 0..length-1 throws ArrayIndexOutOfBoundsException, which main catches and
    // prints.
    String result = available[index];
    System.out.println(provider.getCertificate(result).toString());
    return result;
  }

  public static void main(String args[]) {

    System.out.println("ConsoleSigner v0.1");
    br = new BufferedReader(new InputStreamReader(System.in));

    if (args.length < 3) {
      System.err.println("Usage:");
      System.err.println("java ConsoleSigner <pin>"
              + " <index>"
              + " <path-to-file>");
      System.exit(0);
    }

    try {

      password = args[0];
      // A non-numeric index throws NumberFormatException here, before the token is touched.
      keyIndex = Integer.parseInt(args[1]);
      provider = new PKCS11Provider();
      provider.login(password);
      getKey(keyIndex);

      String src = args[2];

      System.out.println(src);

      // src must be a full URL with a scheme; a plain file path makes the URL constructor throw
      // MalformedURLException, which the catch below prints.
      System.out.println(new URL(src).openConnection().getContentType());

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
