/*
 * Drives the gokuraku_visualize sketch, which loads a merged file, previews its images one per
 * line with the points drawn over them, and exports frames. Each test gets a fresh sketch and a
 * 160x80 a.png of colour (200, 100, 50) in dir. Every merged line names that image, so the preview
 * always has something to draw. The Visualize subclass records the callback of each requested
 * dialog and counts exit calls. pause and importByRightClick bundle the key and click sequences
 * most tests need.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import processing.core.PConstants;

class VisualizeTest {
  /** The sketch with the dialogs and the process exit left to the test. */
  public static class Visualize extends gokuraku_visualize {
    String dialog;
    int exits;
    @Override public void selectInput(String prompt, String callback, File file, Object target) { dialog = callback; }
    @Override public void selectFolder(String prompt, String callback, File file, Object target) { dialog = callback; }
    @Override public void exit() { exits++; }
  }

  @TempDir File dir;
  Visualize s;
  SketchDriver<Visualize> d;

  @BeforeEach void start() throws Exception {
    d = new SketchDriver<>(Visualize::new, "gokuraku_visualize");
    s = d.sketch;
    BufferedImage img = new BufferedImage(160, 80, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 80; y++) for (int x = 0; x < 160; x++) img.setRGB(x, y, 0xC86432);
    ImageIO.write(img, "png", new File(dir, "a.png"));
  }

  @AfterEach void stop() { d.close(); }

  File text(String name, String... lines) throws Exception {
    File f = new File(dir, name);
    Files.write(f.toPath(), List.of(lines));
    return f;
  }

  /** A merged file as gokuraku_merge writes it: n lines of a.png with points (10, 40) and (150, 40). */
  File merged(int n, String scale) throws Exception {
    List<String> lines = new ArrayList<>();
    // Fields: name, date, scale, width 160, height 80, count 2, one more field, then the pairs
    // (10, 40) and (150, 40).
    for (int i = 0; i < n; i++) lines.add("a.png\t20260101120000\t" + scale + "\t160\t80\t2\t0\t10\t40\t150\t40");
    return text("merged.txt", lines.toArray(new String[0]));
  }

  void importByRightClick(File f) {
    // Clearing dialog first makes the assertion prove that this click asked for the file dialog,
    // not an earlier one.
    s.dialog = null;
    d.click(PConstants.RIGHT, 5, 5);
    assertEquals("fileSelected", s.dialog);
    d.answer(s.dialog, f);
  }

  /** Starts the preview and pauses it. */
  void pause() {
    // p starts the preview and the space pauses it.
    d.type("p ");
    assertEquals(gokuraku_visualize.PreviewMode.pause, s.ci.preview.playing);
  }

  @Test void startOpensTheMenu() {
    assertEquals(800, (int) d.call(() -> s.width));
    // The menu window is 800 by 760 and nothing is loaded.
    assertEquals(760, (int) d.call(() -> s.height));
    assertEquals(0, s.data.body.length);
  }

  @Test void mergedFilesAreImportedOrRefused() throws Exception {
    importByRightClick(merged(3, "1.0"));
    assertEquals(3, s.data.body.length);
    // Three lines give three entries, and the source folder is the file's own folder.
    assertEquals(dir.getPath(), s.data.src_fullpath);
    File sub = new File(dir, "sub");
    sub.mkdir();
    // A line with too few fields is refused with the validation message, and the three entries
    // already loaded remain.
    Files.writeString(new File(sub, "bad.txt").toPath(), "a.png\t1.0\t160\t80\t0\t0\n");
    d.type("i");
    assertEquals("imfolderSelected", s.dialog);
    d.answer(s.dialog, sub);
    assertTrue(SketchDriver.console().contains(s.get_str("validation_error")));
    assertEquals(3, s.data.body.length);
  }

  @Test void dPrintsTheDataList() throws Exception {
    importByRightClick(merged(1, "1.0"));
    d.type("d");
    // The list prints index, image name and point count.
    assertTrue(SketchDriver.console().contains("0:a.png 2data"));
  }

  @Test void defineStickSegmentsAreDrawnInThePreview() throws Exception {
    d.type("l");
    assertEquals("stickSelected", s.dialog);
    // With this definition, the pixel midway between the two points, (80, 40), reads pure blue in
    // the paused frame.
    d.answer(s.dialog, text("stick.txt", "0\t1\t0\t0\t255\t3"));
    importByRightClick(merged(1, "1.0"));
    pause();
    assertEquals(0x0000FF, d.call(() -> s.get(80, 40)) & 0xffffff);
    d.type("\u001b");
    d.type("l");
    // A cancelled stick dialog clears every definition.
    d.answer(s.dialog, null);
    assertEquals(0, s.ci.stick.define_stick.length);
  }

  @Test void previewPausesStepsAndHalts() throws Exception {
    importByRightClick(merged(12, "1.0"));
    pause();
    int c = s.ci.preview.count;
    // While paused, RIGHT steps one image; with shift held, RIGHT jumps to the last index, 11, and
    // LEFT goes back to 0.
    d.code(PConstants.RIGHT);
    assertEquals(c + 1, s.ci.preview.count);
    d.hold(PConstants.SHIFT, () -> {
      d.code(PConstants.RIGHT);
      assertEquals(11, s.ci.preview.count);
      d.code(PConstants.LEFT);
    });
    assertEquals(0, s.ci.preview.count);
    d.code(PConstants.RIGHT);
    // With control held, RIGHT from 1 also reaches 11, and LEFT from 11 lands on 6.
    d.hold(PConstants.CONTROL, () -> {
      d.code(PConstants.RIGHT);
      assertEquals(11, s.ci.preview.count);
      d.code(PConstants.LEFT);
    });
    assertEquals(6, s.ci.preview.count);
    // During the preview the window is the 160x80 image plus 40 rows.
    assertEquals(160, (int) d.call(() -> s.width));
    assertEquals(120, (int) d.call(() -> s.height));
    d.type(" ");
    assertEquals(gokuraku_visualize.PreviewMode.playing, s.ci.preview.playing);
    // Esc stops the preview without exiting; the window returns to the 800-wide menu only later,
    // hence the await.
    d.type("\u001b");
    assertEquals(gokuraku_visualize.PreviewMode.stop, s.ci.preview.playing);
    assertEquals(0, s.exits);
    d.await(() -> s.width == 800);
  }

  @Test void previewPlaysToTheLastImageAndRightClickImportsAgain() throws Exception {
    importByRightClick(merged(3, "1.0"));
    d.type("p");
    // Left to play through, the preview pauses on the last of three images, count 2.
    d.await(() -> s.ci.preview.playing == gokuraku_visualize.PreviewMode.pause);
    assertEquals(2, s.ci.preview.count);
    d.type("\u001b");
    // After Esc, a new import replaces the data.
    importByRightClick(merged(2, "1.0"));
    assertEquals(2, s.data.body.length);
  }

  @Test void fSelectsTheExportFolderAndEExportsAFrameALine() throws Exception {
    importByRightClick(merged(2, "1.5"));
    File out = new File(dir, "out");
    out.mkdir();
    d.type("f");
    assertEquals("folderSelected", s.dialog);
    d.answer(s.dialog, out);
    // Choosing a folder sets the export pattern merged-####.jpg inside it.
    assertEquals(new File(out, "merged-####.jpg").getPath(), s.ex_file.fullpathname);
    d.type("e");
    // e plays every image, writes one numbered frame for each, then stops. At scale 1.5 the frames
    // are 240x120 (160 and 80 times 1.5), and exactly two files appear for two lines.
    d.await(() -> s.ci.preview.playing == gokuraku_visualize.PreviewMode.stop);
    for (String name : new String[] {"merged-0000.jpg", "merged-0001.jpg"}) {
      BufferedImage frame = ImageIO.read(new File(out, name));
      assertEquals(240, frame.getWidth());
      assertEquals(120, frame.getHeight());
    }
    assertEquals(2, out.list().length);
    // A right-click import must still work once the export has stopped.
    importByRightClick(merged(1, "1.0"));
  }

  @Test void quickMeasureAndColourPickerWhilePaused() throws Exception {
    importByRightClick(merged(1, "1.0"));
    pause();
    // While paused, clicks quick-measure: two points 100 apart on one row give 100.0 and 0.00.
    d.click(PConstants.LEFT, 10, 10);
    d.click(PConstants.LEFT, 110, 10);
    assertTrue(SketchDriver.console().matches("(?s).*dist\\.= +100\\.0\\[pixel\\], angle = +0\\.00\\[deg\\].*"));
    assertEquals("a.png\t10\t10\t110\t10\t100.0\t0.0", SketchDriver.clipboard());
    d.click(PConstants.LEFT, 10, 10);
    d.click(PConstants.RIGHT, 10, 60);
    // The last right click sets the end to (10, 30), 20 below (10, 10), giving 20.0 and -90.0,
    // since downward counts as negative.
    d.click(PConstants.RIGHT, 10, 30);
    assertEquals("a.png\t10\t10\t10\t30\t20.0\t-90.0", SketchDriver.clipboard());
    // m switches to the colour picker, and g and r turn off the guide line and the real-time
    // point; a further m returns to quick measure.
    d.type("mgr");
    assertTrue(s.ci.qm.is_colorpicker());
    assertFalse(s.ci.qm.guideline);
    assertFalse(s.ci.qm.mousepoint_realtime);
    d.click(PConstants.LEFT, 20, 20);
    assertTrue(SketchDriver.console().contains("R:G:B = 200:100: 50"));
    d.type("m");
    assertTrue(s.ci.qm.is_quickmeasure());
  }

  @Test void subMenuSettings() throws Exception {
    d.type("s");
    assertEquals(gokuraku_visualize.Menu_status.setting, s.menu_status);
    // Digit keys pick settings, and some take a typed value ended by Enter: 4 sets size 9, 5 line
    // width 3, 7 calibration 0.5 and 8 unit cm. 1, 2, 3 and 6 step background, shape, colour and
    // stick.
    d.type("1234 9\n5 3\n67 0.5\n8 cm\n");
    assertEquals(1, s.ci.bg_color);
    assertEquals("circle", s.ci.plotMark.get_shape());
    assertEquals(1, s.ci.plotMark.p_color);
    assertEquals(9, s.ci.plotMark.size);
    assertEquals(3, s.ci.plotMark.lineWidth);
    assertTrue(s.ci.stick.enable_stick);
    assertEquals(0.5f, s.ci.qm.calibration);
    assertEquals("cm", s.ci.qm.cal_unit);
    // Backspacing every character before Enter keeps the calibration.
    d.type("7\b\b\b\n");
    assertEquals(0.5f, s.ci.qm.calibration);
    // The letters then switch off the image and the scale, set noConversion, set a delay of 50,
    // give an output name ending in shot####.png and turn on the dark theme.
    d.type("iscd 50\nn shot\nev");
    assertFalse(s.ci.preview.enable_image);
    assertFalse(s.ci.enable_scale);
    assertTrue(s.im_file.noConversion);
    assertEquals(50, s.ci.preview.delay_per_image);
    assertTrue(s.ex_file.fullpathname.endsWith("shot####.png"));
    assertTrue(s.menuScreen.thema.dark);
    // Esc cancels the size input, so size stays 9 and the settings screen stays open; a second Esc
    // is also ignored there, and q returns to main.
    d.type("4 7\u001b");
    assertEquals(9, s.ci.plotMark.size);
    assertEquals(gokuraku_visualize.Menu_status.setting, s.menu_status);
    d.type("\u001bq");
    assertEquals(gokuraku_visualize.Menu_status.main, s.menu_status);
    assertEquals(0, s.exits);
  }

  @Test void escOnTheMenuExits() {
    d.type("\u001b");
    assertTrue(s.exits > 0);
  }

  @Test void dropImportsFilesAndFolders() throws Exception {
    File f = merged(2, "1.0");
    // A dropped file replaces the data, and so does a dropped folder.
    d.run(() -> s.fileSelected(List.of(f)));
    assertEquals(2, s.data.body.length);
    File sub = new File(dir, "sub");
    sub.mkdir();
    Files.writeString(new File(sub, "one.txt").toPath(), "a.png\t1.0\t160\t80\t1\t0\t10\t40\n");
    d.run(() -> s.fileSelected(List.of(sub)));
    assertEquals(1, s.data.body.length);
    File sub2 = new File(dir, "sub2");
    sub2.mkdir();
    Files.copy(f.toPath(), new File(sub2, "two.txt").toPath());
    // With two folders, the last one read decides the data: sub2's two lines, not 1 + 2.
    d.run(() -> s.fileSelected(List.of(sub, sub2)));
    assertEquals(2, s.data.body.length);
  }

  // Rules the jobs rest on

  @Test void mergedFileChecksKeepTheCurrentData() throws Exception {
    importByRightClick(merged(2, "1.0"));
    // Refused: scale 0, a negative x, count 2 with one pair, and a non-numeric count. Each read
    // returns false and the two entries stay.
    String[] bad = {"a.png\t20260101120000\t0\t160\t80\t1\t0\t10\t40", "a.png\t1.0\t160\t80\t1\t0\t-2\t40",
        "a.png\t1.0\t160\t80\t2\t0\t10\t40", "a.png\t1.0\t160\t80\tx\t0\t10\t40"};
    for (String line : bad) {
      assertFalse(s.im_file.read(text("bad.txt", line).getPath()), line);
      assertEquals(2, s.data.body.length, line);
    }
    // A line without a date field and with height 0 is accepted; its x of 10 is divided by scale
    // 2.0 to give 5.
    assertTrue(s.im_file.read(text("nodate.txt", "a.png\t2.0\t160\t0\t1\t0\t10\t40").getPath()));
    assertEquals(2.0, s.data.body[0].scale);
    assertEquals(5, s.data.body[0].px[0]);
  }

  @Test void skippedPointsStaySkippedUnderScale() throws Exception {
    for (String scale : new String[] {"1.5", "0.5"}) {
      // Skipped points stay -1 at both scales, while 30 at scale 0.5 becomes 60.
      s.im_file.read(text("m.txt", "a.png\t20260101120000\t" + scale + "\t160\t80\t2\t1\t30\t15\t-1\t-1").getPath());
      assertEquals(-1, s.data.body[0].px[1], scale);
      assertEquals(-1, s.data.body[0].py[1], scale);
    }
    assertEquals(60, s.data.body[0].px[0]);
  }

  @Test void readoutKeepsWholeNumbers() {
    gokuraku_visualize.QuickMeasure qm = s.ci.qm;
    assertEquals(" 100.0", qm.nff(100, 4, 1));
    assertEquals(" -45.00", qm.nff(-45, 4, 2));
    // nff keeps four integer places and the given decimals, so 3.14159 becomes 3.14, padded to
    // seven characters.
    assertEquals("   3.14", qm.nff(3.14159f, 4, 2));
  }

  @Test void fileNameInputTakesLettersDigitsAndBrackets() {
    gokuraku_visualize.InputFilename f = s.inputFilename;
    f.start("");
    for (char c : "a.b_/(1)-~".toCharArray()) f.keyin(c);
    // Only letters, digits, brackets and the hyphen are kept; dot, underscore, slash and tilde are
    // dropped.
    assertEquals("ab(1)-", f.value);
  }

  @Test void rectMarksLeaveTheRectModeAsTheSketchExpects() throws Exception {
    // Three 2 presses step the shape to rect; the paused frame must leave rectMode at CORNER.
    d.type("s222q");
    assertEquals("rect", s.ci.plotMark.get_shape());
    importByRightClick(merged(1, "1.0"));
    pause();
    assertEquals(PConstants.CORNER, (int) d.call(() -> s.g.rectMode));
  }
}
