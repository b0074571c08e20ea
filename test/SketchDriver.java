import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * Test helper shared by the three modules: runs a sketch in its window on the X display and drives
 * it as a user does. Keys and clicks are posted as events, what a file dialog would hand over goes
 * to the callback the sketch named, and test code runs on the animation thread between frames.
 */
public class SketchDriver<T extends PApplet> {
  static final ByteArrayOutputStream console = new ByteArrayOutputStream();
  static {
    PrintStream out = System.out;
    System.setOut(new PrintStream(new OutputStream() {
      public void write(int b) { console.write(b); out.write(b); }
    }, true, StandardCharsets.UTF_8));
  }
  T sketch;
  final LinkedBlockingQueue<FutureTask<?>> tasks = new LinkedBlockingQueue<>();

  /**
   * Starts a new sketch. Now and then AWT loses the window's buffers while the new window is
   * sized and the animation thread dies; such a start is given up and tried again.
   */
  SketchDriver(Supplier<T> make, String name) {
    for (int tries = 1; ; tries++) {
      T sketch = make.get();
      sketch.registerMethod("pre", this);
      PApplet.runSketch(new String[] {name}, sketch);
      FutureTask<Object> started = new FutureTask<>(() -> null);
      tasks.add(started);
      try {
        started.get(10, TimeUnit.SECONDS);
        this.sketch = sketch;
        break;
      } catch (Exception e) {
        if (tries == 3) throw new AssertionError(e);
        tasks.clear();
        sketch.dispose();
      }
    }
    step();
    console();
  }

  /** Runs the tasks queued before this frame began; one queued meanwhile waits for the next frame. */
  public void pre() {
    List<FutureTask<?>> batch = new ArrayList<>();
    tasks.drainTo(batch);
    batch.forEach(FutureTask::run);
  }

  /** Runs c on the animation thread before the next frame and returns its result. */
  <R> R call(Callable<R> c) {
    FutureTask<R> t = new FutureTask<>(c);
    tasks.add(t);
    try {
      return t.get(30, TimeUnit.SECONDS);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  void run(Runnable r) { call(() -> { r.run(); return null; }); }

  /** Three frames: posted events are handled and drawn. */
  void step() { for (int i = 0; i < 3; i++) run(() -> {}); }

  /** Waits, frame by frame and for ten seconds at most, until the condition holds. */
  void await(Callable<Boolean> condition) {
    for (int i = 0; i < 600; i++) if (call(condition)) return;
    throw new AssertionError("timed out");
  }

  private void press(int key, int keyCode) {
    sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, (char) key, keyCode, false));
  }

  private void release(int key, int keyCode) {
    sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.RELEASE, 0, (char) key, keyCode, false));
  }

  /** Types each character: a letter comes with its upper-case key code, as on a keyboard. */
  void type(String keys) {
    for (char c : keys.toCharArray()) {
      press(c, Character.toUpperCase(c));
      release(c, Character.toUpperCase(c));
    }
    step();
  }

  /** A key with no character: arrows, SHIFT, CONTROL, keypad keys. */
  void code(int keyCode) {
    press(PApplet.CODED, keyCode);
    release(PApplet.CODED, keyCode);
    step();
  }

  /** Holds a modifier such as SHIFT or CONTROL down while action runs. */
  void hold(int keyCode, Runnable action) {
    press(PApplet.CODED, keyCode);
    action.run();
    release(PApplet.CODED, keyCode);
    step();
  }

  void click(int button, int x, int y) {
    sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), MouseEvent.PRESS, 0, x, y, button, 1));
    step();
  }

  /** What a dialog hands to the callback that the sketch named; null is a cancel. */
  void answer(String callback, File selection) {
    run(() -> PApplet.selectCallback(selection, callback, sketch));
    step();
  }

  /** Console lines printed since the last call. */
  static String console() {
    String s = console.toString(StandardCharsets.UTF_8);
    console.reset();
    return s;
  }

  static String clipboard() throws Exception {
    return (String) java.awt.Toolkit.getDefaultToolkit().getSystemClipboard()
        .getData(java.awt.datatransfer.DataFlavor.stringFlavor);
  }

  void close() {
    run(() -> sketch.getSurface().setVisible(false));
    sketch.dispose();
  }
}
