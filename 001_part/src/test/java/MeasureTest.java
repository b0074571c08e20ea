/*
 * Drives the gokuraku_measure sketch through a SketchDriver with simulated clicks, keys and dialog
 * answers, and checks the points it records, the files it writes beside each image and its menus.
 * Each test gets a fresh sketch in start and closes it in stop. Images and text go into the
 * temporary folder dir, so exported files such as a.png.txt land next to their image. The Measure
 * subclass stores the callback name of each requested dialog, which tests hand to d.answer along
 * with a file, and counts exit calls instead of ending the process. The last group calls inner
 * classes directly to pin the parsing, input and arithmetic rules the sketch relies on.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import processing.core.PConstants;

class MeasureTest {
  /** The sketch with the dialogs and the process exit left to the test. */
  public static class Measure extends gokuraku_measure {
    /**
     * Callback name from the latest selectInput or selectFolder call; tests assert it to see which
     * dialog a key or click asked for, then pass it to d.answer.
     */
    String dialog;
    int exits;
    @Override public void selectInput(String prompt, String callback, File file, Object target) { dialog = callback; }
    @Override public void selectFolder(String prompt, String callback, File file, Object target) { dialog = callback; }
    /**
     * Counts exit requests, so a test can see whether Esc would have closed the sketch while the
     * JVM keeps running.
     */
    @Override public void exit() { exits++; }
  }

  @TempDir File dir;
  Measure s;
  SketchDriver<Measure> d;

  @BeforeEach void start() {
    d = new SketchDriver<>(Measure::new, "gokuraku_measure");
    s = d.sketch;
  }

  @AfterEach void stop() { d.close(); }

  /** A 160x80 image of one colour, (200, 100, 50). */
  File image(String name) throws Exception {
    BufferedImage img = new BufferedImage(160, 80, BufferedImage.TYPE_INT_RGB);
    // 0xC86432 is (200, 100, 50), the colour the measuring and filter tests expect to read back.
    for (int y = 0; y < 80; y++) for (int x = 0; x < 160; x++) img.setRGB(x, y, 0xC86432);
    File f = new File(dir, name);
    ImageIO.write(img, "png", f);
    return f;
  }

  File text(String name, String... lines) throws Exception {
    File f = new File(dir, name);
    Files.write(f.toPath(), List.of(lines));
    return f;
  }

  void open(File f) {
    // On the start menu a right click asks for a single image; the assertion proves the file
    // dialog was requested, not the folder one.
    d.click(PConstants.RIGHT, 5, 5);
    assertEquals("fileSelected", s.dialog);
    d.answer(s.dialog, f);
  }

  List<String> lines(String name) throws Exception { return Files.readAllLines(new File(dir, name).toPath()); }

  @Test void startOpensTheMenu() {
    // With no image loaded the window is the 700x700 menu.
    assertEquals(700, (int) d.call(() -> s.width));
    assertEquals(700, (int) d.call(() -> s.height));
    assertNull(s.ci.img);
  }

  @Test void folderImportOpensTheFirstImageSkippingTextFiles() throws Exception {
    image("b.png");
    image("a.png");
    text("notes.txt", "x");
    d.type("i");
    assertEquals("folderSelected", s.dialog);
    // b.png is written before a.png, yet a.png opens first and notes.txt is not among the two
    // files, so folder import keeps only images and opens them in name order.
    d.answer(s.dialog, dir);
    assertTrue(s.im_file.folder_mode);
    assertEquals(2, s.im_file.files.length);
    assertEquals("a.png", s.ci.data.filename);
    assertEquals(160, (int) d.call(() -> s.width));
    // The window is 160 wide like the image but 40 pixels taller than its 80 rows.
    assertEquals(120, (int) d.call(() -> s.height));
    d.click(PConstants.LEFT, 10, 5);
    File big = new File(dir, "big");
    big.mkdir();
    ImageIO.write(new BufferedImage(2000, 2000, BufferedImage.TYPE_INT_RGB), "png", new File(big, "c.png"));
    // Switching folders while a.png has a point writes a.png.txt before the new folder's c.png
    // opens; the await is needed because this call bypasses the driver.
    s.folderSelected(big); // from the dialog's thread, as the chooser hands it over
    d.await(() -> "c.png".equals(s.ci.data.filename));
    assertTrue(new File(dir, "a.png.txt").exists());
    File empty = new File(dir, "empty");
    empty.mkdir();
    d.type("i");
    // A folder with no images leaves folder mode and returns to the menu with no image.
    d.answer(s.dialog, empty);
    assertFalse(s.im_file.folder_mode);
    assertNull(s.ci.img);
  }

  @Test void rightClickOnTheMenuOpensOneImage() throws Exception {
    open(image("a.png"));
    assertFalse(s.im_file.folder_mode);
    assertEquals("a.png", s.ci.data.filename);
    assertNotNull(s.ci.img);
  }

  @Test void leftClickMeasuresAPoint() throws Exception {
    open(image("a.png"));
    d.click(PConstants.LEFT, 10, 5);
    // The console line gives the point number, position and pixel colour; the clipboard gets name,
    // number, x and y, tab separated.
    assertTrue(SketchDriver.console().contains("1 : (10, 5)=[200,100,50]"));
    assertEquals("a.png\t1\t10\t5", SketchDriver.clipboard());
  }

  @Test void shiftClickGoesBackAndCtrlClickSkips() throws Exception {
    open(image("a.png"));
    d.click(PConstants.LEFT, 10, 5);
    d.click(PConstants.LEFT, 20, 6);
    // Shift-click steps back one point instead of recording, so num drops from 2 to 1;
    // control-click then records point 1 as skipped, stored as (-1, -1).
    d.hold(PConstants.SHIFT, () -> d.click(PConstants.LEFT, 30, 7));
    assertEquals(1, s.ci.data.num);
    d.hold(PConstants.CONTROL, () -> d.click(PConstants.LEFT, 30, 7));
    assertEquals(2, s.ci.data.num);
    assertEquals(-1, s.ci.data.px[1]);
    assertEquals(-1, s.ci.data.py[1]);
  }

  @Test void rightClickExportsTheImageFileAndOpensTheNext() throws Exception {
    image("a.png");
    image("b.png");
    d.type("i");
    d.answer(s.dialog, dir);
    d.click(PConstants.LEFT, 10, 5);
    d.hold(PConstants.CONTROL, () -> d.click(PConstants.LEFT, 30, 7));
    // Right click on an image writes its points and opens the next image with an empty list.
    d.click(PConstants.RIGHT, 5, 5);
    List<String> out = lines("a.png.txt");
    // Header fields are scale, width, height, image name, a 14-digit timestamp, the point count 2
    // and one more field. Each point line is index, x, y and the R, G, B at that spot, with zeros
    // for the skipped point.
    assertTrue(out.get(0).matches("1\\.0\t160\t80\ta\\.png\t\\d{14}\t2\t1"), out.get(0));
    assertEquals(List.of("0\t10\t5\t200\t100\t50", "1\t-1\t-1\t0\t0\t0"), out.subList(1, 3));
    assertEquals("b.png", s.ci.data.filename);
    assertEquals(0, s.ci.data.num);
    // b.png has no points, so this right click writes no b.png.txt and, being the last image, ends
    // folder mode; the next right click is back on the menu and asks for a file.
    d.click(PConstants.RIGHT, 5, 5);
    assertFalse(s.im_file.folder_mode);
    assertNull(s.ci.img);
    assertFalse(new File(dir, "b.png.txt").exists());
    d.click(PConstants.RIGHT, 5, 5);
    assertEquals("fileSelected", s.dialog);
  }

  @Test void arrowsMoveBetweenImages() throws Exception {
    image("a.png");
    image("b.png");
    d.type("i");
    d.answer(s.dialog, dir);
    // RIGHT on the last image stays on b.png rather than wrapping to the first.
    d.code(PConstants.RIGHT);
    assertEquals("b.png", s.ci.data.filename);
    d.code(PConstants.RIGHT);
    assertEquals("b.png", s.ci.data.filename);
    d.code(PConstants.LEFT);
    assertEquals("a.png", s.ci.data.filename);
  }

  @Test void spaceAndCClearThePoints() throws Exception {
    open(image("a.png"));
    d.click(PConstants.LEFT, 10, 5);
    // Space and c each empty the point list of the current image.
    d.type(" ");
    assertEquals(0, s.ci.data.num);
    d.click(PConstants.LEFT, 10, 5);
    d.type("c");
    assertEquals(0, s.ci.data.num);
  }

  @Test void keypadKeysScaleTheImageAndThePoints() throws Exception {
    open(image("a.png"));
    d.click(PConstants.LEFT, 10, 6);
    // Scale 1.5 turns the 160-pixel width into 240 and moves the point (10, 6) to (15, 9); keypad
    // minus brings the scale back to 1.0.
    d.code(107); // keypad +
    assertEquals(1.5, s.ci.data.scale);
    assertEquals(240, s.ci.img.width);
    assertEquals(15, s.ci.data.px[0]);
    assertEquals(9, s.ci.data.py[0]);
    d.code(109); // keypad -
    assertEquals(1.0, s.ci.data.scale);
    d.code(107);
    // Keypad 0 resets 1.5 to 1.0, dividing 15 back to 10 and keeping the point count at 1.
    d.code(96); // keypad 0
    assertEquals(1.0, s.ci.data.scale);
    assertEquals(160, s.ci.img.width);
    assertEquals(10, s.ci.data.px[0]);
    assertEquals(1, s.ci.data.num);
    d.type("\u001b");
    // Once Esc has closed the image, keypad plus has nothing to scale and img stays null.
    d.code(107);
    assertNull(s.ci.img);
  }

  @Test void escEndsTheMeasurementThenExits() throws Exception {
    open(image("a.png"));
    d.click(PConstants.LEFT, 10, 5);
    // The first Esc ends the measurement by writing a.png.txt and closing the image; only a second
    // Esc, on the menu, reaches exit.
    d.type("\u001b");
    assertTrue(new File(dir, "a.png.txt").exists());
    assertNull(s.ci.img);
    assertEquals(0, s.exits);
    d.type("\u001b");
    assertTrue(s.exits > 0);
  }

  @Test void filterCyclesGrayInvertNone() throws Exception {
    open(image("a.png"));
    // The first f makes all three channels equal, a gray.
    d.type("f");
    int gray = s.ci.img.pixels[0] & 0xffffff;
    assertEquals(gray & 0xff, (gray >> 8) & 0xff);
    assertEquals(gray & 0xff, gray >> 16);
    d.type("f");
    // The second f inverts each channel: 255-200, 255-100 and 255-50 give 0x37, 0x9B and 0xCD. The
    // third f restores 0xC86432.
    assertEquals(0x379BCD, s.ci.img.pixels[0] & 0xffffff);
    d.type("f");
    assertEquals(0xC86432, s.ci.img.pixels[0] & 0xffffff);
  }

  @Test void dPrintsThePoints() throws Exception {
    open(image("a.png"));
    d.click(PConstants.LEFT, 10, 5);
    SketchDriver.console();
    d.type("d");
    assertTrue(SketchDriver.console().contains("0 : 10 , 5"));
  }

  @Test void modeCycleQuickMeasureAndColourPicker() throws Exception {
    open(image("a.png"));
    // m cycles normal, quick measure, colour picker and back to normal.
    d.type("m");
    assertTrue(s.ci.qm.is_quickmeasure());
    // In quick measure, two left clicks 100 pixels apart on one row give distance 100.0 and angle
    // 0.00; the clipboard gets name, start, end, distance and angle.
    d.click(PConstants.LEFT, 10, 10);
    d.click(PConstants.LEFT, 110, 10);
    assertTrue(SketchDriver.console().matches("(?s).*dist\\.= +100\\.0\\[pixel\\], angle = +0\\.00\\[deg\\].*"));
    assertEquals("a.png\t10\t10\t110\t10\t100.0\t0.0", SketchDriver.clipboard());
    d.click(PConstants.LEFT, 10, 10);
    // After a left click each right click moves the end point, so the last one, (60, 10), gives
    // 50.0. Quick measure records nothing in data, so num stays 0.
    d.click(PConstants.RIGHT, 10, 60);
    d.click(PConstants.RIGHT, 60, 10);
    assertEquals("a.png\t10\t10\t60\t10\t50.0\t0.0", SketchDriver.clipboard());
    assertEquals(0, s.ci.data.num);
    d.type("m");
    assertTrue(s.ci.qm.is_colorpicker());
    d.click(PConstants.LEFT, 10, 5);
    // The colour picker pads each channel to three places, hence ": 50".
    assertTrue(SketchDriver.console().contains("R:G:B = 200:100: 50"));
    d.type("m");
    assertTrue(s.ci.qm.is_normal());
  }

  @Test void defineStickFileIsImportedRefusedOrCleared() throws Exception {
    d.type("l");
    assertEquals("stickSelected", s.dialog);
    // A stick line needs six integer fields. One with five is refused with a format error and the
    // previous definition is kept. A cancelled dialog, answered with null, clears every
    // definition.
    d.answer(s.dialog, text("stick.txt", "0\t1\t255\t0\t0\t2"));
    assertArrayEquals(new int[] {0, 1, 255, 0, 0, 2}, s.ci.stick.define_stick[0]);
    assertTrue(s.ci.stick.enable_stick);
    d.answer(s.dialog, text("bad.txt", "0\t1\t255\t0\t0"));
    assertTrue(SketchDriver.console().contains("Error: format error"));
    assertEquals(1, s.ci.stick.define_stick.length);
    d.answer(s.dialog, null);
    assertEquals(0, s.ci.stick.define_stick.length);
  }

  @Test void earlierPointsAreLoadedWithTheImage() throws Exception {
    File a = image("a.png");
    // The stored scale 1.5 is applied on load: the image opens 240 wide while the point stays at
    // 30, so stored points are in scaled coordinates.
    text("a.png.txt", "1.5\t160\t80\ta.png\t20260101120000\t2\t1", "0\t30\t15\t0\t0\t0", "1\t-1\t-1\t0\t0\t0");
    open(a);
    assertEquals(1.5, s.ci.data.scale);
    assertEquals(240, s.ci.img.width);
    assertEquals(2, s.ci.data.num);
    assertEquals(30, s.ci.data.px[0]);
  }

  @Test void subMenuSettings() throws Exception {
    d.type("s");
    assertEquals(gokuraku_measure.Menu_status.setting, s.menu_status);
    // Settings keys open typed inputs that Enter commits. Esc cancels one without leaving the
    // settings screen, so size stays 5, and a space is refused, so the Enter keeps 5.
    d.type("m4\n");
    assertEquals(4, s.ci.max_measure);
    d.type("p9\u001b");
    assertEquals(5, s.ci.plotMark.size);
    assertEquals(gokuraku_measure.Menu_status.setting, s.menu_status);
    d.type("p \n");
    assertEquals(5, s.ci.plotMark.size);
    // Typing 3 yields 13, in line with typedInputRules, where digits are appended to the starting
    // value.
    d.type("w3\n");
    assertEquals(13, s.ci.plotMark.lineWidth);
    // Each letter toggles or steps one setting, asserted in the same order: stick, shape, colour,
    // guide line, real-time point, dark theme.
    d.type("ltcgrv");
    assertTrue(s.ci.stick.enable_stick);
    assertEquals("circle", s.ci.plotMark.get_shape());
    assertEquals(1, s.ci.plotMark.p_color);
    assertFalse(s.ci.qm.guideline);
    assertFalse(s.ci.qm.mousepoint_realtime);
    assertTrue(s.menuScreen.thema.dark);
    d.type("n");
    assertEquals(gokuraku_measure.Menu_status.setting, s.menu_status);
    d.type("q");
    assertEquals(gokuraku_measure.Menu_status.main, s.menu_status);
    d.type("ms");
    d.type("n0.5\nu cm\n");
    assertEquals(0.5f, s.ci.qm.calibration);
    assertEquals("cm", s.ci.qm.cal_unit);
    // Erasing every character and pressing Enter leaves the calibration unchanged.
    d.type("n\b\b\b\n");
    assertEquals(0.5f, s.ci.qm.calibration);
    d.type("m");
    assertEquals(4, s.ci.max_measure);
    d.type("\u001b");
    assertEquals(gokuraku_measure.Menu_status.main, s.menu_status);
    assertEquals(0, s.exits);
  }

  @Test void reachingMaxMeasureExportsAndMovesOn() throws Exception {
    image("a.png");
    image("b.png");
    d.type("i");
    d.answer(s.dialog, dir);
    // With max measure 2, the second click writes a.png.txt (header plus two points, 3 lines) and
    // moves to b.png without a right click.
    d.type("sm2\nq");
    d.click(PConstants.LEFT, 10, 5);
    d.click(PConstants.LEFT, 20, 5);
    assertEquals(3, lines("a.png.txt").size());
    assertEquals("b.png", s.ci.data.filename);
  }

  @Test void dropOpensFilesOrAFolder() throws Exception {
    File b = image("b.png");
    File a = image("a.png");
    // With files in the drop, files holds 2 entries and a.png opens first, whatever the drop
    // order.
    d.run(() -> s.fileSelected(List.of(b, dir, a)));
    assertEquals(2, s.im_file.files.length);
    assertEquals("a.png", s.ci.data.filename);
    d.click(PConstants.RIGHT, 5, 5);
    d.click(PConstants.RIGHT, 5, 5);
    // A lone folder switches to folder mode, as the i key does.
    d.run(() -> s.fileSelected(List.of(dir)));
    assertTrue(s.im_file.folder_mode);
    assertEquals("a.png", s.ci.data.filename);
    File c = new File(dir, "sub/c.png");
    c.getParentFile().mkdir();
    Files.copy(a.toPath(), c.toPath());
    // Of c in a subfolder and b, b comes first in files and is stored as an absolute path.
    d.run(() -> s.fileSelected(List.of(c, b)));
    assertEquals(b.getAbsolutePath(), s.im_file.files[0].getPath());
  }

  // Rules the jobs rest on

  @Test void csvFieldsSplitOnTabs() {
    // Fields split on tabs, so two adjacent tabs give an empty field, which is not a float; value
    // holds the parsed number of a numeric field.
    gokuraku_measure.CsvStrings csv = s.new CsvStrings("1\t\t2.5");
    assertTrue(csv.next());
    assertEquals("1", csv.str);
    assertTrue(csv.next());
    assertEquals("", csv.str);
    assertFalse(csv.is_float());
    assertTrue(csv.next());
    assertEquals(2.5f, csv.value);
    assertFalse(csv.next());
  }

  @Test void measuredFileChecks() throws Exception {
    gokuraku_measure.ImportMeasuredFile im = s.new ImportMeasuredFile();
    String point = "0\t1\t2\t3\t4\t5";
    // A zero width only warns. Each of the following makes read return null: a missing point line,
    // a scale of 0 or text, a negative width, a first index other than 0, a gap in the indices, or
    // a point line with five fields.
    assertNotNull(im.read(text("ok.txt", "1.0\t0\t80\ta.png\t20260101120000", point).getPath()));
    assertTrue(SketchDriver.console().contains("Warning: org_width == 0"));
    assertNull(im.read(text("header.txt", "1.0\t160\t80").getPath()));
    assertNull(im.read(text("scale0.txt", "0\t160\t80", point).getPath()));
    assertNull(im.read(text("scaletext.txt", "x\t160\t80", point).getPath()));
    assertNull(im.read(text("width.txt", "1.0\t-160\t80", point).getPath()));
    assertNull(im.read(text("first.txt", "1.0\t160\t80", "1\t1\t2\t3\t4\t5").getPath()));
    assertNull(im.read(text("order.txt", "1.0\t160\t80", point, "2\t1\t2\t3\t4\t5").getPath()));
    assertNull(im.read(text("short.txt", "1.0\t160\t80", point, "1\t1\t2\t3\t4").getPath()));
    assertTrue(SketchDriver.console().contains("一行のデータ数が少ない"));
  }

  @Test void badDefineStickFilesKeepTheDefinitions() throws Exception {
    // Each bad file below is refused and leaves both definitions loaded: seven fields, a negative
    // value, 256 in the third field, or a letter.
    s.ci.stick.readDefineStick(text("good.txt", "0\t1\t255\t0\t0\t2", "1\t2\t0\t0\t255\t1").getPath());
    for (String bad : new String[] {"0\t1\t255\t0\t0\t2\t9", "0\t-1\t255\t0\t0\t2", "0\t1\t256\t0\t0\t2", "0\ta\t255\t0\t0\t2"}) {
      s.ci.stick.readDefineStick(text("bad.txt", bad).getPath());
      assertEquals(2, s.ci.stick.define_stick.length, bad);
    }
  }

  @Test void typedInputRules() {
    gokuraku_measure.InputInteger i = s.inputInteger;
    // start(12) seeds the value; a digit is appended to give 123, backspace removes it, and a
    // letter is ignored.
    i.start(12);
    assertTrue(i.keyin('3'));
    assertEquals(123, i.value);
    i.keyin('\b');
    assertEquals(12, i.value);
    i.keyin('x');
    assertEquals(12, i.value);
    gokuraku_measure.InputFloat f = s.inputFloat;
    f.start("1");
    // The second dot and the letter are refused and the minus is accepted, giving 1.5-. After a
    // backspace, Enter returns false and leaves 1.5.
    for (char c : ".5.a-".toCharArray()) f.keyin(c);
    assertEquals("1.5-", f.value);
    f.keyin('\b');
    assertFalse(f.keyin('\n'));
    assertEquals("1.5", f.value);
    gokuraku_measure.InputString t = s.inputString;
    t.start("");
    // Of the punctuation, ! and ~ are dropped and # is kept; Esc returns false and sets halt.
    for (char c : "!a~#".toCharArray()) t.keyin(c);
    assertEquals("a#", t.value);
    assertFalse(t.keyin('\u001b'));
    assertTrue(t.halt);
  }

  @Test void quickMeasureFigures() throws Exception {
    open(image("a.png"));
    gokuraku_measure.QuickMeasure qm = s.ci.qm;
    qm.px[0] = 100;
    qm.py[0] = 100;
    // From (100, 100) to (110, 90), dx 10 and dy -10 give sqrt(200) ≈ 14.142 and 45 degrees, so an
    // upward move counts as a positive angle.
    qm.calculate(110, 90);
    assertEquals(14.142136f, qm.distance, 1e-5);
    assertEquals(45f, qm.angle, 1e-5);
    // nff pads the integer part to four places and cuts to the given decimals, so 12.3456 becomes
    // 12.34, not 12.35.
    assertEquals(" 100.0", qm.nff(100, 4, 1));
    assertEquals(" -45.00", qm.nff(-45, 4, 2));
    assertEquals("  12.34", qm.nff(12.3456f, 4, 2));
    qm.distance = 100;
    qm.calibration = 0.05f;
    // The distance is multiplied by calibration: 100 × 0.05 = 5.00 mm and 100 × 0.5 = 50.0 mm,
    // with one decimal fewer once the number has two digits.
    assertTrue(qm.get_distance_str().endsWith("5.00[mm]"));
    qm.calibration = 0.5f;
    assertTrue(qm.get_distance_str().endsWith(" 50.0[mm]"));
  }

  @Test void skippedPointsStaySkippedUnderScale() throws Exception {
    open(image("a.png"));
    d.click(PConstants.LEFT, 10, 6);
    d.hold(PConstants.CONTROL, () -> d.click(PConstants.LEFT, 30, 7));
    // Scaling up and back must leave (-1, -1) untouched, and the export writes it as -1.
    d.code(107);
    d.code(96);
    assertEquals(-1, s.ci.data.px[1]);
    assertEquals(-1, s.ci.data.py[1]);
    d.type("\u001b");
    assertEquals("1\t-1\t-1\t0\t0\t0", lines("a.png.txt").get(2));
  }

  @Test void rectMarksLeaveTheRectModeAsTheSketchExpects() throws Exception {
    // Three t presses step the mark shape to rect; after a point is drawn, the renderer's rectMode
    // must be back at CORNER.
    d.type("stttq");
    assertEquals("rect", s.ci.plotMark.get_shape());
    open(image("a.png"));
    d.click(PConstants.LEFT, 10, 6);
    assertEquals(PConstants.CORNER, (int) d.call(() -> s.g.rectMode));
  }
}
