/*
 * Drives the gokuraku_merge sketch, which reads the per-image text files written by the measuring
 * sketch and writes a single merged.txt with one line per image. The Merge subclass records which
 * dialog callback was requested and counts exit calls. Each test starts a fresh sketch over the
 * temporary folder dir. The measured helper writes a file in the measuring format for a 160x80
 * image, with a point at (30, 15) and then a skipped point, so expected output can be traced field
 * by field.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import processing.core.PConstants;

class MergeTest {
  /** The sketch with the dialogs and the process exit left to the test. */
  public static class Merge extends gokuraku_merge {
    String dialog;
    int exits;
    @Override public void selectInput(String prompt, String callback, File file, Object target) { dialog = callback; }
    @Override public void selectFolder(String prompt, String callback, File file, Object target) { dialog = callback; }
    @Override public void exit() { exits++; }
  }

  @TempDir File dir;
  Merge s;
  SketchDriver<Merge> d;

  @BeforeEach void start() {
    d = new SketchDriver<>(Merge::new, "gokuraku_merge");
    s = d.sketch;
  }

  @AfterEach void stop() { d.close(); }

  /** A measured file as gokuraku_measure writes it: a point at (30, 15), then a skipped one. */
  File measured(String name, String image, String date, String scale) throws Exception {
    File f = new File(dir, name);
    // Header: scale, width, height, image name, date, count 2 and one more field; then index, x,
    // y, R, G, B for each point.
    Files.write(f.toPath(), List.of(scale + "\t160\t80\t" + image + "\t" + date + "\t2\t1",
        "0\t30\t15\t200\t100\t50", "1\t-1\t-1\t0\t0\t0"));
    return f;
  }

  void importFolder() {
    d.type("i");
    // i asks for a folder through the imfolderSelected callback, which the dialog field then names
    // for d.answer.
    assertEquals("imfolderSelected", s.dialog);
    d.answer(s.dialog, dir);
  }

  String image(int i) { return s.data.body[i].filename; }

  List<String> merged(File folder) throws Exception { return Files.readAllLines(new File(folder, "merged.txt").toPath()); }

  @Test void startOpensTheMenuWithNothingImported() {
    assertEquals(800, (int) d.call(() -> s.width));
    assertEquals(460, (int) d.call(() -> s.height));
    assertEquals("", s.ex_file.export_folder);
    assertEquals(0, s.data.num);
  }

  @Test void folderImportTakesTheMeasuredFilesAndRefusesBadOnes() throws Exception {
    measured("a.png.txt", "a.png", "20260101120000", "1.0");
    // b has scale 0 and c.png is not a measured file, so only a is imported, and the import folder
    // becomes the export folder.
    measured("b.png.txt", "b.png", "20260101120001", "0");
    Files.writeString(new File(dir, "c.png").toPath(), "not text");
    importFolder();
    assertEquals(1, s.data.num);
    assertEquals("a.png", image(0));
    assertEquals(dir.getPath(), s.ex_file.export_folder);
  }

  @Test void rightClickImportsOneFile() throws Exception {
    d.click(PConstants.RIGHT, 5, 5);
    assertEquals("fileSelected", s.dialog);
    d.answer(s.dialog, measured("a.png.txt", "a.png", "20260101120000", "1.0"));
    assertEquals(1, s.data.num);
    assertEquals(2, s.data.body[0].num);
  }

  @Test void cClearsTheData() throws Exception {
    measured("a.png.txt", "a.png", "20260101120000", "1.0");
    importFolder();
    d.type("c");
    assertEquals(0, s.data.num);
    // c also resets the export folder to empty.
    assertEquals("", s.ex_file.export_folder);
  }

  @Test void fSelectsTheExportFolder() throws Exception {
    File out = new File(dir, "out");
    out.mkdir();
    d.type("f");
    assertEquals("exfolderSelected", s.dialog);
    d.answer(s.dialog, out);
    measured("a.png.txt", "a.png", "20260101120000", "1.0");
    importFolder();
    // An export folder chosen with f is kept when a folder is imported afterwards.
    assertEquals(out.getPath(), s.ex_file.export_folder);
    d.type("e");
    assertEquals(1, merged(out).size());
  }

  @Test void eExportsOneLineAnImageAndClears() throws Exception {
    measured("a.png.txt", "a.png", "20260101120000", "1.0");
    measured("b.png.txt", "b.png", "20260101120001", "1.5");
    importFolder();
    d.type("e");
    // Each line is name, date, scale, width, height, count and the extra header field, followed by
    // the x, y pairs. With conversion off, points are written as stored, 30 and 15, even at scale
    // 1.5.
    assertEquals(List.of("a.png\t20260101120000\t1.0\t160\t80\t2\t1\t30\t15\t-1\t-1",
        "b.png\t20260101120001\t1.5\t160\t80\t2\t1\t30\t15\t-1\t-1"), merged(dir));
    assertEquals(0, s.data.num);
  }

  @Test void subMenuSortsAndChecksTheOrder() throws Exception {
    measured("img1.txt", "img1.png", "20260101120009", "1.0");
    measured("img10.txt", "img10.png", "20260101120000", "1.0");
    measured("img9.txt", "img9.png", "20260101120005", "1.0");
    importFolder();
    assertEquals("img10.png", image(1));
    d.type("s");
    assertEquals(gokuraku_merge.Menu_status.sorting, s.menu_status);
    // n sorts by the number at the end of the name (1, 9, 10, rather than text order). The time
    // check then fails at index 1, where ...05 is earlier than ...09, so line is 1.
    d.type("n");
    assertEquals(List.of("img1.png", "img9.png", "img10.png"), List.of(image(0), image(1), image(2)));
    assertTrue(s.sorting.checkByFilename());
    assertFalse(s.sorting.checkByTime());
    assertEquals(1, s.sorting.line);
    d.type("t");
    // t sorts by date, oldest first: ...00, ...05, ...09.
    assertEquals(List.of("img10.png", "img9.png", "img1.png"), List.of(image(0), image(1), image(2)));
    assertTrue(s.sorting.checkByTime());
    // c turns conversion on, making noConversion false, and v turns on the dark theme.
    d.type("cv");
    assertFalse(s.im_file.noConversion);
    assertTrue(s.menuScreen.thema.dark);
    d.type("q");
    assertEquals(gokuraku_merge.Menu_status.main, s.menu_status);
  }

  @Test void escExitsFromTheMainMenuOnly() {
    // Esc on the settings screen does not exit; q returns to main, where Esc does.
    d.type("s\u001b");
    assertEquals(0, s.exits);
    d.type("q\u001b");
    assertTrue(s.exits > 0);
  }

  @Test void dropImportsFilesAndFolders() throws Exception {
    File a = measured("a.png.txt", "a.png", "20260101120000", "1.0");
    File sub = new File(dir, "sub");
    sub.mkdir();
    Files.copy(a.toPath(), new File(sub, "b.png.txt").toPath());
    d.run(() -> s.fileSelected(List.of(a)));
    assertEquals(1, s.data.num);
    d.run(() -> s.fileSelected(List.of(sub)));
    assertEquals(2, s.data.num);
    File sub2 = new File(dir, "sub2");
    sub2.mkdir();
    Files.copy(a.toPath(), new File(sub2, "c.png.txt").toPath());
    // Drops add to the data instead of replacing it: one file, then a folder of one, then two
    // folders of one each give 4.
    d.run(() -> s.fileSelected(List.of(sub, sub2)));
    assertEquals(4, s.data.num);
  }

  // Rules the jobs rest on

  @Test void measuredFileChecks() throws Exception {
    gokuraku_merge.ImportMeasuredFile im = s.new ImportMeasuredFile();
    String point = "0\t1\t2\t3\t4\t5";
    // Refused: no point line, a scale of 0 or text, a negative height, a first index of 1, indices
    // 0 then 2, and a five-field point line.
    String[][] bad = {{"1.0\t160\t80"}, {"0\t160\t80", point}, {"x\t160\t80", point}, {"1.0\t160\t-80", point},
        {"1.0\t160\t80", "1\t1\t2\t3\t4\t5"}, {"1.0\t160\t80", point, "2\t1\t2\t3\t4\t5"}, {"1.0\t160\t80", point, "1\t1\t2\t3\t4"}};
    for (String[] lines : bad) {
      File f = new File(dir, "bad.txt");
      Files.write(f.toPath(), List.of(lines));
      assertNull(im.read(f.getPath()), String.join("|", lines));
    }
    File f = new File(dir, "ok.txt");
    Files.write(f.toPath(), List.of("1.0\t160\t0\t\t20260101120000", point));
    // When the image name field is empty the entry takes the text file's own name, and a zero
    // height only warns.
    assertEquals("ok.txt", im.read(f.getPath()).filename);
    assertTrue(SketchDriver.console().contains("Warning: org_height == 0"));
  }

  @Test void trailingNumberOrder() {
    gokuraku_merge.CompareString cs = s.new CompareString();
    // Only the trailing number counts: 9 < 10, 20 > 3, and 007 equals 7 whatever letters come
    // before; a name without trailing digits compares equal to one ending in 000.
    assertEquals(-1, cs.compare("img9.txt", "img10.txt"));
    assertEquals(1, cs.compare("b20.png", "a3.png"));
    assertEquals(0, cs.compare("a007.png", "b7.png"));
    assertEquals(0, cs.compare("scan.png", "scan000"));
    assertEquals(-1, cs.compare("x12.5", "x13"));
  }

  @Test void orderChecksNeedStrictlyRisingKeys() throws Exception {
    // With no data both checks fail and line is -1.
    assertFalse(s.sorting.checkByFilename());
    assertEquals(-1, s.sorting.line);
    measured("a1.txt", "a1.png", "20260101120000", "1.0");
    measured("a2.txt", "a01.png", "20260101120000", "1.0");
    importFolder();
    // a1 and a01 share the number 1 and the same date, so both checks, which need strictly rising
    // keys, stop at index 1.
    assertFalse(s.sorting.checkByFilename());
    assertFalse(s.sorting.checkByTime());
    assertEquals(1, s.sorting.line);
  }

  @Test void conversionByScaleKeepsSkippedPoints() throws Exception {
    d.type("scq");
    measured("a.png.txt", "a.png", "20260101120000", "1.5");
    importFolder();
    d.type("e");
    // With conversion on, points are divided by the scale: 30 / 1.5 = 20 and 15 / 1.5 = 10, while
    // the skipped -1 stays -1.
    assertEquals("a.png\t20260101120000\t1.5\t160\t80\t2\t1\t20\t10\t-1\t-1", merged(dir).get(0));
  }
}
