/*
 * Loads a tab-separated merged data file, with one line per image holding a filename, a scale, the
 * original size, a point count and x/y pairs. It then steps through those images in a window,
 * drawing each image with its plotted points and optional line segments, and can save every frame
 * as a numbered image file. setup builds the shared objects. draw first runs callbacks queued from
 * dialogs and drops, then either renders the current preview frame through CurrentImage.play
 * (renderer, then Preview.post_process) or paints the menu chosen by menu_status. keyPressed and
 * mousePressed change that shared state: menu_status picks the menu or value entry,
 * Preview.playing picks stop, playing or pause, and QuickMeasure.status drives a two-click
 * distance and angle measurement whose result is copied to the clipboard. Display strings are
 * registered by set_strings in setup before draw reads them through get_str.
 */
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.data.StringList;

// Imports a merged data file and previews the images with their plotted points
public class gokuraku_visualize extends PApplet {

  /**
   * All imported records; ImportFile.read refills this same object through reallocate instead of
   * creating a new one.
   */
  Data data;
  /**
   * State of the image being previewed, which also owns the Preview stepper, the Plot style, the
   * Stick definitions and the QuickMeasure tool.
   */
  CurrentImage ci;
  ImportFile im_file;
  ExportFile ex_file;
  MenuScreen menuScreen;
  /**
   * Language string table; it must exist before set_strings runs, because set_key and set_str
   * forward to it.
   */
  Get_string gs;
  // Dialog and drop callbacks come on the AWT event thread. Their work waits here and draw() runs
  // it, so data changes only between frames.
  ConcurrentLinkedQueue<Runnable> callbacks = new ConcurrentLinkedQueue<Runnable>();

  public void setup() {
    data = new Data();
    im_file = new ImportFile();
    ci = new CurrentImage();
    ex_file = new ExportFile();
    shortMessage = new ShortMessage();
    inputInteger = new InputInteger();
    inputFloat = new InputFloat();
    inputFilename = new InputFilename();
    inputString = new InputString();
    keyStatus = new KeyStatus();
    menuScreen = new MenuScreen(8, 48, 150, 40);
    menu_status = Menu_status.main;
    // Built before set_strings so the registrations land in lang_string; any key that set_strings
    // did not register shows as "<<no description>>" in the menus.
    gs = new Get_string(Lang);
    set_strings();
    surface.setLocation(Init_PosX, Init_PosY);
    // Font is created once at size 50 and later text is sized with textSize, so one font object
    // serves the title, the menus and the status line.
    PFont font = createFont(JapaneseFont, 50);
    textFont(font);
    // Registers the drop listener on the window's native component, so it has to come after the
    // surface exists.
    drop_init();
  }

  public void draw() {
    // Queued dialog and drop work runs before anything else in the frame, so an import or folder
    // change is complete before this frame reads data, ci or ex_file.
    Runnable callback;
    while ((callback = callbacks.poll()) != null) callback.run();
    // Every display_* call advances the cursor, so it is put back at the top-left start each
    // frame.
    menuScreen.reset();
    // With autoclear on, a short message disappears 2000 ms after it was set; the preview branch
    // turns it off so the status strip keeps its last text.
    shortMessage.set_autoclear(true);
    noStroke();
    // Any state other than stop means a preview or export is running, and the menu is not drawn at
    // all.
    if (ci.preview.playing != PreviewMode.stop) {
      menuScreen.fill_color(menuScreen.thema.picbg);
      ci.play(data);
      // The status text sits 16 px above the bottom, inside the 40 px strip that renderer reserves
      // under the image.
      menuScreen.y = height - 16;
      shortMessage.set_autoclear(false);
      // The measurement marks and the live mouse readout are drawn only while paused, because
      // clicks are only handled in pause.
      if (ci.preview.playing == PreviewMode.pause) {
        ci.qm.plot(ci.qm.guideline);
        if (ci.qm.mousepoint_realtime) ci.qm.mousepoint_realtime_display(ci.img);
      }
    } else {
      // Each menu frame returns the window to the menu size, undoing whatever size the last
      // previewed image set.
      surface.setSize(Scr_w, Scr_h);
      menuScreen.cls();
      menuScreen.display_title("Gokuraku visualize");
      menuScreen.text_color(TextColor.normal);
      // All six entry states share one prompt routine, which shows the value of whichever input
      // object is currently active.
      if (menu_status == Menu_status.sizeinputing) {
        menuScreen.display_keyInputPrompt(get_str("plot_size"));
      } else if (menu_status == Menu_status.delayinputing) {
        menuScreen.display_keyInputPrompt(get_str("delayperimage"));
      } else if (menu_status == Menu_status.linewidthinputing) {
        menuScreen.display_keyInputPrompt(get_str("line_width"));
      } else if (menu_status == Menu_status.filenameinputing) {
        menuScreen.display_keyInputPrompt(get_str("image_filename"));
      } else if (menu_status == Menu_status.calibrationinputing) {
        menuScreen.display_keyInputPrompt(get_str("calibration_coefficient"));
      } else if (menu_status == Menu_status.calunitinputing) {
        menuScreen.display_keyInputPrompt(get_str("unit"));
      } else if (menu_status == Menu_status.main) {
        // The main menu uses a wider key column than the settings menu (64 px) because labels such
        // as the right-click text are longer than "[1]".
        menuScreen.dx = 150;
        menuScreen.text_color(TextColor.input);
        menuScreen.display_menu("[I]", get_str("importamergeddatafilefromfolder"));
        menuScreen.display_menu(get_str("right_click"), get_str("importamergeddatafile"));
        menuScreen.text_color(TextColor.option);
        menuScreen.display_menu("[S]", get_str("open_submenu"));
        menuScreen.display_menu("[D]", get_str("showdatalist"));
        // "none" means no definition file is loaded, so line segments, when enabled, join
        // consecutive points.
        menuScreen.display_menu("[L]", get_str("import_define_stick", ci.stick.define_stick.length == 0 ? "none" : "defined"));
        menuScreen.text_color(TextColor.normal);
        menuScreen.display_menu("[P]", get_str("previewimages", "ESC:" + get_str("halt") + " / " + get_str("SPC") + ":" + get_str("pause")));
        menuScreen.display_menu("", "  (\u2190, \u2192, +SHIFT, +CTRL)");
        menuScreen.display_menu("[F]", get_str("selectexportfolder"));
        menuScreen.display_menu("[E]", get_str("exportimagefiles"));
        menuScreen.text_color(TextColor.option);
        String str;
        if (ci.qm.is_colorpicker()) {
          str = get_str("colorpicker");
        } else {
          str = get_str("quickmeasure");
        }
        menuScreen.display_menu("[M]", get_str("change_mode", str));
        menuScreen.display_menu("[G]", get_str("toggleguideline", ci.qm.guideline));
        menuScreen.display_menu("[R]", get_str("togglerealtimedisplay", ci.qm.mousepoint_realtime));
        menuScreen.display_menu("[ESC]", get_str("exit"));
        // Extra 16 px gap between the menu block and the notes.
        menuScreen.y += 16;
        menuScreen.display_note(get_str("path") + " : " + ex_file.fullpathname);
        str = get_str("imported") + " ";
        // Shows the record count of the last import, or "no data" before any import.
        if (data.num > 0) {
          str += data.num + " " + get_str("files");
        } else {
          str += get_str("nodata");
        }
        menuScreen.display_note(str);
        menuScreen.y += menuScreen.dy;
      } else if (menu_status == Menu_status.setting) {
        menuScreen.dx = 64;
        menuScreen.display_menu("[1]", get_str("changebackgroundcolor", color2str(BG_color[ci.bg_color][0], BG_color[ci.bg_color][1], BG_color[ci.bg_color][2])));
        menuScreen.display_menu("[2]", get_str("changeplottype", ci.plotMark.get_shape()));
        menuScreen.display_menu("[3]", get_str("changeplotcolor", ci.plotMark.color_str()));
        menuScreen.display_menu("[4]", get_str("inputplotsize", ci.plotMark.size));
        menuScreen.display_menu("[5]", get_str("inputlinewidth", ci.plotMark.lineWidth));
        menuScreen.display_menu("[6]", get_str("toggledisplaylinesegment", ci.stick.enable_stick));
        menuScreen.display_menu("[7]", get_str("inputcalibrationparam", ci.qm.calibration) + ":" + get_str("00ispixel"));
        menuScreen.display_menu("[8]", get_str("inputunitstring", "[" + ci.qm.cal_unit + "]"));
        menuScreen.text_color(TextColor.input);
        menuScreen.display_menu("[I]", get_str("displayimagewithplot", ci.preview.enable_image));
        menuScreen.display_menu("[S]", get_str("changewindowsizeaccordingtoscale", ci.enable_scale));
        menuScreen.display_menu("[C]", get_str("donotconvertinputdatabyscale", im_file.noConversion));
        menuScreen.text_color(TextColor.normal);
        // The "> 1" in the label matches keyPressed, which accepts a delay only when it is 2 ms or
        // more.
        menuScreen.display_menu("[D]", get_str("inputdelayperimage", nf(ci.preview.delay_per_image) + "[ms], > 1)"));
        menuScreen.display_menu("[N]", get_str("inputimagefilename", ex_file.image_filename));
        menuScreen.display_menu("[E]", get_str("changeimagetype", Image_type_ext[ex_file.image_type]));
        menuScreen.text_color(TextColor.option);
        menuScreen.display_menu("[V]", get_str("toggleguithema", menuScreen.thema.dark));
        menuScreen.display_menu("[Q]", get_str("quit_submenu"));
      }
    }
    shortMessage.display_short_message(menuScreen.x, menuScreen.y);
  }

  /**
   * Clears the modifier flags that the arrow keys and the slow preview (SHIFT) check.
   */
  public void keyReleased() {
    keyStatus.release(keyCode);
  }

  /**
   * In an entry state each key goes to the active input object, and that object's keyin returning
   * false means ENTER or ESC ended the entry; halt then tells a cancel from an accept. Otherwise
   * keyCode selects a main or settings menu action.
   */
  public void keyPressed() {
    keyStatus.push(keyCode);
    if (menu_status == Menu_status.sizeinputing) {
      // keyin returns inputing_now, which turns false only after ENTER or ESC.
      if (!inputInteger.keyin(key)) {
        if (!inputInteger.halt) {
          // Values below 1 are ignored, so typing 0 then ENTER keeps the current size (5 at start)
          // and only reports it.
          if (inputInteger.value >= 1) ci.plotMark.size = inputInteger.value;
          shortMessage.set_message("Change plot size to " + ci.plotMark.size);
        }
        menu_status = Menu_status.setting;
        // Clearing key stops the ESC that cancelled the entry from also closing the sketch, which
        // is Processing's default reaction to ESC.
        key = '\0';
        return;
      }
    } else if (menu_status == Menu_status.delayinputing) {
      if (!inputInteger.keyin(key)) {
        if (!inputInteger.halt) {
          // Delays of 0 or 1 ms are ignored and the previous delay stays.
          if (inputInteger.value >= 2) ci.preview.delay_per_image = inputInteger.value;
          shortMessage.set_message("Change delay per image to " + ci.preview.delay_per_image + "[ms]");
        }
        menu_status = Menu_status.setting;
        key = '\0';
        return;
      }
    } else if (menu_status == Menu_status.linewidthinputing) {
      if (!inputInteger.keyin(key)) {
        if (!inputInteger.halt) {
          if (inputInteger.value >= 1) ci.plotMark.lineWidth = inputInteger.value;
          shortMessage.set_message("Change line width to " + ci.plotMark.lineWidth);
        }
        menu_status = Menu_status.setting;
        key = '\0';
        return;
      }
    } else if (menu_status == Menu_status.filenameinputing) {
      if (!inputFilename.keyin(key)) {
        if (!inputFilename.halt) {
          if (inputFilename.value.length() > 0) {
            // An empty name is ignored; a new name rebuilds the export pattern in the current
            // folder through set_export_information(null).
            ex_file.image_filename = inputFilename.value;
            ex_file.set_export_information(null);
          }
          shortMessage.set_message("Change image filename to " + ex_file.image_filename);
        }
        menu_status = Menu_status.setting;
        key = '\0';
        return;
      }
    } else if (menu_status == Menu_status.calibrationinputing) {
      if (!inputFloat.keyin(key)) {
        if (!inputFloat.halt) {
          // A calibration of 0.0 shows distances in pixels. Any other value multiplies pixel
          // distances, shown with cal_unit.
          // A cleared or unparsable entry keeps the previous calibration.
          ci.qm.calibration = PApplet.parseFloat(inputFloat.value, ci.qm.calibration);
          shortMessage.set_message("Change calibration to " + ci.qm.calibration);
        }
        menu_status = Menu_status.setting;
        key = '\0';
        return;
      }
    } else if (menu_status == Menu_status.calunitinputing) {
      if (!inputString.keyin(key)) {
        if (!inputString.halt) {
          // Any accepted entry becomes the unit, the empty string included.
          if (inputString.value.length() >= 0) ci.qm.cal_unit = inputString.value;
          shortMessage.set_message("Change calibration unit to [" + ci.qm.cal_unit + "]");
        }
        menu_status = Menu_status.setting;
        key = '\0';
        return;
      }
    } else if (menu_status == Menu_status.main) {
      // Letter keys report their uppercase key code, so 'D' matches both d and D.
      switch (keyCode) {
      // With the preview stopped, key stays ESC, so the sketch ends as the menu's "[ESC] exit"
      // says.
      case ESC:
        if (ci.preview.playing != PreviewMode.stop) {
          if (ci.preview.export_enable) {
            shortMessage.set_message("Halt: exported image file : " + ci.preview.count + " files");
          }
          ci.preview.stop_preview();
          key = '\0';                                   // Keep the sketch running
        }
        break;
      // Space toggles between playing and pause; it does nothing while stopped.
      case ' ':
        if (ci.preview.playing == PreviewMode.playing) {
          ci.preview.playing = PreviewMode.pause;
        } else if (ci.preview.playing == PreviewMode.pause) {
          ci.preview.playing = PreviewMode.playing;
        }
        break;
      case LEFT:
        // Stepping is allowed only while paused and not exporting, since export saves frames by
        // the count index.
        if (ci.preview.playing == PreviewMode.pause && !ci.preview.export_enable) {
          if (keyStatus.shift) {
            ci.preview.first_image();
          } else if (keyStatus.ctrl) {
            // CTRL steps back 5 images (Skip_frame_minus) and, on the right arrow, forward 10
            // (Skip_frame_plus); SHIFT jumps to the first or last image.
            ci.preview.prev_image(Skip_frame_minus);
          } else {
            ci.preview.prev_image();
          }
        }
        break;
      case RIGHT:
        if (ci.preview.playing == PreviewMode.pause && !ci.preview.export_enable) {
          if (keyStatus.shift) {
            ci.preview.last_image();
          } else if (keyStatus.ctrl) {
            ci.preview.next_image(Skip_frame_plus);
          } else {
            ci.preview.next_image();
          }
        }
        break;
      case 'D':
        data.show_data_list();
        break;
      case 'E':
        ex_file.start_export();
        break;
      case 'F':
        // The dialog answers later on another thread by calling folderSelected, which queues the
        // change for draw.
        selectFolder("Select a folder to export:", "folderSelected", new File(ex_file.export_folder));
        break;
      case 'G':
        ci.qm.switch_guide_line();
        shortMessage.set_message("Toggled guide line : " + ci.qm.guideline);
        break;
      case 'I':
        // The chosen folder is handed to imfolderSelected, which imports every .txt file in it.
        selectFolder(get_str("selectaimportfolder"), "imfolderSelected", new File(im_file.import_folder));
        break;
      case 'L':
        // Cancelling this dialog calls stickSelected with null, which clears the loaded
        // definitions.
        selectInput(get_str("selectadefinestickfile"), "stickSelected", new File(im_file.import_folder));
        break;
      case 'M':
        {
          String s = "Change measure mode to ";
          // Flipping colorpicker alone switches between the two modes, because is_colorpicker also
          // turns enable on when colorpicker is set.
          ci.qm.colorpicker = !ci.qm.colorpicker;
          if (ci.qm.is_colorpicker()) {
            s += "Color picker";
          } else {
            s += "Quick measure";
          }
          s += " mode";
          shortMessage.set_message(s);
          break;
        }
      case 'P':
        // start_preview does nothing while no records are loaded.
        ci.preview.start_preview();
        break;
      case 'R':
        ci.qm.switch_mousepoint_realtime();
        shortMessage.set_message("Toggled mousepoint realtime : " + ci.qm.mousepoint_realtime);
        break;
      case 'S':
        menu_status = Menu_status.setting;
        break;
      default:
        break;
      }
    } else if (menu_status == Menu_status.setting) {
      switch (keyCode) {
      case '1':
      case 97:                                          // Numpad 1
        ci.change_bg();
        shortMessage.set_message("Change background color to " + color2str(BG_color[ci.bg_color][0], BG_color[ci.bg_color][1], BG_color[ci.bg_color][2]));
        break;
      case '2':
      case 98:                                          // Numpad 2
        ci.plotMark.change_shape();
        shortMessage.set_message("Change plot type to " + ci.plotMark.get_shape());
        break;
      case '3':
      case 99:                                          // Numpad 3
        ci.plotMark.change_color();
        shortMessage.set_message("Change plot color to " + ci.plotMark.color_str());
        break;
      case '4':
      case 100:                                         // Numpad 4
        inputInteger.start(ci.plotMark.size);
        menu_status = Menu_status.sizeinputing;
        break;
      case '5':
      case 101:                                         // Numpad 5
        inputInteger.start(ci.plotMark.lineWidth);
        menu_status = Menu_status.linewidthinputing;
        break;
      case '6':
      case 102:                                         // Numpad 6
        ci.stick.switch_enable_stick();
        shortMessage.set_message("Toggled enable line segment : " + ci.stick.enable_stick);
        break;
      case '7':
      case 103:                                         // Numpad 7
        inputFloat.start(nf(ci.qm.calibration));
        menu_status = Menu_status.calibrationinputing;
        break;
      case '8':
      case 104:                                         // Numpad 8
        inputString.start(ci.qm.cal_unit);
        menu_status = Menu_status.calunitinputing;
        break;
      case 'C':
        im_file.switch_noConversion();
        shortMessage.set_message("Do not convert input data by scale :" + im_file.noConversion);
        break;
      case 'D':
        inputInteger.start(ci.preview.delay_per_image);
        menu_status = Menu_status.delayinputing;
        break;
      case 'E':
        ex_file.change_image_type();
        shortMessage.set_message("Change image type to " + Image_type_ext[ex_file.image_type]);
        break;
      case 'I':
        ci.preview.switch_enable_image();
        shortMessage.set_message("Display image with plot : " + ci.preview.enable_image);
        break;
      case 'N':
        inputFilename.start(ex_file.image_filename);
        menu_status = Menu_status.filenameinputing;
        break;
      case 'Q':
        menu_status = Menu_status.main;
        break;
      case 'S':
        ci.switch_enable_scale();
        shortMessage.set_message("Change window size according to scale : " + ci.enable_scale);
        break;
      case 'V':
        menuScreen.thema.switch_thema();
        shortMessage.set_message("Toggled thema to " + (menuScreen.thema.dark ? get_str("darkthema") : get_str("lightthema")));
        break;
      default:
        break;
      }
      // Cleared after every settings key, so ESC in the settings menu neither quits nor acts; only
      // Q returns to the main menu.
      key = '\0';
    }
  }

  /**
   * Answer of the right-click file dialog; null means it was cancelled. The import is queued for
   * draw, and import_folder becomes the file's folder so later dialogs open there.
   */
  public void fileSelected(File selection) {
    if (selection == null) return;
    callbacks.add(() -> {
      im_file.read(selection.getAbsolutePath());
      im_file.import_folder = selection.getParent();
    });
  }

  /**
   * Answer of the define-stick dialog; a cancel (null) empties define_stick, so enabled line
   * segments fall back to joining consecutive points.
   */
  public void stickSelected(File selection) {
    callbacks.add(() -> {
      if (selection == null) {
        ci.stick.clearDefineStick();
        return;
      }
      ci.stick.readDefineStick(selection.getAbsolutePath());
    });
  }

  /**
   * Every entry of the chosen folder goes to open_files, which keeps .txt files, sorts them by
   * path and reads each. Each successful read replaces the loaded data, so the last valid file in
   * sort order ends up loaded.
   */
  public void imfolderSelected(File selection) {
    if (selection == null) return;
    callbacks.add(() -> {
      im_file.import_folder = selection.getAbsolutePath();
      im_file.open_files(selection.listFiles());
    });
  }

  /**
   * Sets the export folder; the next import resets it to that data file's folder through
   * ImportFile.read.
   */
  public void folderSelected(File selection) {
    if (selection == null) return;
    callbacks.add(() -> {
      ex_file.set_export_information(selection.getAbsolutePath());
      shortMessage.set_message("User select folder = " + ex_file.export_folder);
    });
  }

  // Dropped files and the files directly inside dropped folders
  public void fileSelected(List<File> fs) {
    // Each dropped item is appended, folders included, and for a dropped folder its direct files
    // are appended too; subfolders are not entered, and open_files later drops directories and
    // non-.txt files. Runs from draw through the queue filled in drop_init.
    File[] fileList = new File[0];
    for (File f : fs) {
      if (f.isDirectory()) {
        File[] files = f.listFiles();
        for (int i = 0; i < files.length; i++) {
          if (files[i].isFile()) fileList = (File[]) append(fileList, files[i]);
        }
      }
      fileList = (File[]) append(fileList, f);
    }
    // An empty list means nothing was dropped that could be imported.
    if (fileList.length == 0) return;
    im_file.open_files(fileList);
  }

  /**
   * Drawing style for point markers: shape mode, marker size, an index into Plot_color and a line
   * width. Stick and QuickMeasure also draw their lines through it and use its color.
   */
  class Plot {
    char mode;    // 0: off, 1: cross, 2: circle, 3: circle-fill, 4: rectangle, 5: rectangle-fill, 6: scope, 7: scope-fill
    int size;
    int p_color;
    int lineWidth;

    Plot() {
      // Starts with the cross marker; mode 0 (none) is reached only through plot's default branch.
      mode = 1;
      size = Plot_size;
      p_color = 0;
      lineWidth = 1;
    }
    
    public void draw_plot(OneData data) {
      draw_plot(data, 1.0f);
    }
    /**
     * Points with -1 in either coordinate are skipped. Coordinates are scaled only when the window
     * follows the scale, e.g. (200, 100) at scale 0.5 is drawn at (100, 50). The stroke weight
     * goes back to 1 so later text and rectangles are not drawn thick.
     */
    public void draw_plot(OneData data, float scale) {
      strokeWeight(lineWidth);
      for (int i = 0; i < data.num; i++) {
        int x = data.px[i];
        int y = data.py[i];
        if (x == -1 || y == -1) continue;
        if (ci.enable_scale && scale != 1.0f) {
          x = (int) (x * scale);
          y = (int) (y * scale);
        }
        plot(x, y);
      }
      strokeWeight(1.0f);
    }

    /**
     * Cycles modes 1 to 7 and wraps from 7 back to 1, so "none" is never picked here.
     */
    public void change_shape() {
      if (++mode >= plotName.length) mode = 1;
    }

    public String get_shape() {
      return plotName[mode];
    }

    /**
     * Cycles through the three entries of Plot_color, wrapping to 0.
     */
    public void change_color() {
      if (++p_color > Plot_color.length - 1) p_color = 0;
    }
    
    /**
     * Stroke color is set on every call, and noFill makes the unfilled shapes outlines; the filled
     * modes set fill and then fall through to draw the same shape as their outline mode.
     */
    public void plot(int x, int y) {
      stroke(red(), green(), blue());
      noFill();
      switch(mode) {
      case 0:
        return;
      case 1:
        cross(x, y);
        return;
      case 3:                // Filled, then drawn as case 2
        fill(red(), green(), blue());
      case 2:
        circle(x, y);
        return;
      case 5:                // Filled, then drawn as case 4
        fill(red(), green(), blue());
      case 4:
        rectangle(x, y);
        return;
      case 7:                // Filled, then drawn as case 6
        fill(red(), green(), blue());
      case 6:
        cross(x, y, true);
        circle(x, y);
        return;
      // A mode outside 0 to 7 is turned into 0, so this and later calls draw nothing.
      default:
        mode = 0;
        return;
      }
    }
    public void cross(int x, int y) {
      cross(x, y, false);
    }
    /**
     * size is the arm length on each side, so size 5 gives a cross 10 px wide, and the large
     * version used by the scope shapes is 20 px wide.
     */
    public void cross(int x, int y, boolean large) {
      int s = size;
      if (large) s *= 2;
      line(x - s, y, x + s, y);
      line(x, y - s, x, y + s);
    }

    /**
     * The diameter is twice size, so the circle reaches the ends of the cross arms.
     */
    public void circle(int x, int y) {
      ellipse(x, y, size * 2, size * 2);
    }

    /**
     * size is the full side here, half the circle's diameter; rectMode goes back to CORNER because
     * the menu and the status strip draw rectangles by their corner.
     */
    public void rectangle(int x, int y) {
      rectMode(CENTER);
      rect(x, y, size, size);
      rectMode(CORNER);
    }
    
    /**
     * Scales the ends with the int compound multiply, which truncates: x0 = 101 at scale 0.5
     * becomes 50. Color and weight come from whatever stroke the caller set before.
     */
    public void stick(int x0, int y0, int x1, int y1, float scale) {
      if (scale != 1.0f) {
        x0 *= scale;
        x1 *= scale;
        y0 *= scale;
        y1 *= scale;
      }
      noFill();
      line(x0, y0, x1, y1);
    }
    
    /**
     * Horizontal guide through the mouse across the whole window, in the plot color.
     */
    public void h_line() {
      stroke(red(), green(), blue());
      line(0, mouseY, width, mouseY);
    }
  
    /**
     * Vertical guide through the mouse across the whole window, in the plot color.
     */
    public void v_line() {
      stroke(red(), green(), blue());
      line(mouseX, 0, mouseX, height);
    }
    public String color_str() {
      return color2str(red(), green(), blue());
    }

    public int red() {
      return Plot_color[p_color][0];
    }

    public int green() {
      return Plot_color[p_color][1];
    }

    public int blue() {
      return Plot_color[p_color][2];
    }        
  }

  /**
   * Line segments drawn between a record's points. With no definitions, consecutive points are
   * joined in the plot color; otherwise each definition row [start, end, red, green, blue, width]
   * joins two point indices in its own color and width.
   */
  class Stick {
    int [][] define_stick;
    boolean enable_stick;

    Stick() {
      // Starts from Define_stick, which is empty, so segments first join consecutive points.
      define_stick = Define_stick;
      enable_stick = false;            
    }

    /**
     * Replaces the definitions with an empty array, which draw_stick reads as "join consecutive
     * points".
     */
    public void clearDefineStick() {
      define_stick = (int [][]) expand(define_stick, 0);
    }
    
    /**
     * Two passes: the first checks that every line has exactly six tab-separated non-negative
     * numbers, the second builds the rows. Any error returns before define_stick is replaced, so a
     * bad file keeps the previous definitions. Success also turns segment display on. For example
     * "0\t1\t255\t0\t0\t2" joins points 0 and 1 in (255,0,0) at width 2.
     */
    public void readDefineStick(String fname) {
      String [] lines = null;                                // Original .csv data
      int [][] def_stick = new int[0][];

      lines = loadStrings(fname);
      if (lines == null) {
        shortMessage.set_message("Can't read define_stick file");
        return;
      }
      
      // Format check
      for (int i = 0; i < lines.length; i++) {
        CsvStrings csv = new CsvStrings(lines[i]);        
        for (int j = 0; j < 6; j++) {
          // is_float rejects text that is not a number; a decimal such as 2.5 passes and is
          // truncated to 2 by parseInt.
          if (!csv.next() || !csv.is_float() || PApplet.parseInt(csv.value) < 0) {
            shortMessage.set_message("Error: format error (not integer or negative)");
            return;
          }
        }
        // A seventh field makes the line fail.
        if (csv.next()) {
          shortMessage.set_message("Error: format error (too much, 6 parameters)");
          return;
        }        
      }
      
      for (int i = 0; i < lines.length; i++) {
        int [] onedef = new int[6];
        CsvStrings csv = new CsvStrings(lines[i]);
        
        for (int j = 0; j < 6; j++) {
          csv.next();
          onedef[j] = PApplet.parseInt(csv.value);
        }
        if (onedef[0] < 0 || onedef[1] < 0) {
          shortMessage.set_message("Error: format error (Start and End must be large equal 0)");
          return;
        }
        // Color parts above 255 fail the whole file; the width field has no upper limit.
        if (onedef[2] > 255 || onedef[3] > 255 || onedef[4] > 255 ) {
          shortMessage.set_message("Error: format error (color code must be 0 - 255)");
          return;
        }
        def_stick = (int [][]) append(def_stick, onedef);        
      }

      define_stick = def_stick;
      shortMessage.set_message("Imported define_stick file :" + define_stick.length + " data");
      enable_stick = true;
    }

    public void draw_stick(OneData data) {
      draw_stick(data, 1.0f);
    }
    public void draw_stick(OneData data, float scale) {
      // Nothing is drawn while segment display is off, even when definitions are loaded.
      if (!enable_stick) return;
      
      if (define_stick.length == 0) {
        stroke(ci.plotMark.red(), ci.plotMark.green(), ci.plotMark.blue());
        strokeWeight(ci.plotMark.lineWidth);
        // Pairs (i, i+1) up to the last point; a point with -1 breaks the line on both of its
        // sides.
        for (int i = 0; i < data.num - 1; i++) {
          int x0 = data.px[i];
          int y0 = data.py[i];
          int x1 = data.px[i + 1];
          int y1 = data.py[i + 1];
          if (x0 == -1 || y0 == -1 || x1 == -1 || y1 == -1) continue;
          if (ci.enable_scale && scale != 1.0f) {
            ci.plotMark.stick(x0, y0, x1, y1, scale);
          } else {
            ci.plotMark.stick(x0, y0, x1, y1, 1.0f);
          }
        }
        strokeWeight(1.0f);
        return;
      }
      
      for (int i = 0; i < define_stick.length; i++) {
        int start = define_stick[i][0];
        int end   = define_stick[i][1];
        int r     = define_stick[i][2];
        int g     = define_stick[i][3];
        int b     = define_stick[i][4];
        int weight= define_stick[i][5];
        
        // Rows that name an index beyond this record's point count are skipped, so one definition
        // file can serve records with fewer points.
        if (start >= data.num || end >= data.num) continue;
        int x0 = data.px[start];
        int y0 = data.py[start];
        int x1 = data.px[end];
        int y1 = data.py[end];
        if (x0 == -1 || y0 == -1 || x1 == -1 || y1 == -1) continue;
        stroke(r, g, b);
        strokeWeight(weight);
        if (ci.enable_scale && scale != 1.0f) {
          ci.plotMark.stick(x0, y0, x1, y1, scale);            
        } else {
          ci.plotMark.stick(x0, y0, x1, y1, 1.0f);            
        }
      }
      strokeWeight(1.0f);
    }

    public void switch_enable_stick() {
      enable_stick = !enable_stick;
    }
  }



  /**
   * Frame stepper for preview and export. count indexes data.body; resized is false until renderer
   * has prepared the current image; delay_time stamps when it was shown; export_enable makes
   * post_process save each frame instead of waiting the preview delay.
   */
  class Preview {
    PreviewMode playing;
    int count;
    boolean resized;
    int delay_time;
    int delay_per_image;
    boolean enable_image;
    boolean export_enable;
    
    Preview() {
      enable_image = true;
      playing = PreviewMode.stop;
      count = 0;
      resized = false;
      export_enable = false;
      delay_time = millis();
      // Default 100 ms between images; keyPressed accepts a new value from 2 ms up.
      delay_per_image = Delay_preview_per_image;
    }
    
    public void switch_enable_image() {
      enable_image = !enable_image;
    }
  
    public void start_preview() {
      start_preview(false);
    }
    
    /**
     * Returns with no change while no records are loaded; otherwise draw starts rendering from the
     * first image on its next frame, with ex selecting export.
     */
    public void start_preview(boolean ex) {
      if (data == null || data.num <= 0) return;
      playing = PreviewMode.playing;                          // Starts Preview inside Draw()
      resized = false;
      count = 0;
      export_enable = ex;
    }
  
    /**
     * Clearing ci.img also brings back the right-click file dialog, because mousePressed opens it
     * whenever ci.img is null.
     */
    public void stop_preview() {
      playing = PreviewMode.stop;                             // Stop Preview inside Draw()
      count = 0;
      ci.img = null;                                          // Right click on the menu imports again
      export_enable = false;
    }
    
    public void prev_image() {
      prev_image(1);
    }
    /**
     * Clamps at the first image: count 3 stepped back by 5 becomes 0. resized = false makes
     * renderer load and size the new image.
     */
    public void prev_image(int n) {
      count -= n;
      if (count < 0) count = 0;            
      resized = false;
    }
    
    public void next_image() {
      next_image(1);
    }
    /**
     * Clamps at the last image: count 95 stepped by 10 with 100 records becomes 99.
     */
    public void next_image(int n) {
      count += n;
      if (count >= data.num) count = data.num - 1;
      resized = false;
    }

    public void first_image() {
      count = 0;
      resized = false;
    }
    public void last_image() {
      count = data.num - 1;
      resized = false;
    }
    
    /**
     * Called from renderer's first pass for each image, so the delay is measured from when that
     * image was prepared.
     */
    public void set_timer() {
      delay_time = millis();      
    }

    /**
     * Decides once per frame whether to move on. Nothing happens until renderer has prepared the
     * image. On the last image a preview pauses, while an export waits Delay_export_after, saves
     * and stops. On any other image a preview waits its delay and does not move while paused,
     * while an export waits Delay_export_per_image, saves the frame and moves on.
     */
    public void post_process(Data data) {
      if (!resized) return;
      if (playing == PreviewMode.stop) return;
      int past_time = millis() - delay_time;
      if (count + 1 >= data.num) {                          // Last image
        if (!export_enable) {
          playing = PreviewMode.pause;
          return;
        }
        if (past_time < Delay_export_after) return;
        // saveFrame fills the # run in the path with frameCount, so setting it to count names the
        // file by image index: count 7 with four #s gives merged-0007.jpg.
        frameCount = count;
        saveFrame(ex_file.fullpathname);
        shortMessage.set_message("Exported image file : " + data.num + " files");
        stop_preview();
      } else {
        if (!export_enable) {
          if (keyStatus.shift) {
            // SHIFT slows playback by Skip_frame_minus, so 100 ms per image becomes 500 ms.
            if (past_time < delay_per_image * Skip_frame_minus) return;
          } else {
            if (past_time < delay_per_image) return;                
          }
          // Checked after the delay tests, so a paused preview holds its image while the arrow
          // keys move count directly.
          if (playing == PreviewMode.pause) return;
        } else {
          if (past_time < Delay_export_per_image) return;          
          frameCount = count;
          saveFrame(ex_file.fullpathname);
        }
        next_image();
      }
    }
  }

  /**
   * The image on screen and its drawing helpers. renderer does a one-time setup pass for each
   * image and then redraws image, segments and points on every later frame until the count
   * changes.
   */
  class CurrentImage {
    PImage img;
    String fullpathname;
    Preview preview;
    int bg_color;
    /**
     * Size from the record of the image last rendered, before scaling.
     */
    int org_width;
    int org_height;
    File []files;
    int f_no;                            // Position
    int filter_no;
    boolean enable_scale;
    Plot plotMark;
    Stick stick;
    QuickMeasure qm;

    CurrentImage() {
      img = null;
      fullpathname = null;
      preview = new Preview();
      bg_color = 0;
      org_width = -1;
      org_height = -1;
      // Whether the window and points follow each record's scale; toggled by S in the settings
      // menu.
      enable_scale = Quick_measure_mode;
      plotMark = new Plot();
      stick = new Stick();
      qm = new QuickMeasure(plotMark);
    }

    /**
     * First call per image (preview.resized false): loads the image, resizes the window, stamps
     * the timer and resets the measurement. Later calls: draw the status strip, image, segments
     * and points. An image therefore takes at least two frames before its points appear.
     */
    public void renderer(Data data) {
      int index = preview.count;
      int w, h;
      PImage img0;
      File fp;

      if (data.body[index] == null) return;
      // A width or height of 0 in the record is taken from the image file, and stored in the
      // record so the file is read for this only once; a missing or unreadable file leaves it at
      // 0.
      if (data.body[index].org_width == 0 || data.body[index].org_height == 0) {
        fp = new File(data.src_fullpath + Separator + data.body[index].filename);        
        img0 = null;
        if (!fp.isFile()) {
        } else if ((img0 = loadImage(fp.getAbsolutePath())) == null) {
        } else {
          data.body[index].org_width   = img0.width;
          data.body[index].org_height  = img0.height;
        }
      }

      org_width = w = data.body[index].org_width;
      org_height= h = data.body[index].org_height;
      double scale  = data.body[index].scale;
      // The window size follows the scale: 1920 × 1080 at scale 0.5 gives 960 × 540.
      if (enable_scale && scale != 1.0f) {
        w = (int) (org_width * scale);
        h = (int) (org_height* scale);
      }

      if (!preview.resized) {                                // First call for this image
        if (preview.enable_image) {                          // Display image with plot
          fp = new File(data.src_fullpath + Separator + data.body[index].filename);
          img0 = null;
          if (!fp.isFile()) {
          } else if ((img0 = loadImage(fp.getAbsolutePath())) == null) {
          } else {
            if (enable_scale && scale != 1.0f) {
              // The image is resized to the window so its pixels line up with the scaled point
              // coordinates.
              img0.resize(w, h);
            }
          }
          img = img0;
        } else {
          img = null;
        }
        // The window is resized only when its size differs; a preview adds a 40 px strip for the
        // status text, while an export leaves it out so saved frames hold just the picture.
        if (width != w || height != h) {
          if (ci.preview.export_enable) {
            surface.setSize(w, h);
          } else {
            surface.setSize(w, h + 40);  // Reserve a text line.
          }
          surface.setVisible(true);
        }
        preview.resized = true;
        // With no image the background color is painted once here; later frames draw marks over it
        // without clearing.
        if (img == null) {                                       // No image
          background(BG_color[bg_color][0], BG_color[bg_color][1], BG_color[bg_color][2]);
        }
        preview.set_timer();
        if (!ci.preview.export_enable) {
          menuScreen.fill_color(menuScreen.thema.picbg);
          rect(0, height - 40, width, 40);
          shortMessage.set_message(ci.preview.count + ":" + data.body[index].filename, true, false);
        }
        // Resets any measurement and recomputes the column widths of the readout for this window's
        // size.
        qm.init(data.body[index].filename);
      } else {                                               // Later call
        if (!ci.preview.export_enable) {
          menuScreen.fill_color(menuScreen.thema.picbg);
          rect(0, height - 40, width, 40);
          // With the live mouse readout on, the strip shows that readout instead of the filename.
          if (!qm.mousepoint_realtime) {
            shortMessage.set_message(ci.preview.count + ":" + data.body[index].filename, true, false);          
          }
        }
        if (preview.enable_image && img != null) {
          // The image is drawn at the origin each frame, covering the marks of the previous frame.
          image(img, 0, 0);
        }
        // Segments are drawn before the point markers so the markers stay on top.
        stick.draw_stick(data.body[index], (float) scale);        
        plotMark.draw_plot(data.body[index], (float) scale);
      }
    }

    public void play(Data data) {
      if (preview.playing != PreviewMode.stop) {
        renderer(data);
        preview.post_process(data);          
      }
    }
    
    /**
     * Cycles through the three entries of BG_color, wrapping to 0.
     */
    public void change_bg() {
      if (++bg_color >= BG_color.length) bg_color = 0;
    }    
    
    public void switch_enable_scale() {
      enable_scale = !enable_scale;
    }
  }    

  /**
   * One image's record: its filename, original size, scale and points held in parallel arrays px,
   * py and col_R/G/B, with num as their length. A coordinate of -1 marks a skipped point.
   */
  class OneData {
    String filename;
    String dateString;
    int org_width;
    int org_height;
    double scale;
    int num;
    int [] px ;
    int [] py ;
    int [] col_R ;
    int [] col_G ;
    int [] col_B ;

    OneData() {
      px = new int [0];
      py = new int [0];
      col_R = new int[0];
      col_G = new int[0];
      col_B = new int[0]; 
      filename = "";
      org_width = 0;
      org_height= 0;
      scale = 1.0f;
      num = 0;
    }

    public void add_point (int _px, int _py) {
      add_point(_px, _py, 0, 0, 0);
    }
    
    /**
     * Each append gives new arrays, and num is taken from px's length so the count follows the
     * arrays.
     */
    public void add_point(int _px, int _py, int _col_R, int _col_G, int _col_B) {
      px = append(px, _px);
      py = append(py, _py);
      col_R = append(col_R, _col_R);
      col_G = append(col_G, _col_G);
      col_B = append(col_B, _col_B);
      num = px.length;
    }

    public void delete_point () {
      px = shorten(px);
      py = shorten(py);
      col_R = shorten(col_R);
      col_G = shorten(col_G);
      col_B = shorten(col_B);
    }
  
    /**
     * Empties all five arrays and sets num to 0; filename and size stay unless all_clear is used.
     */
    public void points_clear () {
      num = 0;
      px = expand(px, 0);
      py = expand(py, 0);
      col_R = expand(col_R, 0);
      col_G = expand(col_G, 0);
      col_B = expand(col_B, 0);
    }

    public void all_clear() {
      filename = "";
      org_width  = 0;
      org_height = 0;
      points_clear();
    }
    
    /**
     * Writes the color at (x, y) into the newest point; the index is row-major, so on a 100 px
     * wide image (5, 2) is pixel 205. Returns when there are no points or the index is past the
     * pixel array.
     */
    public void get_color(PImage img, int x, int y) {
      if (num <= 0) return;
      int idx = x + y * img.width;
      if (idx >= img.pixels.length) return;
      int c = img.pixels[idx];
      col_R[num - 1] = PApplet.parseInt(red(c));
      col_G[num - 1] = PApplet.parseInt(green(c));
      col_B[num - 1] = PApplet.parseInt(blue(c));
    }
    
    /**
     * Empty string for an index past the last point.
     */
    public String col2str(int n) {
      if (n >= num) return "";
      return color2str(col_R[n], col_G[n], col_B[n]);
    }
    
    // -1 data count
    public int countSkip() {
      // Only px is checked, so a point with -1 in py alone is not counted.
      int skip = 0;
      for (int i = 0; i < num; i++) {
        if (px[i] == -1) skip++;
      }
      return skip;
    }
  }  



  /**
   * Menu color palette; each field refers to one of the Dark_ or Light_ constant RGB arrays, and
   * switching only swaps which set the fields refer to.
   */
  class Gui_thema {
    boolean dark;
    int []title;
    int []bg;
    int []text_normal;
    int []text_option;
    int []text_input;
    int []note;
    int []shortmsg;
    int []picbg;

    Gui_thema(boolean dark_thema) {
      dark = dark_thema;
      if (dark) {
        change2dark();
      } else {
        change2light();
      }
    }
  
    public void change2dark() {
      title = Dark_title;
      bg    = Dark_bg;
      text_normal = Dark_textcolor_normal;
      text_option = Dark_textcolor_option;
      text_input  = Dark_textcolor_input;
      note   = Dark_note;
      shortmsg = Dark_shortmsg;
      picbg    = Dark_picbg;
    }

    public void change2light() {
      title = Light_title;
      bg    = Light_bg;
      text_normal = Light_textcolor_normal;
      text_option = Light_textcolor_option;
      text_input  = Light_textcolor_input;
      note   = Light_note;
      shortmsg = Light_shortmsg;
      picbg    = Light_picbg;
    }

    public void switch_thema() {
      dark = !dark;
      if (dark) {
        change2dark();
      } else {
        change2light();
      }
    }
  }


  /**
   * Measurement tool for the paused image. enable and colorpicker pick the mode: enable off is
   * normal, enable without colorpicker is quick measure, colorpicker is color picker. status is -1
   * when idle, 0 after a start click and 1 during a continuous series; index 0 of px/py is the
   * start point and index 1 the end point.
   */
  class QuickMeasure {
    boolean enable;
    boolean guideline;
    boolean colorpicker;
    boolean mousepoint_realtime;
    int status;
    int [] px;
    int [] py;
    String filename;
    int dx;
    int dy;
    float distance;
    float angle;
    float calibration;
    String cal_unit;
    Plot plotMark;
    int xorder;
    int yorder;
    /**
     * Text column widths for x, y and distance, set in init from the window size.
     */
    int disorder;

    QuickMeasure(Plot p) {
      enable = Quick_measure_mode;
      guideline = Guide_line;
      colorpicker = Colorpicker_mode;
      mousepoint_realtime = Mousepoint_realtime;
      status = -1;
      px = new int[] {-1, -1};
      py = new int[] {-1, -1};
      calibration = Calibration;
      cal_unit = Cal_unit;
      filename = "";
      plotMark = p;
      // Color picker mode always implies the tool is enabled.
      if (colorpicker) enable = true;
    }
    
    /**
     * Clears the points and status for a new image. Widths follow the window: width 960 gives 3
     * columns; the distance width uses the diagonal, 960 × 580 → about 1121 → 4, or with
     * calibration 0.1 → about 112 → 3.
     */
    public void init(String fname) {
      status = -1;
      px[0] = px[1] = py[0] = py[1] = -1;
      filename = fname;
      xorder = order(width);
      yorder = order(height);
      if (calibration == 0.0f) {
        disorder = order(sqrt(pow(width, 2) + pow(height, 2)));
      } else {
        disorder = order(sqrt(pow(width * calibration, 2) + pow(height * calibration, 2)));
      }
    }

    /**
     * Reports normal mode and also drops colorpicker, so the flags cannot say both normal and
     * color picker.
     */
    public boolean is_normal() {
      if (!enable) {
        colorpicker = false;
        return true;
      }
      return false;
    }
    
    public boolean is_quickmeasure() {
      if (enable && !colorpicker) return true;
      return false;
    }
    
    /**
     * Forces enable on whenever colorpicker is set, keeping the two flags consistent.
     */
    public boolean is_colorpicker() {
      if (colorpicker) {
        if (!enable) enable = true;
        return true;
      }
      return false;
    }

    /**
     * Moves normal → quick measure → color picker → normal.
     */
    public void switch_measure_mode() {
      if (is_colorpicker()) {
        enable = false;
        colorpicker = false;
      } else if (is_quickmeasure()) {
        enable = true;
        colorpicker = true;
      } else {
        enable = true;
        colorpicker = false;
      }
    }
    
    /**
     * Tab-separated line for the clipboard: filename and start point, then the start pixel's red,
     * green and blue in color picker mode (when inside the image), or, for a finished measurement,
     * the end point, the pixel distance and the angle.
     */
    public String get_quick_measure_results(boolean start) {
      String result = filename;
      result += "\t" + px[0] + "\t" + py[0];
      if (colorpicker) {
        int [] col = xy_color(px[0], py[0]);
        if (col != null) result += "\t" + col[0] + "\t" + col[1] + "\t" + col[2];
        return result;
      }
      if (!start) {
        result += "\t" + px[1] + "\t" + py[1] + "\t" + distance + "\t" + angle;
      }
      return result;
    }

    public String nfi(int v, int order) {
      // Pads with spaces on the left up to order columns; nfi(7, 3) gives "  7", and longer
      // numbers are not cut.
      String digits = nf(v);
      
      for (int i = digits.length(); i < order; i++) digits = " " + digits;   
      return digits;
    }

    public String nff(float v, int order, int point) {
      String digits = nf(v);
      
      // nf gives a whole number with no '.' ("100"). The trailing zeros keep substring in range
      // when nf gives fewer decimals than point. Digits are cut, not rounded: nff(3.14159, 4, 2)
      // gives "   3.14", nff(100, 4, 1) gives "  100.0".
      if (digits.indexOf(".") == -1) digits += ".";
      for (int i = 0; i < point; i++) {
        digits += "0";
      }
      digits = digits.substring(0, digits.indexOf(".") + point + 1);
      // Pads to order + point + 1 columns so the integer part fills order columns before the
      // point.
      for (int i = digits.length(); i < order + point + 1; i++) digits = " " + digits;      
      return digits;
    }

    public String xy_str(int x, int y) {
      return "(" + nfi(x, xorder) + ", " + nfi(y, yorder) + ")";
    }

    /**
     * Returns null without an image or outside it. Channels come from the packed ARGB int:
     * 0xFF3366CC gives 51, 102 and 204.
     */
    public int [] xy_color(int x, int y) {
      int c;
      int [] col = new int[3];
      
      if (ci.img == null) return null;
      if (y >= ci.img.height || y < 0) return null;
      if (x >= ci.img.width  || x < 0) return null;
      c = ci.img.pixels[x + y * ci.img.width];
      col[0] = (c >> 16) & 0xff;                         // red
      col[1] = (c >> 8 ) & 0xff;                         // green
      col[2] = c & 0xff;                                 // blue
      return col;
    }

    /**
     * Coordinates alone when the point is off the image, otherwise coordinates plus the RGB
     * triple.
     */
    public String xyc_str(int x, int y) {
      String text = xy_str(x, y);
      int [] col;
      if ((col = xy_color(x, y)) == null) return text;
      text += " R:G:B = " + nfi(col[0],3) + ":" + nfi(col[1],3)+":"+nfi(col[2],3);
      return text;
    }
    
    /**
     * In color picker mode, or with no start yet, the click sets the start point and copies it.
     * Otherwise it sets the end point, measures and copies the full result. A continuous
     * (right-button) click keeps status 1, so later clicks measure from the same start; a left
     * click returns to -1.
     */
    public void clicked(int x, int y, boolean continuous) {     
      String msg = "Quick: ";

      if (colorpicker || status == -1) {
        px[0] = x;
        py[0] = y;
        // Copy Start point of color and pixel into clipboard
        CopyToClipboard(get_quick_measure_results(true));
        if (colorpicker) {
          shortMessage.set_message("Picked =" + xyc_str(x, y));
        } else {
          shortMessage.set_message(msg + "Start =" + xyc_str(x, y));          
        }
        if (!colorpicker) status = 0;
        return;
      }
      // Any status other than 0 or 1 at this point resets the tool instead of measuring.
      if (status != 0 && status != 1) {
        shortMessage.set_message("System error: wrong status of quick measure:"+status);
        status = -1;
        return;
      }
      px[1] = x;
      py[1] = y;
      msg += calculate();
      
      // Copy measured results and filename into clipboard
      CopyToClipboard(get_quick_measure_results(false));
      shortMessage.set_message(msg);
      if (continuous) {
        status = 1;
      } else {
        status = -1;
      }
    }
    
    public String calculate() {
      return calculate(-1, -1);
    }
    
    /**
     * Uses the given point, or the stored end point when a coordinate is negative. From (10, 10)
     * to (20, 0): dx 10, dy -10, distance about 14.14, angle 45 degrees.
     */
    public String calculate(int x, int y) {
      if (x < 0) x = px[1];
      if (y < 0) y = py[1];
      dx = x - px[0];
      dy = y - py[0];
      distance = sqrt(dx * dx + dy * dy);

      // Screen y axis points down, so the angle uses -dy
      angle = degrees(atan2(-dy, dx));
      String text = xy_str(px[0], py[0]) + " to " + xy_str(x, y);
      text += " -> " + xy_str(dx, dy) + " dist.= " + get_distance_str()  + ", angle = "+ nff(angle, 4, 2) + "[deg]";
      return text;
    }

    /**
     * With calibration 0 the distance is in pixels with one decimal; otherwise it is multiplied
     * and shown with as many decimals as porder gives, at least one. Calibration 0.05 gives 2
     * decimals, so 100 px reads 5.00 in cal_unit.
     */
    public String get_distance_str() {
      if (calibration == 0.0f) return nff(distance, disorder, 1) + "[pixel]";
      int porder = porder(calibration);
      if (porder <= 0) porder = 1;
      return nff(distance * calibration, disorder, porder) + "[" + cal_unit + "]";
    }

    /**
     * After a start click only the start marker shows; after a finished measurement or during a
     * series both ends show, joined by a line in quick measure mode. init sets px[0] to -1, so a
     * fresh image shows no marks. Guides follow the mouse when enabled.
     */
    public void plot(boolean guideline) {
      if (status == 0) plotMark.plot(px[0], py[0]);
      if ((status == -1 || status == 1) && px[0] > 0) {
        plotMark.plot(px[0], py[0]);
        plotMark.plot(px[1], py[1]);
        if (!colorpicker) plotMark.stick(px[0], py[0], px[1], py[1], 1.0f);
      }
      if (!guideline) return;
      ci.plotMark.h_line();
      ci.plotMark.v_line();
      if (colorpicker) return;
      if (status == 0 || status == 1) {
        plot_guideline();
      }
    }
    
    /**
     * Extends the line from the start point through the mouse across the whole window width: start
     * (100, 100) and mouse (200, 150) give slope 0.5 and offset 50, so the line runs from (0, 50)
     * to (width, 50 + width / 2). A vertical line has no slope and is not drawn.
     */
    public void plot_guideline() {
      float x0 = px[0];
      float y0 = py[0];
      float x1 = mouseX;
      float y1 = mouseY;

      if ((x1 - x0) == 0.0f) return;
      float a = (y1 - y0) / (x1 - x0);
      float b = y0 - a * x0;
      final int px0 = 0;
      final int px1 = width;
      int py0 = (int) (a * px0 + b);
      int py1 = (int) (a * px1 + b);
      plotMark.stick(px0, py0, px1, py1, 1.0f);
    }

    public void switch_guide_line() {
      if (guideline) {
        guideline = false;
      } else {
        guideline = true;
      }
    }    
    
    /**
     * Inside the image the readout adds the pixel color; while a measurement is open it becomes
     * the live distance and angle to the mouse. A message set less than 2 s ago (busy) is not
     * overwritten.
     */
    public void mousepoint_realtime_display(PImage img) {
      String text;

      if (img != null && mouseY < img.height) {         // Inner image (COLOR)
        text = xyc_str(mouseX, mouseY);
      } else {                                          // Outer image (COORDINATE ONLY)
        text = xy_str(mouseX, mouseY);
      }
      if (enable && (status == 0 || status == 1)){         // In measuring mode
        text = calculate(mouseX, mouseY);
      }
      if (!shortMessage.busy)  shortMessage.set_message_realtime(text);
    }

    public void switch_mousepoint_realtime() {
       if (mousepoint_realtime) {
         mousepoint_realtime = false;               
       } else {
         mousepoint_realtime = true;         
       }
    }
  }


  // Utility routines
  public float floorN(float f, int n) {
    // Cuts to n decimals toward negative infinity: floorN(3.147, 2) gives 3.14.
    return PApplet.parseFloat(floor(f * pow(10.0f, n))) / pow(10.0f, n);
  }
  
  public String color2str(int r, int g, int b) {
    return "[" + r + "," + g + "," + b + "]";
  }

  /**
   * Exact float comparison of height / width: 1920 × 1080 gives 0.5625, which equals 9 / 16, so
   * "16:9"; 640 × 480 gives 0.75, so "4:3(Warning)".
   */
  public String aspect_ratio(int w, int h) {
    float ratio = (float) h / w;
    if (ratio == 3.0f / 4.0f)   return "4:3(Warning)";
    if (ratio == 9.0f / 16.0f ) return "16:9";
    return "1:" + nf(ratio) + "(Warning)";
  }
  
  /**
   * Keeps files whose extension matches the list (case ignored) and sorts their full paths as
   * plain strings, so "img10.txt" comes before "img2.txt".
   */
  class SortingFileList {
    StringList fList;
  
    SortingFileList(File [] fs, String [] extList) {
      fList = new StringList();
      // Every file keeps its own full path, so the list may come from several folders, or none.
      for (int i = 0; i < fs.length; i++) {
        if (!fs[i].isDirectory()) fList.append(fs[i].getAbsolutePath());      // No directory
      }
      // Walking backwards means a removal does not shift entries that are still to be checked.
      for (int i = fList.size() - 1; i >= 0; i--) {                                // Remove files whose extension is not in the list
        boolean flag = false;
        for (int j = 0; j < extList.length; j++) {
          String ext = getExtension(fList.get(i)).toUpperCase();
          if (ext.equals(extList[j].toUpperCase())) {
            flag = true;
            break;
          }
        }
        if (!flag) {
          fList.remove(i);
        }
      }
    }
    
    // Get file extension after the last '.' (example.png -> png) ("" if there is none)
    public String getExtension(String name) {
      if (name.indexOf(".") == -1 ) return "";                 // No '.' mark
      if (name.indexOf(".") == name.length() - 1) return "";   // Only '.' mark at the end
      
      for (int i = name.length() - 1; i >= 0; i--) {
        if (name.charAt(i) == '.') {
          return name.substring(i + 1);
        }
      }
      return "";
    }
  
    // Sort list of files
    public File [] sort() {
      // Rebuilds File objects from the sorted paths.
      File [] f = new File[0];
      fList.sort();
      f = (File[]) expand(f, fList.size());
      for (int i = 0; i < fList.size(); i++) {
        f[i] =  new File(fList.get(i));                         // Add path+/+filename.extension
      }
      return f;
    }
  
    public void showFileList() {
      for (int i = 0; i < fList.size(); i++) {
        println(i + ":" + fList.get(i));
      }
    }
  }
  
  /**
   * Orders file names by the digits at the end of the name, without the extension, read as
   * numbers: "img2.png" before "img10.png" because "2" is shorter than "10". Anything before those
   * digits is ignored, and names with no trailing digits count as 0.
   */
  class CompareString {
    String number1;
    String number2;

    CompareString() {
      number1 = "";
      number2 = "";
    }

    // Compare 2 file names
    public int compare(String left, String right) {
      if (left == null) left = "";
      if (right == null) right = "";

      // Remove extension
      left  = removeExtension(left);
      right = removeExtension(right);
        
      // Extract right end numerals
      left  = getNumbers(left);
      right = getNumbers(right);

      // remove left "0"
      left  = trimLeft(left);
      right = trimLeft(right);
      
      if (left.equals(right)) return 0;
      if (left.length() > right.length()) return 1;    // Longer string large
      if (left.length() < right.length()) return -1;
      
      // Same length
      for (int i = 0; i < left.length(); i++) {
        int n1 = left.charAt(i);
        int n2 = right.charAt(i);
        if (n1 > n2) return 1;
        if (n1 < n2) return -1;
      }
      return 0;
    } 

    // Get file extension after the last '.' (example.png -> png) ("" if there is none)
    public String getExtension(String name) {
      if (name.indexOf(".") == -1 ) return "";                 // No '.' mark
      if (name.indexOf(".") == name.length() - 1) return "";   // Only '.' mark at the end
      
      for (int i = name.length() - 1; i >= 0; i--) {
        if (name.charAt(i) == '.') {
          return name.substring(i + 1);
        }
      }
      return "";
    }    
    
    /**
     * Cuts at the last '.', so "a.tar.gz" becomes "a.tar"; a name without '.' is returned whole.
     */
    public String removeExtension(String name) {
      for (int i = name.length() - 1; i>= 0; i--) {
        if (name.charAt(i) == '.') {
          return name.substring(0, i);
        }
      }
      return name;
    }
    
    // Get trailing numerals of a file name (Only single byte 0-9 is supported.)
    public String getNumbers(String text) {
      // Collects digits from the end back to the first non-digit: "img0042" gives "0042".
      String ret = "";
      for (int i = text.length() - 1; i >=0; i--) {
        char c = text.charAt(i);
        if (c > '9' || c < '0') break;
        ret = c + ret;
      }
      return ret;
    }
    /**
     * Drops leading zeros; an all-zero or empty string gives "0", so "000" and "" both compare
     * equal to "0".
     */
    public String trimLeft(String text) {
      for (int i = 0; i < text.length(); i++) {
        if (text.charAt(i) != '0') {
          return text.substring(i);
        }
      }
      return "0";
    }
  }
  
  /**
   * Splits a line on tab characters, one field per next call, with value holding the field parsed
   * as a float, or NaN when it is not a number.
   */
  class CsvStrings {
    String text;                                    // Original text for processing
    String field;                                   // Element of the return one text
    float value;
  
    CsvStrings(String text) {
      set(text);
    }

    public void set(String text) {
      // The added tab ends the last field, so "1\t2" yields "1", then "2", then next returns
      // false.
      this.text = text + "\t";
      // NaN before the first next, so is_float is false until a field is read.
      value = PApplet.parseFloat("NaN");
    }
  
    /**
     * When it returns false, field and value keep the previous field's contents.
     */
    public boolean next() {
      if (text.indexOf("\t") == -1) return false;          // No tab in the end of the text
      if (text.length() == 0) return false;
      if (text.equals("\t")) return false;
      field = text.substring(0, text.indexOf("\t"));
      value = PApplet.parseFloat(field);
      text  = text.substring(text.indexOf("\t") + 1);
      return true;
    }
    
    public boolean is_float() {
      // NaN is the only float not equal to itself, so this tests for a failed parse.
      if (value != value) return false;
      return true;
    }
  }

/**
 * Reads a single-image file: a header of scale, width, height and an optional filename and date,
 * then rows of index, x, y, red, green and blue.
 */
class ImportMeasuredFile {
  String import_folder;

  ImportMeasuredFile() {
    import_folder = sketchPath();
  }
  
  /**
   * Needs the header plus at least one row, a positive scale, a width and height that are not
   * negative (0 only warns), and a first row index of 0.
   */
  public boolean validation(String fname) {
    // Check if file exists
    File fp = new File(fname);
    if (!fp.isFile()) return false;

    // Check if file is normal
    String [] lines = loadStrings(fname);     // Original .csv data
    if (lines == null) return false;
    if (lines.length < 2) return false;          // 1 line as header, then data lines

    CsvStrings csv = new CsvStrings(lines[0]);
    csv.next();
    if (!csv.is_float() || csv.value <= 0) return false;              // Scale exist, should have initial values
    csv.next();
    // A missing field is NaN, and casting NaN to int gives 0, so it only warns instead of failing.
    if (!csv.is_float() || PApplet.parseInt(csv.value) <= 0) {        // Width missing or 0
      if (PApplet.parseInt(csv.value) < 0) return false;
      shortMessage.set_message("[" + fname + "] Warning: org_width == 0");   // Warning but continue the process
    }
    csv.next();
    if (!csv.is_float() || PApplet.parseInt(csv.value) <= 0) {        // Height missing or 0
      if (PApplet.parseInt(csv.value) < 0) return false;
      shortMessage.set_message("[" + fname + "] Warning: org_height == 0");  // Warning but continue the process
    }

    csv.set(lines[1]);                          // Check first data line only
    csv.next();
    if (!csv.is_float() || PApplet.parseInt(csv.value) != 0) return false;          // indexNo = 0          
    
    return true;
  }

  public OneData read(String fname) {
    return read(fname, false);
  }
  /**
   * Rows must be numbered 0, 1, 2 in order and carry six fields. Unless noConvert is set,
   * coordinates are divided by the scale: x 400 at scale 2 becomes 200. Without a filename in the
   * header the file's own name is used.
   */
  public OneData read(String fname, boolean noConvert) {
    if (!validation(fname)) return null;
    
    String [] lines = loadStrings(fname);
    if (lines == null) return null;


    OneData onedata = new OneData();

    CsvStrings csv = new CsvStrings(lines[0]);
    csv.next();
    onedata.scale = csv.value;
    csv.next();
    onedata.org_width  = PApplet.parseInt(csv.value);
    csv.next();
    onedata.org_height = PApplet.parseInt(csv.value);
    // A missing field leaves field at the previous one, so next() must succeed too.
    if (csv.next() && csv.field.length() > 0) onedata.filename = csv.field; else onedata.filename = "";
    if (csv.next() && csv.field.length() > 0) onedata.dateString= csv.field; else onedata.dateString = "";

    for (int i = 1; i < lines.length; i++) {                    // Line 0 is for setting information
      csv.set(lines[i]);
      
      csv.next();
      if (PApplet.parseInt(csv.value) != i - 1) {
        shortMessage.set_message("Error: データ形式が正しくない（No.が一致しない）");
        return null;
      }
      
      csv.next();
      int px = PApplet.parseInt(csv.value);
      if (!noConvert) px = PApplet.parseInt((float) px / (float) onedata.scale);
      
      csv.next();
      int py = PApplet.parseInt(csv.value);
      if (!noConvert) py = PApplet.parseInt((float) py / (float) onedata.scale);
      
      csv.next();
      int col_R = PApplet.parseInt(csv.value);
      csv.next();
      int col_G = PApplet.parseInt(csv.value);
      if (!csv.next())  {
        shortMessage.set_message("Error: データ形式が正しくない（一行のデータ数が少ない)");
        return null;
      }
      int col_B = PApplet.parseInt(csv.value);
      onedata.add_point(px, py, col_R, col_G, col_B);
    }
    File fp = new File(fname);
    if (onedata.filename.length() == 0) onedata.filename = fp.getName();
    return onedata;
  }
}

  /**
   * Builds a non-negative integer one key at a time: keys 1, 2, BACKSPACE, 5 give 1, 12, 1, 15.
   * Space resets to 0, ENTER accepts, ESC cancels with halt set.
   */
  class InputInteger {
    boolean inputing_now = false;
    boolean halt = false;
    int value = 0;

    InputInteger() {
    }

    public void start() {
      start(0);
    }
    
    public void start(int init) {
      inputing_now = true;
      halt = false;
      value = init;
    }

    public void end() {
      inputing_now = false;
      if (value < 0) value = 0;
    }

    public boolean keyin(char c) {
      // A digit key gives 0 to 9 here; any other key falls outside that range and reaches the
      // control-key checks.
      int code = PApplet.parseInt(c) - '0';
      if (code >= 0 && code <= 9) {
        value = value * 10 + code;
      } else if (c == BACKSPACE) {
        value /= 10;
      } else if (c == ENTER) {
        end();
      } else if (c == ' ') {
        value = 0;
      } else if (c == ESC) {
        halt = true;
        end();
         shortMessage.set_message("Canceled");
      }
      return inputing_now;
    }
  }


  /**
   * Accepts digits, '-' and a '.' that still leaves a number: "1.2" plus '.' is refused because
   * "1.2." does not parse. keyPressed falls back to the previous calibration when the finished
   * text does not parse.
   */
  class InputFloat extends InputString {
    InputFloat() {
      super();
    }

    public boolean validation(char c) {
      if (c >= '0' && c <= '9') return true;
      if (c == '-')             return true;
      if (c == '.') {
        if (Float.isNaN(PApplet.parseFloat(value + c))) return false;
        return true;
      }
      return false;        
    }
  }
  
  
  /**
   * Limits names to ASCII letters, digits, '-', '(' and ')'.
   */
  class InputFilename extends InputString {
    InputFilename() {
      super();
    }

    public boolean validation(char c) {
      if (c >= 'a' && c <= 'z') return true;
      if (c >= 'A' && c <= 'Z') return true;
      if (c >= '0' && c <= '9') return true;
      if (c == '-' || c == '(' || c == ')') return true;
      return false;        
    }
  }


  /**
   * Text entry: printable keys that pass validation are appended, BACKSPACE removes the last
   * character, space clears, ENTER ends the entry, ESC cancels with halt set. Subclasses narrow
   * the accepted characters by overriding validation.
   */
  class InputString {
    boolean inputing_now;
    boolean halt;
    String value;
  
    InputString () {
      inputing_now = false;
      halt = false;
      value = "";
    }
  
    public void start() {
      start("");
    }
  
    public void start(String init) {
      inputing_now = true;
      halt = false;
      value = init;
    }
  
    public void end() {
      inputing_now = false;
    }
  
    public boolean validation(char c) {
      return true;
    }
  
    public boolean keyin(char c) {
      boolean err = true;

      // The strict bounds leave out space, '!' and '~', so space can act as the clear key.
      if (c > '!' && c < '~') err = false;
      if (!validation(c)) err = true;

      if (!err) {
        value += c;
      } else if (c == BACKSPACE) {
        if (value.length() > 0) value = value.substring(0, value.length() - 1);
      } else if (c == ENTER) {
        end();
        return false;
      } else if (c == ' ') {
        value = "";
      } else if (c == ESC) {
        halt = true;
        end();
        shortMessage.set_message("Canceled");
      }
      return inputing_now;
    }
  }

   
  // Short message for after keyboard operation
  final int Delay_message = 2000;                        // [msec]

  /**
   * Status line text. A normal message sets busy for 2000 ms; with autoclear on (the menu) it
   * shows only while busy, and with autoclear off (the preview) it stays. Realtime messages never
   * set busy, so they cannot block a user message.
   */
  class ShortMessage {
    private int start;
    private String message;
    private boolean autoclear;
    boolean busy;
  
    ShortMessage () {
      start = millis();
      message = "";
      autoclear = true;
    }
  
    public void clear() {
      message = "";
    }
  
    public void set_message(String msg) {
      set_message(msg, false, false);
    }

    public void set_message_realtime(String msg) {
      set_message(msg, true, true);
    }
    
    /**
     * noconsole skips the console copy; realtime leaves busy as it is.
     */
    public void set_message(String msg, boolean noconsole, boolean realtime) {
      message = msg;
      if (!noconsole) println(msg);
      start = millis();
      if (!realtime) busy = true;
    }
  
    public void display_short_message(int x, int y) {
      if (millis() - start >= Delay_message) {
        busy = false;
      }
      if (autoclear && !busy) return;
      
      menuScreen.fill_color(menuScreen.thema.shortmsg);
      textSize(16);
      text(message, x, y);
    }
    
    public void set_autoclear(boolean enable) {
      autoclear = enable;
    }
  }

  /**
   * Digit count of the integer part, plus one for a minus sign: order(960) is 3, order(-5) is 2,
   * order(0.5) is 1.
   */
  public int order(float value) {
    int n = 1;
    int v = PApplet.parseInt(value);

    if (v < 0) v = - v;
    while ((v /= 10) > 0) {
      n++;
    }
    if (n <= 1) n = 1;

    if (value < 0.0f) n++;                // Add sign
    return n;
  }

  /**
   * For 0 < |value| < 1 gives the decimal place of the first non-zero digit: 0.05 gives 2, 0.001
   * gives 3; values of 1 or more, and 0, give 0.
   */
  public int porder(double value) {
    if (value < 0.0) value = - value;
    if (value >= 1.0) return 0;                          // >= 1.0
    else if (value == 0.0) return 0;                     // = 0.0
    int i = 0;
    while (PApplet.parseInt((float) value) < 1) {            // < 1.0   .00000...1
      value *= 10.0;
      i++;
    }
    return i;
  }


/**
 * Flags stay set until the key is released.
 */
class KeyStatus {
  boolean shift;
  boolean right;
  boolean left;
  boolean ctrl = false;

  KeyStatus() {
    shift = false;
    right = false;
    left = false;
  }

  /**
   * Only SHIFT, CONTROL and the left and right arrows are tracked; other keys are ignored.
   */
  public void push(int kc) {
    switch(kc) {
    case SHIFT:
      shift = true;
      break;
    case CONTROL:
      ctrl = true;
      break;
    case LEFT:
      left = true;
      break;
    case RIGHT:
      right = true;
      break;
    }
  }


  public void release(int kc) {
      switch(kc) {
      case SHIFT:
        shift = false;
        break;
      case CONTROL:
        ctrl = false;
        break;
      case LEFT:
        left = false;
        break;
      case RIGHT:
        right = false;
        break;
      }
  }
}

/**
 * Hooks AWT drag-and-drop to the sketch window; the cast needs the surface's native object to be
 * an AWT Component.
 */
public void drop_init() {
  component = (Component) surface.getNative();
  dropTarget = new DropTarget(component, new DropTargetListener() {
    public void dragEnter( DropTargetDragEvent dtde ) {}
    public void dragOver( DropTargetDragEvent dtde ) {}
    public void dropActionChanged( DropTargetDragEvent dtde ) {}
    public void dragExit( DropTargetEvent dte ) {}
    // Runs on the AWT event thread, not in the draw loop, so the import is handed to draw().
    public void drop( DropTargetDropEvent dtde ) {
      // The drop is accepted before its data is read so the file list can be fetched.
      dtde.acceptDrop( DnDConstants.ACTION_COPY_OR_MOVE );

      Transferable trans = dtde.getTransferable();
      List <File>fileNameList = null;
      if (trans.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
        try {
          fileNameList = (List <File>)trans.getTransferData( DataFlavor.javaFileListFlavor );
        } catch (UnsupportedFlavorException e) {
        } catch ( IOException e ) {}
      }
      // Reports success only when a file list was read; unsupported data or a read error leaves
      // the list null.
      dtde.dropComplete(fileNameList != null);
      if (fileNameList == null) return;
      // A separate variable is needed because the lambda may only capture effectively final
      // locals, and fileNameList is reassigned above.
      List <File> dropped = fileNameList;
      callbacks.add(() -> fileSelected(dropped));
    }
  });
}

/**
 * Puts the text on the system clipboard, using the StringSelection as both contents and owner.
 */
public void CopyToClipboard(String s) {
  Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
  StringSelection data = new StringSelection(s);
  clipboard.setContents(data, data);
}



// Language-dependent strings: set_key registers the English description,
// set_str overrides it when its language matches the selected one

HashMap<String, String> lang_string = new HashMap<>();

/**
 * Lookup table for display strings. set_key writes the English text for a key, and the set_str
 * right after it overwrites that entry only when its language matches the selected one, case
 * ignored.
 */
class Get_string {
  String get_lang;
  String set_key;             // Key of the last set_key call

  // Language selected for display (e.g. "ja")
  Get_string(String lang) {
    get_lang = lang;    
  }

  // Register a key with its English description
  public void set_key(String key, String description) {
    set_key = key;
    lang_string.put(key, description);
  }

  // Register the description of the last key for one language
  public void set_str(String set_lang, String description) {
    // Applies to the key of the latest set_key call, so each set_str must follow its own set_key.
    if (!set_lang.equalsIgnoreCase(get_lang)) return;
    lang_string.put(set_key, description);  
  }
  
  /**
   * Unregistered keys give a visible placeholder instead of null.
   */
  public String get_str(String key) {
    String found = lang_string.get(key);
    if (found == null) return "<<no description>>";
    return found;
  }
}

public String get_str(String index) {
  return gs.get_str(index);
}
/**
 * Appends the value in parentheses after the description, e.g. "Plot size (5)" with English
 * strings.
 */
public String get_str(String index, String param) {
  return gs.get_str(index) + " (" + param + ")";
}
public String get_str(String index, int param) {
  return get_str(index, nf(param));
}
public String get_str(String index, float param) {
  return get_str(index, nf(param));
}
/**
 * Booleans are shown as "true" or "false".
 */
public String get_str(String index, boolean flag) {
  return gs.get_str(index) + " (" + (flag ? "true" : "false") + ")";
}

public void set_key(String index,String description) {
  gs.set_key(index, description);
}
public void set_str(String lang, String description) {
  gs.set_str(lang, description);
}

/**
 * Registers every menu string in key, override pairs; keeping each set_str right after its set_key
 * is what ties the translation to the right key.
 */
public boolean set_strings() {
  set_key("importamergeddatafilefromfolder", "import a merged data file from folder");
  set_str("ja", "\u7d50\u5408\u30c7\u30fc\u30bf\u30d5\u30a1\u30a4\u30eb\u3092\u30d5\u30a9\u30eb\u30c0\u30fc\u304b\u3089\u8aad\u307f\u8fbc\u3080");
  set_key("right_click", "(Right click)");
  set_str("ja", "(\u53f3\u30af\u30ea\u30c3\u30af)");
  set_key("importamergeddatafile", "import a merged data file");
  set_str("ja", "\u7d50\u5408\u30c7\u30fc\u30bf\u30d5\u30a1\u30a4\u30eb\u3092\u8aad\u307f\u8fbc\u3080");
  set_key("open_submenu", "open sub-menu");
  set_str("ja", "\u30b5\u30d6\u30e1\u30cb\u30e5\u30fc\u3092\u958b\u304f");
  set_key("showdatalist", "show data list(console)");
  set_str("ja", "\u30c7\u30fc\u30bf\u30ea\u30b9\u30c8\u3092\u8868\u793a\uff08\u30b3\u30f3\u30bd\u30fc\u30eb\uff09");
  set_key("import_define_stick", "import define_stick");
  set_str("ja", "\u7dda\u5206\u5b9a\u7fa9\u30d5\u30a1\u30a4\u30eb\u306e\u8aad\u307f\u8fbc\u307f");
  set_key("previewimages", "preview images");
  set_str("ja", "\u753b\u50cf\u306e\u30d7\u30ec\u30d3\u30e5\u30fc");
  set_key("halt", "halt");
  set_str("ja", "\u4e2d\u65ad");
  set_key("SPC", "SPC");
  set_str("ja", "\u30b9\u30da\u30fc\u30b9");
  set_key("pause", "pause");
  set_str("ja", "\u4e00\u6642\u505c\u6b62");
  set_key("selectexportfolder", "select export folder");
  set_str("ja", "\u51fa\u529b\u30d5\u30a9\u30eb\u30c0\u30fc\u306e\u9078\u629e");
  set_key("exportimagefiles", "export image files");
  set_str("ja", "\u753b\u50cf\u30d5\u30a1\u30a4\u30eb\u306e\u51fa\u529b");
  set_key("change_mode", "change measure mode");
  set_str("ja", "\u8a08\u6e2c\u30e2\u30fc\u30c9\u306e\u5909\u66f4");
  set_key("quickmeasure", "Quick measure");
  set_str("ja", "\u30af\u30a4\u30c3\u30af\u30e1\u30b8\u30e3\u30fc");
  set_key("colorpicker", "Color picker");
  set_str("ja", "\u30ab\u30e9\u30fc\u30d4\u30c3\u30ab\u30fc");
  set_key("toggleguideline", "toggle guide line");
  set_str("ja", "\u30ac\u30a4\u30c9\u30e9\u30a4\u30f3\u8868\u793a\u306e\u53cd\u8ee2");
  set_key("togglerealtimedisplay", "toggle realtime display");
  set_str("ja", "\u30ea\u30a2\u30eb\u30bf\u30a4\u30e0\u8868\u793a\u306e\u53cd\u8ee2");
  set_key("exit", "exit");
  set_str("ja", "\u30d7\u30ed\u30b0\u30e9\u30e0\u7d42\u4e86");
  set_key("path", "Path");
  set_str("ja", "\u30d1\u30b9");
  set_key("imported", "Imported");
  set_str("ja", "\u8aad\u307f\u8fbc\u307f\u6e08\u307f");
  set_key("files", "files");
  set_str("ja", "\u30d5\u30a1\u30a4\u30eb");
  set_key("nodata", "no data");
  set_str("ja", "\u30c7\u30fc\u30bf\u306a\u3057");
  set_key("changebackgroundcolor", "change background color");
  set_str("ja", "\u80cc\u666f\u8272\u306e\u5207\u308a\u66ff\u3048");
  set_key("changeplottype", "change plot type");
  set_str("ja", "\u30d7\u30ed\u30c3\u30c8\u5f62\u72b6\u306e\u5909\u66f4");
  set_key("changeplotcolor", "change plot color");
  set_str("ja", "\u30d7\u30ed\u30c3\u30c8\u8272\u306e\u5909\u66f4");
  set_key("inputplotsize", "input plot size");
  set_str("ja", "\u30d7\u30ed\u30c3\u30c8\u30b5\u30a4\u30ba\u306e\u5165\u529b");
  set_key("inputlinewidth", "input line width");
  set_str("ja", "\u7dda\u5e45\u306e\u5165\u529b");
  set_key("toggledisplaylinesegment", "toggle display line segment");
  set_str("ja", "\u7dda\u5206\u8868\u793a\u306e\u53cd\u8ee2");
  set_key("inputcalibrationparam", "input calibration param.");
  set_str("ja", "\u6821\u6b63\u4fc2\u6570\u306e\u5165\u529b");
  set_key("00ispixel", "if 0.0, [pixel]");
  set_str("ja", "0.0\u306e\u5834\u5408\uff0c[pixel]");
  set_key("inputunitstring", "input unit string");
  set_str("ja", "\u5358\u4f4d\u306e\u5165\u529b");
  set_key("displayimagewithplot", "display image with plot");
  set_str("ja", "\u30d7\u30ed\u30c3\u30c8\u3068\u5171\u306b\u753b\u50cf\u3082\u8868\u793a");
  set_key("changewindowsizeaccordingtoscale", "change window size according to scale");
  set_str("ja", "\u500d\u7387\u306b\u5f93\u3063\u3066\u30a6\u30a3\u30f3\u30c9\u30a6\u30b5\u30a4\u30ba\u3092\u5909\u3048\u308b");
  set_key("donotconvertinputdatabyscale", "do not convert input data by scale");
  set_str("ja", "\u500d\u7387\u306b\u5408\u308f\u305b\u3066\u5ea7\u6a19\u30c7\u30fc\u30bf\u3092\u5909\u63db\u3057\u306a\u3044");
  set_key("inputdelayperimage", "input delay per image");
  set_str("ja", "\u753b\u50cf\u9593\u306e\u9045\u5ef6\u6642\u9593\u306e\u5165\u529b");
  set_key("inputimagefilename", "input image filename");
  set_str("ja", "\u753b\u50cf\u30d5\u30a1\u30a4\u30eb\u540d\u306e\u5165\u529b");
  set_key("changeimagetype", "change image type");
  set_str("ja", "\u753b\u50cf\u5f62\u5f0f\u306e\u5909\u66f4");
  set_key("toggleguithema", "toggle GUI thema");
  set_str("ja", "\u753b\u9762\u8868\u793a\u30e2\u30fc\u30c9\u306e\u53cd\u8ee2");
  set_key("darkthema", "dark thema");
  set_str("ja", "\u30c0\u30fc\u30af\u30c6\u30fc\u30de");
  set_key("lightthema", "light thema");
  set_str("ja", "\u30e9\u30a4\u30c8\u30c6\u30fc\u30de");
  set_key("quit_submenu", "quit sub-menu");
  set_str("ja", "\u30b5\u30d6\u30e1\u30cb\u30e5\u30fc\u3092\u629c\u3051\u308b");
  set_key("plot_size", "Plot size");
  set_str("ja", "\u30d7\u30ed\u30c3\u30c8\u30b5\u30a4\u30ba");
  set_key("delayperimage", "Delay per image");
  set_str("ja", "\u753b\u50cf\u9593\u306e\u9045\u5ef6\u6642\u9593");
  set_key("line_width", "Line width");
  set_str("ja", "\u7dda\u5e45");
  set_key("image_filename", "Image filename");
  set_str("ja", "\u753b\u50cf\u30d5\u30a1\u30a4\u30eb\u540d");
  set_key("calibration_coefficient", "Calibration coefficient");
  set_str("ja", "\u6821\u6b63\u4fc2\u6570");
  set_key("unit", "Unit");
  set_str("ja", "\u5358\u4f4d");
  set_key("selectaimportfolder", "Select a import folder");
  set_str("ja", "\u8aad\u307f\u8fbc\u307f\u30d5\u30a9\u30eb\u30c0\u30fc\u306e\u9078\u629e");
  set_key("selectacombinedfile", "Select a combined file");
  set_str("ja", "\u7d71\u5408\u30d5\u30a1\u30a4\u30eb\u306e\u9078\u629e");
  set_key("selectadefinestickfile", "Select a define stick file");
  set_str("ja", "\u7dda\u5206\u5b9a\u7fa9\u30d5\u30a1\u30a4\u30eb\u306e\u9078\u629e");
  set_key("validation_error", "Validation error of Import file");
  set_str("ja", "\u8aad\u307f\u8fbc\u3093\u3060\u30d5\u30a1\u30a4\u30eb\u306e\u5f62\u5f0f\u304c\u6b63\u3057\u304f\u3042\u308a\u307e\u305b\u3093");
  set_key("error_nodata", "Error: no data");
  set_str("ja", "Error: no data");
  return true;
}


enum Thema {dark, light}

/**
 * RGB triples used by Gui_thema; new int[3] entries are black, since Java fills new int arrays
 * with 0.
 */
final int []Dark_title  = {180, 180, 255};
final int []Light_title = {0, 0, 255};
final int []Dark_bg     = {72, 72, 72};
final int []Light_bg    = {255, 250, 255};
final int []Dark_textcolor_normal = {255, 80, 80};
final int []Light_textcolor_normal= {80, 127, 127};
final int []Dark_textcolor_option = {255, 255, 0};
final int []Light_textcolor_option = {240, 127, 0};
final int []Dark_textcolor_input  = {255, 255, 255};
final int []Light_textcolor_input = {80, 80, 80};
final int []Dark_note   = {255, 255, 255};
final int []Light_note  = new int[3];
final int []Dark_shortmsg = {200, 200, 200};
final int []Light_shortmsg= new int[3];
final int []Dark_picbg    ={72, 72, 72};
final int []Light_picbg   ={255, 255, 255};

enum TextColor {normal, option, input}

/**
 * Text cursor for the menu: each display_* call draws at (x, y) and moves y down by dy, or by 20
 * for notes; dx is the offset of the description column from the key column.
 */
class MenuScreen {
  int x;
  int y;
  private int dx;
  private int dy;
  private int x_org;
  private int y_org;
  Gui_thema thema;

  MenuScreen(int x0, int y0, int dx0, int dy0) {
    x = x0;
    x_org = x0;
    y = y0;
    y_org = y0;
    dx = dx0;
    dy = dy0;
    // Starts in the theme chosen by Dark_thema; V in the settings menu switches it.
    thema = new Gui_thema(Dark_thema);
  }

  /**
   * Returns the cursor to the starting point given to the constructor.
   */
  public void reset() {
    x = x_org;
    y = y_org;
  }

  public void fill_color(int [] col) {
    fill(col[0], col[1], col[2]);
  }

  /**
   * Paints the menu background over the fixed menu window size.
   */
  public void cls() {
    fill_color(thema.bg);
    rect(0, 0, Scr_w - 1, Scr_h - 1);
  }

  /**
   * Draws the title with the version at 28 px.
   */
  public void display_title(String title) {
    fill_color(thema.title);
    textSize(28);
    text(title + " (@example_user) Ver." + Version, x, y);
    y += dy;
  }
  public void display_subtitle(String subtitle) {
    textSize(18);
    text(subtitle, x, y);
    y += dy;
  }

  /**
   * Sets the normal color first, then replaces it for option or input text.
   */
  public void text_color(TextColor col) {
    fill_color(thema.text_normal);
    if (col == TextColor.option) fill_color(thema.text_option);
    if (col == TextColor.input)  fill_color(thema.text_input);
  }
  
  public void display_menu(String keyStr, String description) {
    textSize(24);
    text(keyStr, x, y);
    text(": " + description, x + dx, y);
    y += dy;
  }
  
  /**
   * The first input object that is active wins, checked integer, float, filename, then string; the
   * settings menu starts only one at a time.
   */
  public void display_keyInputPrompt(String prompt) {
    fill_color(thema.text_input);
    textSize(24);

    if (inputInteger.inputing_now) {
      text(prompt + " = " + inputInteger.value, x, y);
    } else if (inputFloat.inputing_now) {
      text(prompt + " = " + inputFloat.value, x, y);
    } else if (inputFilename.inputing_now) {
      text(prompt + " = " + inputFilename.value, x, y);
    } else if (inputString.inputing_now) {
      text(prompt + " = " + inputString.value, x, y);
    }
    y += dy;
  }

  /**
   * Notes use a smaller 20 px step instead of dy.
   */
  public void display_note(String note) {
    textSize(16);
    fill_color(thema.note);
    text(note, x, y);
    y += 20;
  }
}




final int Init_PosX = 10;          // Window position
final int Init_PosY = 10;

// GUI setting
final int [][] BG_color   = {{255, 255, 255}, new int[3], {128, 128, 128}};
  /**
   * Default marker arm length in pixels.
   */
  final int Plot_size   = 5;                                                // Drawing size
/**
 * Marker colors cycled by Plot.change_color.
 */
final int [][] Plot_color = {{255, 80, 80}, {255, 255, 255}, new int[3]};
  final boolean Colorpicker_mode = false;
  final boolean Guide_line = true;
  final boolean Mousepoint_realtime = true;
// Setting definition stick file (csv, format = [Start, End, Red, Green, Blue, line width] * n)

final int [][] Define_stick = new int[0][];

/**
 * Base of exported file names; ExportFile adds the # run and the extension.
 */
final String Image_filename = "merged-";
final String [] Image_type_ext = {".jpg", ".png", ".tif", ".tga"};
final int Skip_frame_plus  = 10;       // CTRL + right arrow
final int Skip_frame_minus = 5;        // CTRL + left arrow, SHIFT slow play factor
/**
 * Milliseconds between images in preview.
 */
final int Delay_preview_per_image = 100;
final int Delay_export_per_image  = 10;                              // Delay per exported image [ms]
/**
 * Milliseconds to wait before saving the last frame of an export.
 */
final int Delay_export_after = 50;
/**
 * 0.0 shows measured distances in pixels.
 */
final float Calibration = 0.0f;
final String Cal_unit = "mm";


/**
 * Selects which set_str translations replace the English strings.
 */
final String Lang             = "ja";                         // [EN, ja]
final boolean Dark_thema      = false;
final String Version = "3.6";
final String JapaneseFont = "Meiryo";                                 // Default Meiryo
final boolean Quick_measure_mode = true;
/**
 * Size of the menu window, restored every menu frame.
 */
final int Scr_w = 800;
final int Scr_h = 760;
final String Separator = File.separator;        // Depends on the OS


  // Global variables
  ShortMessage shortMessage;
  InputInteger inputInteger;
  InputFloat inputFloat;
  InputFilename inputFilename;
  InputString inputString;

  KeyStatus keyStatus;
  Menu_status menu_status;


/**
 * All records from the last import. num counts the filled records and is set only after parsing
 * finishes; src_fullpath is the data file's folder, where renderer looks for the image files.
 */
class Data {
  OneData[] body;
  private int num;
  String src_fullpath;

  Data() {
    body = new OneData[0];
    num = 0;
    src_fullpath = "";
  }


  /**
   * Resizes body to n and fills it with empty records, resetting num and the path; when expand
   * does not give n entries, body is emptied and false is returned.
   */
  public boolean reallocate(int n) {
    if (body.length != n) {
      body = (OneData [])expand(body, n);
      if (body.length != n) {
        shortMessage.set_message("Error: Can't allocate memory");
        body = (OneData [])expand(body, 0);
        num = 0;
        return false;
      }
    }
    for (int i = 0; i < n; i++) {
      body[i] = new OneData();
    }
    src_fullpath = "";
    num = 0;
    return true;
  }

  /**
   * Prints index, filename and point count of each record to the console.
   */
  public void show_data_list(){
    if (data.num <= 0) return;
    for (int i = 0; i < data.num; i++) {
      println(i + ":" + body[i].filename + " " + body[i].num + "data");
    }
  }
}



/**
 * Reads merged files in which each line is one image: filename, an optional 14-character date-time
 * field, scale, width, height, point count, index, then that many x/y pairs. E.g.
 * "a.jpg\t0.5\t1920\t1080\t2\t0\t10\t20\t-1\t-1" gives points (20, 40) and a skipped point.
 */
class ImportFile {
  String import_folder;
  String fullpathname;
  boolean noConversion;

  ImportFile() {
    import_folder = sketchPath();
    fullpathname = null;
    noConversion = false;
  }

  /**
   * Reads the sorted .txt files one after another; each valid file replaces the previous data.
   */
  public void open_files(File[] fileList) {
    SortingFileList sortingFileList = new SortingFileList(fileList, extensionListOfText);
    fileList = sortingFileList.sort();
    for (int i = 0; i < fileList.length; i++) {
      read(fileList[i].getAbsolutePath());
    }
  }
  
  public void switch_noConversion() {
    noConversion = !noConversion;
  }
  
  /**
   * Every line must have a positive scale, a positive point count and that many x/y pairs of
   * numbers not below -1; a blank line or a short pair list fails the whole file.
   */
  public boolean validation(String fname) {
    String [] lines = loadStrings(fname);     // Original .csv data
    if (lines == null) return false;

    for (int i = 0; i < lines.length; i++) {
      CsvStrings csv = new CsvStrings(lines[i]);

      if (!csv.next()) return false;                     // Blank line
      csv.next();
      // After the filename, a 14-character field is taken as date and time, so the scale is the
      // field after it.
      if (csv.field.length() == 14) csv.next();         // Skip a date and time field
      if (!csv.is_float()|| csv.value <= 0) return false;  // scale
      csv.next();
      csv.next();
      csv.next();
      if (!csv.is_float() || PApplet.parseInt(csv.value) <= 0) return false;                           //  Number of data
      int num=PApplet.parseInt(csv.value);
      csv.next();  // indexNo

      for (int j = 0; j < num; j++) {
        if (!csv.next()) return false;
        if (!csv.is_float()|| PApplet.parseInt(csv.value) < -1) return false;

        if (!csv.next()) return false;
        if (!csv.is_float()|| PApplet.parseInt(csv.value) < -1) return false;

      }
    }
    return true;
  }

  public boolean read(String fname) {
    boolean noConversion = im_file.noConversion;
    
    if (!validation(fname)) {
      shortMessage.set_message(get_str("validation_error"));
      return false;
    }

    String [] lines = loadStrings(fname);
    if (lines == null) {
      shortMessage.set_message(get_str("error_nodata"));
      return false;
    }

    // From here on the old data is discarded, so a file that passed validation is committed even
    // if later parsing finds odd values.
    fullpathname = fname;
    // The preview's position belongs to the old data, so a running preview ends here.
    ci.preview.stop_preview();
    if (!data.reallocate(lines.length)) return false;

    for (int i = 0; i < lines.length; i++) {
      CsvStrings csv = new CsvStrings(lines[i]);
      
      csv.next();
      data.body[i].filename = csv.field;
      csv.next();
      if (csv.field.length() == 14) csv.next();          // Skip a date and time field
      data.body[i].scale   = csv.value;
      csv.next();
      data.body[i].org_width  = PApplet.parseInt(csv.value);
      csv.next();
      data.body[i].org_height = PApplet.parseInt(csv.value);
      csv.next();  
      int num=PApplet.parseInt(csv.value);
      csv.next();            // indexNo

      for (int j = 0; j < num; j++) {
        csv.next();
        int x = PApplet.parseInt(csv.value);
        if (!noConversion && x != -1) x = PApplet.parseInt((float)x/(float)data.body[i].scale);  // Change coordinates by scale rate; -1 (skip) stays
        csv.next();
        int y = PApplet.parseInt(csv.value);
        if (!noConversion && y != -1) y = PApplet.parseInt((float)y/(float)data.body[i].scale);
        data.body[i].add_point(x, y);                       // colors can be ignored
      }
      // num equals the count of points just added.
      data.body[i].num = num;
    }
    data.num = lines.length;
    
    File fp = new File(fullpathname);
    data.src_fullpath = fp.getParent();
    // Export numbering width is the digit count of the record count, at least 4: 12345 records
    // give 5, 250 give 4.
    ex_file.order10  = PApplet.parseInt(log(data.num) / log(10.0f)) + 1;
    if (ex_file.order10 < 4) ex_file.order10 = 4;
    // Each import sets the export folder to the data file's folder.
    ex_file.set_export_information(data.src_fullpath);
    shortMessage.set_message("Data imported: " + fullpathname + " " + data.num + " lines");
    return true;
  }
}



/**
 * Builds the saveFrame path: folder, base name, a run of # that saveFrame fills with the frame
 * index, and the chosen extension.
 */
class ExportFile {
  String export_folder;
  String image_filename;
  int order10;
  String fullpathname;
  int image_type;                                      // 0:jpg, 1:png, 2:tif, 3:tga
  
  ExportFile() {
    export_folder = sketchPath();
    order10 = 4;
    image_type = 0;
    image_filename = Image_filename;                            // Global variable
    set_export_information(null);
  }

  // When selecting the folder for exporting as image files
  public void set_export_information(String ex_folder) {
    // At least three # characters so short exports still get zero-padded numbers.
    if (order10 < 3) order10 = 3;
    String format = "";
    for (int i = 0; i < order10; i++) {
      format += "#";        
    }
    if (ex_folder != null) export_folder = ex_folder;
    File f = new File(export_folder, image_filename + format + Image_type_ext[image_type]);        
    fullpathname = f.getAbsolutePath();
  }

  /**
   * An export is a preview with export enabled; post_process saves each frame and stops after the
   * last one.
   */
  public void start_export() {
    if (data.num == 0) {
      shortMessage.set_message("Export aborted : No data");
      return;
    }
    shortMessage.clear();
    ci.preview.start_preview(true);
  }
  
  /**
   * Cycles through the four extensions and rebuilds the path so the next export uses the new type.
   */
  public void change_image_type() {
    if (++image_type >= Image_type_ext.length) image_type = 0;
    set_export_information(null);    
  }
  
}


/**
 * Names indexed by Plot.mode.
 */
final String [] plotName  = {"none", "cross", "circle", "circlefill", "rect", "rectfill", "scope", "scopefill"};

final String [] extensionListOfImage = {"jpg", "jpeg", "gif", "tga", "png"};
/**
 * Only .txt files are taken as merged data files.
 */
final String [] extensionListOfText = {"txt"};
DropTarget dropTarget;
Component component;

/**
 * Right button: with no image shown (the menu, or a preview with images off) it opens the file
 * dialog, otherwise it continues an open measurement while paused. Left button: while paused with
 * an image it starts or ends a measurement.
 */
public void mousePressed() {
  if (mouseButton ==RIGHT) {
    if (ci.img == null) {
      selectInput(get_str("selectacombinedfile"), "fileSelected");
    } else if (ci.preview.playing == PreviewMode.pause && (ci.qm.status == 0 || ci.qm.status == 1)) {
      ci.qm.clicked(mouseX, mouseY, true);                                                             // Continuous measurement mode
    }
  } else if (mouseButton == LEFT) {
    if (ci.img != null && ci.preview.playing == PreviewMode.pause) {
      ci.qm.clicked(mouseX, mouseY, false);
   }
  }
  mouseButton = 0;
}


  enum PreviewMode {stop, playing, pause}     // stop: no preview
  
  /**
   * The main and settings menus plus six value-entry states, each of which returns to the settings
   * menu.
   */
  enum Menu_status {main, setting, sizeinputing, delayinputing, linewidthinputing, filenameinputing, calibrationinputing, calunitinputing}


/**
 * Starts the sketch by class name, passing along any command-line arguments.
 */
static public void main(String[] passedArgs) {
  String[] appletArgs = new String[] { "gokuraku_visualize" };
  if (passedArgs != null) {
    PApplet.main(concat(appletArgs, passedArgs));
  } else {
    PApplet.main(appletArgs);
  }
}
}
