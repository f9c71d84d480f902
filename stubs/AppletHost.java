/*
 * Stand-in for the browser's applet host, not a real one: no applet host runs on this machine's
 * Java 17. It opens an HTML page, reads its first <applet> tag and the <param> tags, creates the
 * applet, and is its AppletStub and AppletContext. showDocument prints the URL (and target) and
 * opens and fetches nothing.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("removal")
public class AppletHost implements AppletStub, AppletContext {

  static final Pattern TAG = Pattern.compile("<(applet|param)\\b([^>]*)>",
                                             Pattern.CASE_INSENSITIVE);
  static final Pattern ATTRIBUTE = Pattern.compile(
      "(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

  URL page;
  Map<String, String> applet = null, params = new HashMap<String, String>();
  Applet instance;
  Frame frame = new Frame();
  Label status = new Label();

  public static void main(String[] args) throws Exception {
    new AppletHost(args[0]);
  }

  public AppletHost(String path) throws Exception {
    File file = new File(path).getAbsoluteFile();
    page = file.toURI().toURL();
    String html = new String(Files.readAllBytes(file.toPath()), "UTF-8");

    Matcher tag = TAG.matcher(html);
    while (tag.find()) {
      Map<String, String> attributes = attributes(tag.group(2));
      if (tag.group(1).equalsIgnoreCase("applet")) {
        if (applet != null) {
          break;
        }
        applet = attributes;
      }
      else if (applet != null && attributes.containsKey("name")) {
        params.put(attributes.get("name").toLowerCase(), attributes.get("value"));
      }
    }

    String code = applet.get("code").replaceFirst("\\.class$", "");
    int width = Integer.parseInt(applet.get("width"));
    int height = Integer.parseInt(applet.get("height"));

    instance = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
    instance.setStub(this);

    // Hidden while init() runs, so that nothing paints an applet that isn't set up yet.
    instance.setVisible(false);
    frame.setTitle("Applet: " + code);
    frame.add(instance, BorderLayout.CENTER);
    frame.add(status, BorderLayout.SOUTH);
    frame.addNotify();
    instance.setSize(width, height);
    instance.init();
    instance.setVisible(true);
    frame.pack();
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        instance.stop();
        instance.destroy();
        System.exit(0);
      }
    });
    frame.setVisible(true);
    instance.start();
  }

  static Map<String, String> attributes(String in) {
    Map<String, String> ret = new HashMap<String, String>();
    Matcher m = ATTRIBUTE.matcher(in);
    while (m.find()) {
      String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
      ret.put(m.group(1).toLowerCase(), value);
    }
    return ret;
  }

  // AppletStub
  public boolean isActive() {
    // Always true in this stub, even before start() and after stop(), unlike a browser applet
    // host, where an applet is active only from just before start() until just before stop().
    return true;
  }

  public URL getDocumentBase() {
    return page;
  }

  public URL getCodeBase() {
    try {
      return new URL(page, ".");
    }
    catch (Exception e) {
      return page;
    }
  }

  public String getParameter(String name) {
    return params.get(name.toLowerCase());
  }

  public AppletContext getAppletContext() {
    return this;
  }

  public void appletResize(int width, int height) {
    instance.setSize(width, height);
  }

  // AppletContext
  public AudioClip getAudioClip(URL url) {
    // Gives null in this stub, as getApplet and getApplets do, where a real applet context loads
    // the clip or finds the page's applets, the caller among them.
    return null;
  }

  public Image getImage(URL url) {
    return Toolkit.getDefaultToolkit().getImage(url);
  }

  public Applet getApplet(String name) {
    return null;
  }

  public Enumeration<Applet> getApplets() {
    return null;
  }

  public void showDocument(URL url) {
    System.out.println("showDocument: " + url);
  }

  public void showDocument(URL url, String target) {
    System.out.println("showDocument: " + url + " " + target);
  }

  public void showStatus(String status) {
    this.status.setText(status);
  }

  /**
   * Keeps nothing in this stub, so getStream and getStreamKeys give null even after a stream is
   * set.
   */
  public void setStream(String key, InputStream stream) {}

  public InputStream getStream(String key) {
    return null;
  }

  public Iterator<String> getStreamKeys() {
    return null;
  }
}
