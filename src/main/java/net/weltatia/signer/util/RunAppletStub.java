/*
 * Serves as both the stub and the context of a single applet, so getAppletContext returns the
 * object itself. The applet is known under one name, its code base and document base are built
 * from the same string, and a resize request resizes the host frame. Streams set through the
 * context are kept in a map for as long as the stub lives.
 */
package net.weltatia.signer.util;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Hosts an applet in a frame of its own: the page's parameters are the system properties, and a
 * document to show is printed on standard output, since there is no page.
 */
public class RunAppletStub implements AppletStub, AppletContext {

  protected Frame frame;
  protected Applet applet;
  protected String name;
  protected String base;
  protected HashMap<String, InputStream> streams = new HashMap<String, InputStream>();

  public RunAppletStub(Frame frame, Applet applet, String name, String base) {
    this.frame = frame;
    this.applet = applet;
    this.name = name;
    this.base = base;
  }

  public boolean isActive() {
    return true;
  }

  /**
   * A new URL is built on each call; a malformed base gives null instead of an exception.
   */
  public URL getDocumentBase() {
    try {
      return new URL(base);
    } catch (MalformedURLException ex) {
      return null;
    }
  }

  public URL getCodeBase() {
    return getDocumentBase();
  }

  /**
   * Any system property can be read as a parameter; one that is not set gives null.
   */
  public String getParameter(String name) {
    return System.getProperty(name);
  }

  public AppletContext getAppletContext() {
    return this;
  }

  public void appletResize(int width, int height) {
    frame.setSize(width, height);
  }

  public AudioClip getAudioClip(URL url) {
    return Applet.newAudioClip(url);
  }

  public Image getImage(URL url) {
    return Toolkit.getDefaultToolkit().getImage(url);
  }

  /**
   * Only the name given to the constructor finds the applet; any other name, null included, gives
   * null.
   */
  public Applet getApplet(String name) {
    return this.name.equals(name) ? applet : null;
  }

  public Enumeration<Applet> getApplets() {
    return Collections.enumeration(Collections.singletonList(applet));
  }

  public void showDocument(URL url) {
    System.out.println(url);
  }

  /**
   * The target is ignored, and the URL is printed like any other.
   */
  public void showDocument(URL url, String target) {
    showDocument(url);
  }

  public void showStatus(String status) {
    System.out.println(status);
  }

  public void setStream(String key, InputStream stream) {
    streams.put(key, stream);
  }

  public InputStream getStream(String key) {
    return streams.get(key);
  }

  public Iterator<String> getStreamKeys() {
    return streams.keySet().iterator();
  }
}
