/*
 * Overlays a chosen object image on a fixed base image and lets the user scale, brighten, rotate
 * and drag that object. init reads colors, toolbar placement and per-image records from applet
 * parameters into parallel arrays indexed by image number, with slot 0 holding the base image. It
 * then loads the first object and builds its transformed copy. The Choice, the six toolbar buttons
 * and mouse drags change the arrays for selectedImage and call rebuildScaled, which resamples
 * sourcePixels into transformedImage. A background thread repaints through an offscreen buffer
 * about every sleepInterval milliseconds; when registration fails it switches paint to a countdown
 * screen for part of each ten-minute cycle.
 */
import java.applet.Applet;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

public class VirtuallyFit extends Applet implements Runnable {

  /**
   * The repaint thread. run keeps looping only while the current thread is this object, so stop
   * ends the loop by setting it to null.
   */
  Thread runner = null;
  int sleepInterval = 100;
  /**
   * baseImage is slot 0 and is drawn behind everything; currentImage is the loaded object;
   * transformedImage is the output of rebuildScaled.
   */
  Image baseImage, currentImage, transformedImage;
  int panelWidth, panelHeight;
  Image offscreenImage;
  Graphics offscreenGraphics;
  MediaTracker mediaTracker;
  int lastMouseX = 0, lastMouseY = 0;
  /**
   * Parallel arrays with imageCount+1 entries: index 0 is the base image and indexes 1..imageCount
   * are objects, matching Choice index plus one.
   */
  String[] imageFiles, imageTitles;
  int[] imageX, imageY;
  float[] imageScales, imageBrightness;
  int[] imageAngles;
  /**
   * imageWidth and imageHeight are the pixel size of currentImage; scaledWidth and scaledHeight
   * give the size of the output box.
   */
  int imageWidth, imageHeight, scaledWidth, scaledHeight;
  /**
   * sourcePixels is filled by loadImage as ARGB rows imageWidth long; outputPixels is filled by
   * rebuildScaled as rows scaledWidth long.
   */
  int[] sourcePixels, outputPixels;

  Choice imageChoice = new Choice();
  int imageCount = 0;
  /**
   * Starts at 1 because slot 0 is the base image, which cannot be selected.
   */
  int selectedImage = 1;

  Color background = Color.white, foreground = Color.black;
  boolean hovering = false;
  /**
   * Set by run; while it is above zero, paint draws the countdown screen and mouseDown opens the
   * registration page.
   */
  int nagCountdown = 0;
  /**
   * When true, rebuildScaled uses a square box large enough for any angle.
   */
  boolean rotated = false;

  boolean registered = false;
  boolean nagClicked = false;

  // toolbar buttons
  Rectangle[] buttons = new Rectangle[6];
  Image[] buttonImages = new Image[6];
  Image toolImage = null;
  int buttonCount = 6;
  int buttonSize = 17;
  /**
   * Index of the button under the mouse as found by mouseMove, or -1; mouseDown acts on this
   * value, not on the click position.
   */
  int hoveredButton = -1;
  int toolX = 0, toolY = 0;
  /**
   * 0 lays the toolbar out vertically; any other value lays it out horizontally.
   */
  int toolStyle = 0;

  public final void init() {

    super.init();

    // Get Applet parameters
    panelWidth = size().width;
    panelHeight = size().height;

    // Runs before any other parameter is read; it needs only regcode and the document host.
    checkRegistration();

    int numbers[];

    // bg and fg need at least three space-separated ints; Color rejects components outside 0-255
    // with IllegalArgumentException.
    numbers = parseIntList(getParameter("bg"));
    background = new Color(numbers[0], numbers[1], numbers[2]);

    numbers = parseIntList(getParameter("fg"));
    foreground = new Color(numbers[0], numbers[1], numbers[2]);

    numbers = parseIntList(getParameter("tool"));
    toolX = numbers[0];
    toolY = numbers[1];
    // style and nimg must parse as ints, otherwise NumberFormatException ends init.
    toolStyle = new Integer(getParameter("style")).intValue();

    mediaTracker = new MediaTracker(this);

    // load the images
    imageCount = new Integer(getParameter("nimg")).intValue();
    imageFiles = new String[imageCount + 1];
    imageTitles = new String[imageCount + 1];
    imageX = new int[imageCount + 1];
    imageY = new int[imageCount + 1];
    imageScales = new float[imageCount + 1];
    imageBrightness = new float[imageCount + 1];
    imageAngles = new int[imageCount + 1];

    String fields[];

    // Reads image0 through imageN, each as file|title|"x y"|scale percent|brightness percent; only
    // the first number of the last two fields is used, so "150" gives a factor of 1.5.
    for (int i = 0; i < imageCount + 1; i++) {
      fields = splitPipe(getParameter("image" + i));
      imageFiles[i] = fields[0].trim();
      imageTitles[i] = fields[1].trim();

      numbers = parseIntList(fields[2]);
      imageX[i] = numbers[0];
      imageY[i] = numbers[1];

      numbers = parseIntList(fields[3]);
      imageScales[i] = numbers[0] / 100.0f;

      numbers = parseIntList(fields[4]);
      imageBrightness[i] = numbers[0] / 100.0f;

      // The base image gets no Choice entry, so Choice item k maps to image k+1.
      if (i > 0) {
        imageChoice.addItem(imageTitles[i]);
      }
    }

    // load base image (number 0)
    baseImage = getImage(getDocumentBase(), imageFiles[0]);
    mediaTracker.addImage(baseImage, 0);
    // Tracker IDs are 0 for the base image, the image number for objects and 900+i for buttons.
    waitForImage(0);

    // load first real object
    loadImage(1);

    // Must follow loadImage, because rebuildScaled reads sourcePixels and the source size that
    // loadImage sets.
    rebuildScaled();

    resize(panelWidth, panelHeight);

    // The buffer matches the panel size; paint also recreates it if it is missing.
    offscreenImage = createImage(panelWidth, panelHeight);
    offscreenGraphics = offscreenImage.getGraphics();

    requestFocus();


    add(imageChoice);

    // Make the little toolbar (half-transparent light blue)
    int color = 0x80C8C8FF;

    int w, h, toolPixels[];

    w = h = 0;

    // With buttonSize 17 and six buttons, the strip is 17x102 when vertical and 102x17 when
    // horizontal.
    if (toolStyle == 0) { // vertical
      w = buttonSize;
      h = buttonSize * buttonCount;
    }
    else { // horizontal
      w = buttonSize * buttonCount;
      h = buttonSize;
    }

    toolPixels = new int[w * h];

    // Make the source image
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        // Every pixel gets the same ARGB value, whose alpha of 0x80 makes the strip about half
        // opaque.
        toolPixels[y * w + x] = color;
      }
    }

    // Make the toolbar image
    toolImage = createImage(
        new MemoryImageSource(w, h, toolPixels, 0, w));

    int doneWidth = -1, doneHeight = -1;

    // wait until the toolbar image knows its size
    while (doneWidth < 0 || doneHeight < 0) {
      // getWidth and getHeight return -1 until the size is known, so this busy-polls until both
      // are set.
      doneWidth = toolImage.getWidth(this);
      doneHeight = toolImage.getHeight(this);
    }

    // set up the buttons
    for (int i = 0; i < buttonCount; i++) {
      // Button images are loaded by index relative to the document base, and each is waited for
      // before its rectangle is placed.
      buttonImages[i] = getImage(getDocumentBase(),
                                 "VirtuallyFitBut" + i + ".gif");
      mediaTracker.addImage(buttonImages[i], 900 + i);
      waitForImage(900 + i);

      if (toolStyle == 0) {
        // Buttons sit edge to edge from toolX, toolY; for example, with toolY 10 the vertical
        // button 2 starts at y = 10 + 34 = 44.
        buttons[i] = new Rectangle(toolX, toolY + (buttonSize * i), buttonSize, buttonSize);
      }
      else {
        buttons[i] = new Rectangle(toolX + (buttonSize * i), toolY, buttonSize, buttonSize);
      }
    }

    repaint();

  }

  // Takes string containing a list of ints
  // separated by spaces
  // Returns the int[] equivilant
  final int[] parseIntList(String in) {
    // Consecutive spaces yield no empty tokens; a non-numeric token throws NumberFormatException,
    // and a null string (a missing parameter) throws NullPointerException here.
    StringTokenizer st = new StringTokenizer(in, " ");
    int ret[] = new int[st.countTokens()];

    for (int i = 0; i < ret.length; i++) {
      ret[i] = Integer.parseInt(st.nextToken());
    }

    return ret;
  }


  // shift in on in based on in key with chars of
  // 0-9 and A-Z wrapping, replacing in and changing keyletter each
  // cycle
  private String shiftByKey(String in, String key) {
    // Maps each character over the 36-symbol alphabet 0-9A-Z by subtracting the value of the
    // current key character. For example, key '3' gives amount 3, and input 'C' (value 12) becomes
    // '9'. The key position moves on only after a match and wraps around the key.
    int k = 0, amount = 0, kindex = 0;
    String out = "";
    int keylen = key.length();
    in = in.toUpperCase();
    key = key.toUpperCase();

    int space = 10 + 26;

    for (int i = 0; i < in.length(); i++) {
      char t = 0x41;

      // A key character outside the alphabet keeps the previous amount, which is 0 at first.
      if (key.charAt(k) >= '0' && key.charAt(k) <= '9') {
        amount = key.charAt(k) - '0';
      }
      else if (key.charAt(k) >= 'A' && key.charAt(k) <= 'Z') {
        amount = (key.charAt(k) - 'A') + 10;
      }

      // alphabet 0-9 A-Z, get shift position set
      char chin = in.charAt(i);

      // Counting j up from 0 finds the smallest j with (j+amount) mod 36 equal to the input's
      // value, which is (value-amount) mod 36.
      for (int j = 0; ; j++) {
        if ( (j + amount) % space < 10) {
          t = (char) ( (j + amount) % space + '0');
        }
        else {
          t = (char) (( (j + amount) % space) - 10 + 'A');
        }
        if (chin == t) {

          if (j < 10) {
            out = out + j + "";
          }
          else {
            out = out + (char) (j - 10 + 'A');
          }

          k = (k + 1) % keylen;

          break;
        }
      }
    }

    return out;

  }

  // produces a check byte
  private int checksum(String in, int length) {
    // Walks the string from its end, adding 0-9 for digits and 10-35 for uppercase letters, and
    // counts only those characters. For example, "AB.9" with length 2 gives 9 + 11 = 20 because
    // '.' is skipped. Lowercase letters are ignored, so callers uppercase the string first.
    int c = 0, sum = 0;

    for (int i = in.length() - 1; i >= 0; i--) {

      if (in.charAt(i) >= 'A' && in.charAt(i) <= 'Z') {
        sum += (in.charAt(i) - 'A') + 10;
        c++;
      }
      else if (in.charAt(i) >= '0' && in.charAt(i) <= '9') {
        sum += in.charAt(i) - '0';
        c++;
      }

      // With length 0 the loop still processes the last character before this test stops it.
      if (c >= length) {
        break;
      }
    }
    return sum;
  }

  // set boolean "registered" if we can validate the code
  private void checkRegistration() {
    String code = "";
    // A missing regcode parameter makes trim throw NullPointerException.
    String tempcode = getParameter("regcode").trim();
    // Uppercased so that checksum counts the host's letters.
    String docheck = getDocumentBase().getHost().
        toUpperCase();
    // allow testing delivered code
    if (code.length() > 5) {
      if (code.compareTo(tempcode) == 0) {
        registered = true;
      }
    }

    // if the host's checksum matches, ok
    else if (checksum(docheck, 12) == 230) {
      registered = true;
    }

    else if (tempcode.length() == 20) {

      // shifted keys code
      tempcode = shiftByKey(tempcode, "VirtuallyFit");

      // After unshifting, the 20 characters are cut into decimal fields at offsets 0-2, 2-5, 5-7,
      // 7-10, 10-16 and 16-20; a non-digit in any field throws NumberFormatException out of init.
      int host = 0;
      // the first field gives how many host characters enter the checksum
      int pid = new Integer(tempcode.substring(0, 2)).intValue(),
          prod = new Integer(tempcode.substring(2, 5)).intValue(),
          mspid = new Integer(tempcode.substring(5, 7)).intValue(),
          id = new Integer(tempcode.substring(7, 10)).intValue(),
          serial = new Integer(tempcode.substring(10, 16)).intValue(),
          cs = new Integer(tempcode.substring(16, 20)).intValue();

      // For an empty host, host stays 0 and cs is set to 4444, which equals (113*0+4444) mod
      // 10000, so only the id field decides.
      if (docheck.length() > 0) {
        host = checksum(docheck, pid);
      }
      else {
        cs = 4444;
      }

      // For example, a host checksum of 50 gives 113*50+4444 = 10094, so the last four digits must
      // read 0094.
      if (113 == id) {

        // checksum = (id * host + 4444) mod 10000
        if (cs == (id * host + 4444) % 10000) {

          registered = true;
        }
      }
    }

    // Prints the uppercased host and the unshifted code to the console.
    System.out.println("proginfo: " + docheck + " " + tempcode);
  }

  /**
   * Loads object which under tracker ID which, then grabs all of its pixels into a freshly
   * allocated sourcePixels in default ARGB row order; an interrupted grab is ignored and leaves
   * the array partly filled.
   */
  final void loadImage(int which) {

    currentImage = getImage(getDocumentBase(), imageFiles[which]);
    mediaTracker.addImage(currentImage, which);
    waitForImage(which);

    imageWidth = currentImage.getWidth(this);
    imageHeight = currentImage.getHeight(this);

    sourcePixels = null;
    sourcePixels = new int[imageWidth * imageHeight];

    PixelGrabber pg = new PixelGrabber(currentImage, 0, 0,
                                       imageWidth, imageHeight,
                                       sourcePixels, 0, imageWidth);
    try {
      pg.grabPixels();
    }
    catch (InterruptedException e) {
    }


    return;
  }

  // Takes string containing a list of strings
  // separated by '|'
  // Returns the String[] equivilant
  final String[] splitPipe(String in) {
    // Empty fields between pipes vanish, so "a||b" gives two tokens and shifts every later field;
    // init needs at least five fields.
    StringTokenizer st = new StringTokenizer(in, "|");
    String ret[] = new String[st.countTokens()];

    for (int i = 0; i < ret.length; i++) {
      ret[i] = st.nextToken();
    }

    return ret;
  }

  // PROCESS UI
  public final boolean action(Event event, Object what) {

    // Every action returns true, including events from other components.
    if (event.target == imageChoice) {
      selectedImage = imageChoice.getSelectedIndex() + 1; // remember +1 offset
      loadImage(selectedImage);
      // The box follows the chosen object's stored angle: square when turned, tight when not.
      rotated = imageAngles[selectedImage] != 0;
      // Uses the new object's own scale, brightness and angle, since all three are indexed by
      // selectedImage.
      rebuildScaled();
      repaint();
    }

    return true;
  }

  // Builds the scaled, rotated and brightened copy of the selected image
  public final void rebuildScaled() {

    // When turned, the box is a square of 1.5 times scale times the longer side, which leaves room
    // for the diagonal; for example, 200x100 at scale 1.0 gives 300x300. When not turned, 200x100
    // at scale 0.5 gives 100x50.
    if (rotated) {
      int max = imageWidth > imageHeight ? imageWidth : imageHeight;
      scaledWidth = (int) (imageScales[selectedImage] * max * 1.5f);
      scaledHeight = (int) (imageScales[selectedImage] * max * 1.5f);
    }
    else {
      scaledWidth = (int) (imageScales[selectedImage] * imageWidth);
      scaledHeight = (int) (imageScales[selectedImage] * imageHeight);
    }

    int hiw = imageWidth / 2,
        hih = imageHeight / 2,
        hsw = scaledWidth / 2,
        hsh = scaledHeight / 2;

    outputPixels = null;
    outputPixels = new int[scaledWidth * scaledHeight];

    int sx = 0, sy = 0, a, r, g, b;

    // Inverse mapping: each output pixel's offset from the output center is rotated by the angle
    // and divided by the scale to find the source pixel relative to the source center, truncating
    // to the nearest lower index, so the output has no holes.
    float rads = (3.14159f * imageAngles[selectedImage]) / 180.0f,
        xrot, yrot, sinTheta = (float) Math.sin(rads),
        cosTheta = (float) Math.cos(rads);

    for (int y = 0; y < scaledHeight; y++) {
      for (int x = 0; x < scaledWidth; x++) {

        xrot = ( (x - hsw) * cosTheta + (y - hsh) * sinTheta);
        yrot = ( (y - hsh) * cosTheta - (x - hsw) * sinTheta);
        sx = (int) (xrot / imageScales[selectedImage] + hiw);
        sy = (int) (yrot / imageScales[selectedImage] + hih);

        // Points that land outside the source become fully transparent black.
        if (sx >= 0 && sx < imageWidth && sy >= 0 && sy < imageHeight) {
          // The shift sign-extends when alpha is 128 or more, but the mask at assembly keeps only
          // the low 8 bits, so the value survives.
          a = (sourcePixels[sy * imageWidth + sx] & 0xFF000000) >> 24;
          // Each channel is multiplied by brightness and clamped at 255; for example, red 200 at
          // 1.5 gives 300, which becomes 255. Brightness never drops below 0.1, so no channel goes
          // negative.
          r = (int) ( ((sourcePixels[sy * imageWidth + sx] & 0x00FF0000) >> 16) *
                     imageBrightness[selectedImage]);
          if (r > 255) {
            r = 255;
          }
          g = (int) ( ((sourcePixels[sy * imageWidth + sx] & 0x0000FF00) >> 8) *
                     imageBrightness[selectedImage]);
          if (g > 255) {
            g = 255;
          }
          b = (int) ( (sourcePixels[sy * imageWidth + sx] & 0x000000FF) *
                     imageBrightness[selectedImage]);
          if (b > 255) {
            b = 255;
          }
        }
        else {
          a = r = g = b = 0;
        }
        outputPixels[y * scaledWidth + x] = b & 0xFF;
        outputPixels[y * scaledWidth + x] |= (g & 0xFF) << 8;
        outputPixels[y * scaledWidth + x] |= (r & 0xFF) << 16;
        outputPixels[y * scaledWidth + x] |= (a & 0xFF) << 24;
      }
    }

    // A new image is made on each call, and paint draws it with its top-left corner at the
    // object's stored position, so scaling grows it right and down.
    transformedImage = createImage(
        new MemoryImageSource(scaledWidth, scaledHeight, outputPixels, 0,
                              scaledWidth));

    return;
  }

  /**
   * Creates a thread only when none is running; because stop sets runner to null, a later start
   * makes a fresh one.
   */
  public final void start() {
    if (runner == null) {
      runner = new Thread(this);

      runner.start();
    }
  }

  public final void stop() {
    if (runner != null && runner.isAlive()) {
      runner.interrupt();
    }

    runner = null;
  }

  public final void destroy() {}

  /**
   * Paints straight through getGraphics on each pass instead of calling repaint, and calls the
   * garbage collector about every thousand passes.
   */
  public final void run() {

    int tickCount = 0;
    Date d;
    System.gc();
    Graphics g = this.getGraphics();

    while (Thread.currentThread() == runner) {

      if ( (tickCount++) > 1000) {
        tickCount = 0;
        System.gc();
      }
      paint(g);

      try {
        Thread.sleep(sleepInterval);
      }
      catch (InterruptedException e) {}

      if (!registered) {
        d = new Date();
        // nag during the first 20 seconds of every tenth minute
        if ( (d.getMinutes() % 10) == 0 && d.getSeconds() <= 20) {
          // The countdown runs from 20 down to 0 over seconds 0-20; for example, second 18 gives
          // 2, which is below 3 and opens the page in the applet's window unless the user has
          // already clicked.
          nagCountdown = 20 - d.getSeconds();

          // nagClicked is set by mouseDown and never cleared.
          if (nagCountdown < 3 && nagClicked == false) {
            try {
              URL unreg = new URL(getDocumentBase(),
                                  "http://www.appvendor.example/cgi-bin/unregistered.cgi?p=VirtuallyFit");
              getAppletContext().showDocument(unreg);
            }
            catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
        else { // turn off nag
          nagCountdown = 0;
        }

      }
    }
    g.dispose();
  }

  /**
   * Skips the default clear because paint covers the whole panel from the offscreen buffer.
   */
  public final void update(Graphics g) {
    paint(g);
  }

  /**
   * Synchronized because both the run thread and the AWT thread call it, and both draw into the
   * shared offscreen buffer.
   */
  public final synchronized void paint(Graphics g) {

    // create the offscreen buffer if missing
    if (offscreenGraphics == null) {
      offscreenImage = createImage(panelWidth, panelHeight);
      offscreenGraphics = offscreenImage.getGraphics();
    }

    // nag screen
    if (nagCountdown > 0) {
      offscreenGraphics.setColor(Color.blue);
      offscreenGraphics.fillRect(0, 0, panelWidth, panelHeight);

      offscreenGraphics.setColor(Color.white);
      String str[] = {
          "\"VirtuallyFit\"",
          "by",
          "www.appvendor.example",
          "Click to register: " +
          nagCountdown};
      String s = null;
      int x = 0, y = panelHeight / 2 - 30;

      for (int i = 0; i < str.length; i++) {
        if (i == 0) {
          offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 14));
        }
        else {
          offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
        }
        s = str[i];

        x = (panelWidth - offscreenGraphics.getFontMetrics().stringWidth(s)) /
            2;
        offscreenGraphics.drawString(s, x, y);

        if (i == 0) {
          y += 16;
        }
        else if (i == 2) {
          offscreenGraphics.setColor(Color.yellow);
          y += 20;
        }
        else {
          y += 13;
        }
      }

      g.drawImage(offscreenImage, 0, 0, this);
      return;
    }

    // Fill background
    offscreenGraphics.setColor(background);
    offscreenGraphics.fillRect(0, 0, panelWidth, panelHeight);

    offscreenGraphics.setColor(foreground);
    offscreenGraphics.drawRect(0, 0, panelWidth - 1, panelHeight - 1);

    // background image
    if (baseImage != null) {
      // Drawing order is base, object, label, toolbar, buttons and hover outline, so each later
      // item is drawn on top.
      offscreenGraphics.drawImage(baseImage, imageX[0], imageY[0], this);
    }

    if (transformedImage != null) {
      offscreenGraphics.drawImage(transformedImage,
                                  imageX[selectedImage], imageY[selectedImage],
                                  this);
    }

    // Draw label
    offscreenGraphics.setColor(foreground);
    offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
    // The label is the title of slot 0, centered 20 pixels above the bottom edge.
    offscreenGraphics.drawString(imageTitles[0],
                                 (panelWidth -
                                  offscreenGraphics.getFontMetrics().
                                  stringWidth(imageTitles[0])) / 2,
                                 panelHeight - 20);

    if (toolImage != null) {
      offscreenGraphics.drawImage(toolImage, toolX, toolY, this);

      for (int i = 0; i < buttonCount; i++) {
        offscreenGraphics.drawImage(buttonImages[i], buttons[i].x, buttons[i].y,
                                    this);
      }

      if (hoveredButton > -1) {
        offscreenGraphics.setColor(Color.red);
        offscreenGraphics.drawRect(buttons[hoveredButton].x,
                                   buttons[hoveredButton].y, buttonSize,
                                   buttonSize);
      }
    }

    // Register message
    if (!registered && hovering) {
      // The text is drawn in blue at one-pixel offsets in four directions and then in cyan on top,
      // which outlines it.
      offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
      String s = "VirtuallyFit (C) appvendor.example 2006";
      int x = panelWidth -
          offscreenGraphics.getFontMetrics().stringWidth(s) - 4;
      int y = panelHeight - 4;
      offscreenGraphics.setColor(Color.blue);
      offscreenGraphics.drawString(s, x, y - 1);
      offscreenGraphics.drawString(s, x, y + 1);
      offscreenGraphics.drawString(s, x - 1, y);
      offscreenGraphics.drawString(s, x + 1, y);
      offscreenGraphics.setColor(Color.cyan);
      offscreenGraphics.drawString(s, x, y);
    }

    // Lastly...
    g.drawImage(offscreenImage, 0, 0, this);

  }

  // Report some info
  public final boolean mouseEnter(Event event, int x, int y) {
    hovering = true;

    if (registered) {
      showStatus("");
    }
    else {
      showStatus("VirtuallyFit (C) appvendor.example 2006");
    }
    repaint();
    return true;
  }

  // Turn off reporting
  public final boolean mouseExit(Event event, int x, int y) {
    // Clearing the index removes the red outline and stops a later click from acting on a button
    // the mouse has left.
    hoveredButton = -1;
    hovering = false;

    if (registered == false) {
      showStatus("VirtuallyFit (C) appvendor.example 2006");
    }
    else {
      showStatus("");
    }
    repaint();
    return true;
  }

  public final boolean mouseDown(Event event, int x, int y) {

    // During the countdown, any click opens the page in a new window and sets nagClicked so that
    // run stops opening it; no button acts.
    if (nagCountdown > 0) {
      try {
        URL unreg = new URL(getDocumentBase(),
                            "http://www.appvendor.example/cgi-bin/unregistered.cgi?p=VirtuallyFit");
        getAppletContext().showDocument(unreg, "_blank");
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      nagClicked = true;
      return true;
    }

    if (hoveredButton == 0) {
      // Scale and brightness change in steps of 0.1 within 0.1 to 10, so float rounding can leave
      // values slightly off the exact tenths.
      imageScales[selectedImage] += 0.1f;
      if (imageScales[selectedImage] > 10.0f) {
        imageScales[selectedImage] = 10.0f;
      }
      rebuildScaled();
      repaint();
    }
    else if (hoveredButton == 1) {
      imageScales[selectedImage] -= 0.1f;
      if (imageScales[selectedImage] <= 0.1f) {
        imageScales[selectedImage] = 0.1f;
      }
      rebuildScaled();
      repaint();
    }
    else if (hoveredButton == 2) {
      imageBrightness[selectedImage] += 0.1f;
      if (imageBrightness[selectedImage] > 10.0f) {
        imageBrightness[selectedImage] = 10.0f;
      }
      rebuildScaled();
      repaint();
    }
    else if (hoveredButton == 3) {
      imageBrightness[selectedImage] -= 0.1f;
      if (imageBrightness[selectedImage] <= 0.1f) {
        imageBrightness[selectedImage] = 0.1f;
      }
      rebuildScaled();
      repaint();
    }
    else if (hoveredButton == 4) {
      // Angle steps of 5 degrees are normalized to 0-355, so 0 minus 5 becomes 355. rotated stays
      // true even at 0 until another object is chosen.
      imageAngles[selectedImage] += 5;
      imageAngles[selectedImage] = (imageAngles[selectedImage] + 360) % 360;
      rotated = true;
      rebuildScaled();
      repaint();
    }
    else if (hoveredButton == 5) {
      imageAngles[selectedImage] -= 5;
      imageAngles[selectedImage] = (imageAngles[selectedImage] + 360) % 360;
      rotated = true;
      rebuildScaled();
      repaint();
    }

    return true;
  }

  // Report some info
  public final boolean mouseMove(Event event, int x, int y) {

    // Picks the first button whose rectangle contains the point; Rectangle.inside includes the
    // left and top edges and excludes the right and bottom edges.
    hoveredButton = -1;

    for (int i = 0; i < buttonCount; i++) {
      if (buttons[i].inside(x, y)) {
        hoveredButton = i;
        break;
      }
    }

    // Stored so that the first drag delta is measured from where the mouse last moved.
    lastMouseX = x;
    lastMouseY = y;
    hovering = true;

    if (registered) {
      showStatus("");
    }
    else {
      showStatus("VirtuallyFit (C) appvendor.example 2006");
    }

    showStatus("(" + x + ", " + y + ")");
    return true;
  }

  // drag the selected image
  public final boolean mouseDrag(Event event, int x, int y) {

    // Moves the selected object by the drag delta wherever the drag happens, including over the
    // toolbar.
    imageX[selectedImage] += x - lastMouseX;
    imageY[selectedImage] += y - lastMouseY;

    lastMouseX = x;
    lastMouseY = y;

    repaint();
    return true;
  }

  public final Dimension preferredSize() {
    return new Dimension(panelWidth, panelHeight);
  }

  /**
   * Polls every 20 ms; checkID with true starts the load and reports done once loading ends,
   * including on error or abort, and it blocks the calling thread until then.
   */
  private void waitForImage(int image) {
    boolean b = mediaTracker.checkID(image, true);

    while (b == false) {
      try {
        Thread.sleep(20);
      }
      catch (Exception e) {}
      b = mediaTracker.checkID(image, true);
    }
  }

}
