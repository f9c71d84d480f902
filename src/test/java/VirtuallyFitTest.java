/*
 * Drives one VirtuallyFit applet through the AppletHost in stubs, calling its old-style AWT
 * handlers directly and checking its public fields and the pixels it paints. Each test starts from
 * open(), which loads the page, ends the host's repaint thread and clears the nag countdown. After
 * that, only painted() paints, on the event thread. Toolbar buttons are pressed with click(), list
 * items are picked with choose(), and close() disposes the frame after every test. The object
 * slots line up with the list plus one: slot 1 is the hat and slot 2 the shirt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of VirtuallyFit, each through web/VirtuallyFit.html opened by the stand-in applet host:
 * backdrop 160x240 at 120 40, hat 60x40 at 170 30, shirt 80x70 at 160 125, toolbar at 10 40.
 */
public class VirtuallyFitTest {

  /**
   * Expected RGB colours with alpha stripped, compared against rgb() results.
   */
  static final int HAT = 0x804020, BACKDROP = 0xE8E0D0, SHIRT = 0x3060C0;
  static final String COPYRIGHT = "VirtuallyFit (C) appvendor.example 2006";

  /**
   * Set again by open(), so a test can reopen a different page after close().
   */
  AppletHost host;
  VirtuallyFit fit;
  Thread runner;

  @Before
  public void open() throws Exception {
    open("web/VirtuallyFit.html");
  }

  void open(String page) throws Exception {
    host = new AppletHost(page);
    fit = (VirtuallyFit) host.instance;
    // end the host's repaint thread, so that only the tests paint
    runner = fit.runner;
    fit.stop();
    runner.join(5000);
    // Zero keeps the nag screen off, so paints show the scene and clicks reach the toolbar.
    fit.nagCountdown = 0;
  }

  @After
  public void close() {
    fit.stop();
    host.frame.dispose();
  }

  // paints on the event thread and returns a copy of what was painted
  BufferedImage painted() throws Exception {
    // The size covers every point the tests sample, up to (398, 318).
    final BufferedImage copy = new BufferedImage(400, 320, BufferedImage.TYPE_INT_RGB);
    EventQueue.invokeAndWait(new Runnable() {
      public void run() {
        fit.paint(fit.getGraphics());
        // The copy is taken in the same event-thread step as the paint, so no other paint can
        // change offscreenImage in between.
        copy.getGraphics().drawImage(fit.offscreenImage, 0, 0, null);
      }
    });
    return copy;
  }

  static int rgb(BufferedImage image, int x, int y) {
    // The mask drops alpha, so results compare with the plain 0xRRGGBB constants.
    return image.getRGB(x, y) & 0xFFFFFF;
  }

  static boolean contains(BufferedImage image, int rgb, Rectangle area) {
    // Scans row by row and stops at the first match; an empty area gives false.
    for (int y = area.y; y < area.y + area.height; y++) {
      for (int x = area.x; x < area.x + area.width; x++) {
        if (rgb(image, x, y) == rgb) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Button b is the 17-pixel square at x 10 and y 40+17b, so (18, 48+17b) is its middle; for b = 5
   * that is (18, 133) inside (10, 125, 17, 17). The move comes first and sets hoveredButton, as a
   * real pointer would.
   */
  void click(int button) {
    fit.mouseMove(null, 18, 48 + 17 * button);
    fit.mouseDown(null, 18, 48 + 17 * button);
  }

  void choose(int index) {
    fit.imageChoice.select(index);
    // The event's target is the list, and action() reads the new selection from it.
    fit.action(new Event(fit.imageChoice, Event.ACTION_EVENT, null), null);
  }

  @Test
  public void showsTheScene() throws Exception {
    BufferedImage image = painted();
    assertEquals(0x000000, rgb(image, 0, 0));
    assertEquals(0xFFFFFF, rgb(image, 60, 200));
    assertEquals(BACKDROP, rgb(image, 125, 45));
    assertEquals(HAT, rgb(image, 200, 40));
    assertTrue(contains(image, 0x000000, new Rectangle(150, 285, 100, 15)));
    assertEquals(2, fit.imageChoice.getItemCount());
    assertEquals("Shirt", fit.imageChoice.getItem(1));
    assertEquals(new Rectangle(10, 125, 17, 17), fit.buttons[5]);
    int ground = rgb(image, 11, 41);
    // Full blue that is not white is the toolbar's fill under button 0's corner.
    assertTrue((ground & 0xFF) == 0xFF && ground != 0xFFFFFF);
    assertTrue(rgb(image, 18, 48) < 0x808080);
  }

  @Test
  public void choosesAnObjectWithItsOwnState() throws Exception {
    click(0);
    choose(1);
    // Item 1 gives slot 2, and the width is the shirt's own 80, not the hat's scaled 66.
    assertEquals(2, fit.selectedImage);
    assertEquals(80, fit.scaledWidth);
    BufferedImage image = painted();
    assertEquals(SHIRT, rgb(image, 165, 130));
    // Nothing is drawn above the backdrop here, so only the chosen object is painted.
    assertEquals(0xFFFFFF, rgb(image, 200, 35));
    choose(0);
    // The hat still has the 1.1 scale it got before the switch: 60 × 1.1 = 66.
    assertEquals(66, fit.scaledWidth);
  }

  @Test
  public void dragMovesTheObject() throws Exception {
    fit.mouseMove(null, 200, 40);
    fit.mouseDrag(null, 205, 45);
    fit.mouseDrag(null, 210, 55);
    // The drags add up to 10 right and 15 down from the pointer at (200, 40), so the hat moves
    // from (170, 30) to (180, 45).
    assertEquals(180, fit.imageX[1]);
    assertEquals(45, fit.imageY[1]);
    assertEquals(HAT, rgb(painted(), 210, 55));
  }

  @Test
  public void scaleStepsAndClamps() {
    click(0);
    assertEquals(1.1f, fit.imageScales[1], 0.001f);
    assertEquals(66, fit.scaledWidth);
    // 40 × 1.1 = 44, from the hat's unscaled 60x40.
    assertEquals(44, fit.scaledHeight);
    fit.imageScales[1] = 9.95f;
    click(0);
    // 9.95 + 0.1 = 10.05, which is clamped to 10.
    assertEquals(10.0f, fit.imageScales[1], 0);
    fit.imageScales[1] = 0.15f;
    click(1);
    assertEquals(0.1f, fit.imageScales[1], 0);
    // 0.15 − 0.1 = 0.05, which is clamped to 0.1, giving 60 × 0.1 = 6.
    assertEquals(6, fit.scaledWidth);
  }

  @Test
  public void brightnessStepsAndClamps() throws Exception {
    click(2);
    assertEquals(1.1f, fit.imageBrightness[1], 0.001f);
    // Each channel of HAT times 1.1, truncated: 0x80 = 128 → 140 = 0x8C, 64 → 70 = 0x46, 32 → 35 =
    // 0x23.
    assertEquals(0x8C4623, rgb(painted(), 200, 40));
    fit.imageBrightness[1] = 9.95f;
    click(2);
    assertEquals(10.0f, fit.imageBrightness[1], 0);
    // 10 × any channel overflows and caps at 0xFF.
    assertEquals(0xFFFFFF, rgb(painted(), 200, 40));
    fit.imageBrightness[1] = 0.15f;
    click(3);
    assertEquals(0.1f, fit.imageBrightness[1], 0);
  }

  @Test
  public void rotationWrapsAndGetsATransparentSquareBox() throws Exception {
    click(4);
    assertEquals(5, fit.imageAngles[1]);
    assertEquals(90, fit.scaledWidth);
    assertEquals(90, fit.scaledHeight);
    // The corner pixel of the rotated box is fully transparent, so (240, 45), beside the hat,
    // still shows the backdrop.
    assertEquals(0, fit.outputPixels[0]);
    assertEquals(BACKDROP, rgb(painted(), 240, 45));
    click(5);
    click(5);
    // Two steps back from 5 pass through 0 and wrap to 355.
    assertEquals(355, fit.imageAngles[1]);
    click(4);
    // 355 + 5 wraps to 0, not 360.
    assertEquals(0, fit.imageAngles[1]);
  }

  @Test
  public void aRotatedObjectChosenAgainKeepsItsSquareBox() {
    fit.imageAngles[1] = 40;
    click(4);
    choose(1);
    assertEquals(80, fit.scaledWidth);
    assertEquals(70, fit.scaledHeight);
    choose(0);
    // 40 + 5 from click(4), and the box is rebuilt for the angle when the hat is chosen again.
    assertEquals(45, fit.imageAngles[1]);
    assertEquals(90, fit.scaledWidth);
    assertEquals(90, fit.scaledHeight);
  }

  @Test
  public void hoverOutlinesTheButtonAndShowsTheNotice() throws Exception {
    Rectangle corner = new Rectangle(150, 300, 249, 19);
    fit.mouseEnter(null, 30, 70);
    assertEquals(COPYRIGHT, host.status.getText());
    fit.mouseMove(null, 18, 65);
    assertEquals(1, fit.hoveredButton);
    assertEquals("(18, 65)", host.status.getText());
    BufferedImage image = painted();
    assertEquals(0xFF0000, rgb(image, 10, 57));
    // The cyan notice appears in the lower right corner only while the pointer is over a button.
    assertTrue(contains(image, 0x00FFFF, corner));
    fit.mouseExit(null, 30, 70);
    assertEquals(-1, fit.hoveredButton);
    assertEquals(COPYRIGHT, host.status.getText());
    image = painted();
    assertFalse(contains(image, 0x00FFFF, corner));
    // (10, 57) is the top left corner of button 1, outlined red only while it is hovered.
    assertTrue(rgb(image, 10, 57) != 0xFF0000);
  }

  @Test
  public void staysUnregisteredWithoutAValidCode() throws Exception {
    assertFalse(fit.registered);
    // Disposes the frame opened by @Before before a second page is opened.
    close();
    // Made in web beside the real page, so the code base and relative files stay the same.
    File page = File.createTempFile("regcode", ".html", new File("web"));
    try {
      String html = new String(Files.readAllBytes(new File("web/VirtuallyFit.html").toPath()),
                               "UTF-8");
      Files.write(page.toPath(),
                  html.replace("name=\"regcode\" value=\"\"", "name=\"regcode\" value=\"ABC123\"")
                      .getBytes("UTF-8"));
      open(page.getPath());
      assertFalse(fit.registered);
    }
    finally {
      page.delete();
    }
  }

  @Test
  public void nagScreenPaintsAndAClickOpensTheRegisterPage() throws Exception {
    // Any countdown above zero paints the nag screen over the scene, blue at (5, 5).
    fit.nagCountdown = 15;
    assertEquals(0x0000FF, rgb(painted(), 5, 5));
    // AppletHost.showDocument prints to System.out, so output is captured to check the URL.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      click(0);
    }
    finally {
      System.setOut(out);
    }
    assertEquals("showDocument: http://www.appvendor.example/cgi-bin/unregistered.cgi?p=VirtuallyFit"
                 + " _blank", printed.toString().trim());
    assertTrue(fit.nagClicked);
    // The click went to the nag screen, so button 0 did not scale the hat.
    assertEquals(1.0f, fit.imageScales[1], 0);
  }

  @Test
  public void startRunsTheThreadAndStopEndsIt() throws Exception {
    assertFalse(runner.isAlive());
    assertNull(fit.runner);
    fit.start();
    Thread started = fit.runner;
    assertTrue(started.isAlive());
    final Throwable[] thrown = {null};
    started.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      public void uncaughtException(Thread thread, Throwable e) {
        thrown[0] = e;
      }
    });
    // Spins until run() sleeps, so stop() lands between repaints.
    while (started.getState() != Thread.State.TIMED_WAITING) {
      Thread.sleep(1);
    }
    fit.stop();
    started.join(5000);
    assertFalse(started.isAlive());
    // run() ends by its own loop test, not killed where it stands (in a paint it held the AWT lock)
    assertNull(thrown[0]);
  }
}
