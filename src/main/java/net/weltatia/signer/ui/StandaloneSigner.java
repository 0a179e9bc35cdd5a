/*
 * Runs the signing applet inside a plain AWT frame, driving the applet lifecycle by hand: stub,
 * init, show, start, and stop and destroy on close. System properties for the file panels and a
 * pkcs11 provider type are set before init runs.
 */
package net.weltatia.signer.ui;

import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import net.weltatia.signer.util.RunAppletStub;

public class StandaloneSigner {

  public static void main(String args[]) {
    final SigningApplet applet = new SigningApplet();

    Frame frame = new Frame("Standalone signer");
    // Closing the window stops and then destroys the applet before the JVM exits.
    frame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent we) {
        applet.stop();
        applet.destroy();
        System.exit(0);
      }
    });
    System.setProperty("showFilesPanel", "true");
    System.setProperty("showAddRemoveFiles", "true");
    System.setProperty("providerType", "pkcs11");
    AppletStub stub = new RunAppletStub(frame, applet, "standalone-applet", "http://localhost/");
    // setStub comes before init, so any stub lookups made during init already find it.
    applet.setStub(stub);
    
    applet.init();
    frame.add(applet, BorderLayout.CENTER);

    frame.pack();
    frame.setVisible(true);
    frame.validate();
    applet.start();

  }
}
