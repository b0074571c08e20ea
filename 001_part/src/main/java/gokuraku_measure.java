/*
 * Lets a user click measurement points on images and saves them. This Processing sketch records
 * each click's position and color, writes each image's points to a tab-separated text file beside
 * the image, and reads that file back when the image is opened again. Mouse, key, file-dialog and
 * drag-and-drop input change shared state held in CurrentImage (image, points, plot and
 * quick-measure settings), ImportImageFile (single file or sorted folder list) and ExportFile.
 * Dialog and drop callbacks are queued and run at the start of draw(), which shows either a text
 * menu with a settings page or the image with its points, connecting lines and guide lines. A
 * quick measure mode measures distance and angle between two clicks and a color picker mode reads
 * one pixel, both copying results to the clipboard; menu texts come from a key table filled in
 * English and replaced by the language in Lang.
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
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.data.StringList;

/**
 * Holds all shared state as sketch fields; the inner classes reach each other through ci, im_file,
 * ex_file, shortMessage and menuScreen rather than through parameters.
 */
public class gokuraku_measure extends PApplet {

  /**
   * Created once in setup(); draw() and the input handlers read and change their state on every
   * frame or event.
   */
  ImportImageFile im_file;
  CurrentImage    ci;
  ExportFile ex_file;
  MenuScreen menuScreen;
  Get_string gs;

  enum Thema{
    dark,
    light
  };
  enum TextColor{
    normal,
    option,
    input
  };

  /**
   * main and setting choose which menu page draw() shows; each *inputing value means a number or
   * text is being typed, and keyPressed() feeds keys to the matching Input* object until Enter or
   * ESC ends it, then returns to setting.
   */
  enum Menu_status{
    main,
    setting,
    sizeinputing,
    maxinputing,
    linewidthinputing,
    calibrationinputing,
    calunitinputing
  };

  /**
   * The menu window size; with an image open the window takes the image size instead.
   */
  final int Scr_w = 700; // width and height of main menu screen
  final int Scr_h = 700;
  
  Menu_status menu_status;

  // Dialog and drop callbacks come on the AWT event thread; their work waits here for draw(), so
  // the image and its points change only between frames.
  ConcurrentLinkedQueue<Runnable> callbacks = new ConcurrentLinkedQueue<Runnable>();
  
  /**
   * Order matters: the Input* objects and shortMessage must exist before the menu draws prompts,
   * and gs must exist before set_strings() fills the table that every get_str() reads. drop_init()
   * comes last because it needs the native window of surface.
   */
  public void setup(){
    
    im_file = new ImportImageFile();
    ci = new CurrentImage();
    ex_file = new ExportFile();
    shortMessage = new ShortMessage();
    inputInteger = new InputInteger();
    inputFloat = new InputFloat();
    inputString = new InputString();
    inputFilename = new InputFilename();
    // Menu cursor origin (8, 48), a 150-pixel gap between key label and description, and 40 pixels
    // per line.
    menuScreen = new MenuScreen(8, 48, 150, 40);
    menu_status = Menu_status.main;
    gs = new Get_string(Lang);
    set_strings();
    surface.setLocation(Init_PosX, Init_PosY);
    PFont font=createFont(JapaneseFont, 50);
    textFont(font);
    drop_init();
  }

  /**
   * Each frame first runs queued dialog and drop work, then draws either the menu (no image open)
   * or the image with its marks, and finally the short message.
   */
  public void draw(){
    Runnable callback;
    while( (callback=callbacks.poll()) != null ) callback.run();

    // The cursor goes back to its origin every frame because every display_* call moves y down.
    menuScreen.reset();
    shortMessage.set_autoclear(true); // Default = true
      noStroke(); // Draw no line

    // The menu shows only when no image is open; in folder mode it is held back while
    // recording_now() is true, the Delay_rectime ms after an export, so the window does not switch
    // to the menu between one image and the next.
    if(ci.img==null && (!im_file.folder_mode || !ex_file.recording_now())){
      surface.setSize(Scr_w, Scr_h); // Resize window
      menuScreen.cls();
      menuScreen.dx = 170;
      menuScreen.display_title("Gokuraku measure");
      menuScreen.text_color(TextColor.normal);

      // While a value is being typed the page shows only its prompt and the value so far.
      if(menu_status==Menu_status.sizeinputing){
        menuScreen.display_keyInputPrompt(get_str("plot_size"));
      }else if(menu_status==Menu_status.maxinputing){
        menuScreen.display_keyInputPrompt(get_str("max_measure"));
      }else if(menu_status==Menu_status.linewidthinputing){
        menuScreen.display_keyInputPrompt(get_str("line_width"));
      }else if(menu_status==Menu_status.calibrationinputing){
        menuScreen.display_keyInputPrompt(get_str("calibration_coefficient"));
      }else if(menu_status==Menu_status.calunitinputing){
        menuScreen.display_keyInputPrompt(get_str("unit"));
      }else if(menu_status==Menu_status.main){
        menuScreen.text_color(TextColor.input);
        menuScreen.display_menu("[I]", get_str("import_image_files_folder"));
        menuScreen.display_menu(get_str("right_click"), get_str("select_a_imagefile"));
        menuScreen.text_color(TextColor.option);
        menuScreen.display_menu("[S]", get_str("open_submenu"));
        // "none" means no stick definitions are loaded, so consecutive points are joined instead.
        menuScreen.display_menu("[L]", get_str("import_define_stick", (ci.stick.define_stick.length==0 ? "none" : "defined")));
        String str = "";
        if(ci.qm.is_colorpicker()) str = get_str("colorpicker");
        else if(ci.qm.is_quickmeasure()) str = get_str("quickmeasure");
        else str = get_str("normalmeasure");
        menuScreen.display_menu("[M]", get_str("change_mode", str));
        menuScreen.text_color(TextColor.normal);
        menuScreen.display_menu(get_str("left_click"),  get_str("measure"));
        menuScreen.display_menu(get_str("right_click"), get_str("quit_measurement"));
        menuScreen.display_menu("Shift+(" + get_str("left") + ")", get_str("back"));
        menuScreen.display_menu( "Ctrl+(" + get_str("left") + ")", get_str("skip"));
        menuScreen.display_menu("[←][→]", get_str("previous_next"));
        menuScreen.display_menu(get_str("SPACE") + "[C]", get_str("allclear_measureddata"));
        menuScreen.display_menu("[+][-][0]", get_str("scaleupdown") + " (=" + floorN((float)ci.data.scale, 4) + ")");
        menuScreen.display_menu("[ESC]", get_str("endofmeasurement") + " / " + get_str("exit"));
        menuScreen.text_color(TextColor.option);
        // filter_no -1 means no filter, so the label stays "none"; 0 and 1 index filter_type.
        str = get_str("none"); // changefilter
        if(ci.filter_no==0) str = get_str("gray");
        else if(ci.filter_no==1) str = get_str("invert");
        menuScreen.display_menu("[F]", get_str("changefilter", str));
        menuScreen.display_menu("[D]", get_str("showdata"));
      }else if(menu_status==Menu_status.setting){
        // The settings page uses short key labels, so descriptions start closer to them.
        menuScreen.dx = 64;
        // Max measure count and line segments apply only to normal measuring, so they are listed
        // only when quick measure is off.
        if(!ci.qm.enable) menuScreen.display_menu("[M]", get_str("inputmaxmeasure", ci.max_measure));
        if(!ci.qm.enable) menuScreen.display_menu("[L]", get_str("toggledisplaylinesegment", ci.stick.enable_stick));
        menuScreen.display_menu("[T]", get_str("changeplottype", ci.plotMark.get_shape()));
        menuScreen.display_menu("[C]", get_str("changeplotcolor", ci.plotMark.color_str()));
        menuScreen.display_menu("[P]", get_str("inputplotsize", ci.plotMark.size));
        menuScreen.display_menu("[W]", get_str("inputlinewidth", ci.plotMark.lineWidth));
        menuScreen.display_menu("[G]", get_str("toggleguideline", ci.qm.guideline));
        menuScreen.display_menu("[R]", get_str("togglerealtimedisplay", ci.qm.mousepoint_realtime));
        // Calibration and unit apply only to quick measure distances, so they are listed only in
        // that mode.
        if(ci.qm.enable) menuScreen.display_menu("[N]", get_str("inputcalibrationparam", ci.qm.calibration)+":" + get_str("00ispixel"));
        if(ci.qm.enable) menuScreen.display_menu("[U]", get_str("inputunitstring", "["+ci.qm.cal_unit+"]"));
        menuScreen.text_color(TextColor.option);
        menuScreen.display_menu("[V]", get_str("toggleguithema", menuScreen.thema.dark));
        menuScreen.display_menu("[Q]", get_str("quit_submenu"));
        menuScreen.y += 8;
        menuScreen.display_note(get_str("maxmeasurenumber") + " = " + ci.max_measure + (ci.max_measure==0 ? ", "+get_str("nolimit") : ""));
        menuScreen.y += 8;
      }

    }else{
      // Image page: the window takes the image size plus a 40-pixel strip below it, where the
      // short message is drawn.
      menuScreen.fill_color(menuScreen.thema.picbg);
      // With autoclear off the last message stays visible in the strip after its Delay_message ms.
      shortMessage.set_autoclear(false);
      surface.setSize(ci.img.width, ci.img.height + 40); // Resize window
      surface.setVisible(true);
      rect(0, 0, width, height); // Draw background
      // During the brief recording window after an export only the background is drawn, not the
      // image.
      if(!ex_file.recording_now()) image(ci.img, 0, 0); // Draw current image

      // Layers are drawn in order (points, sticks, then quick-measure marks or guide lines), so
      // later ones cover earlier ones.
      ci.plotMark.draw_plot(ci.data);
      if(ci.stick.enable_stick) ci.stick.draw_stick(ci.data);
      // In quick measure qm.plot() draws the guide lines itself and may add one through the start
      // point; otherwise only the crosshair at the mouse is drawn.
      if(ci.qm.enable){
        ci.qm.plot(ci.qm.guideline);
      }else if(ci.qm.guideline){
        ci.plotMark.h_line();
        ci.plotMark.v_line();
      }
      if(ci.qm.mousepoint_realtime) ci.qm.mousepoint_realtime_display(ci.img);
      // Places the message baseline inside the strip under the image.
      menuScreen.y = height-16;
    }
    shortMessage.display_short_message(menuScreen.x, menuScreen.y);
  }

  /**
   * Right click ends the current image in normal mode (export, then the next folder image or a new
   * file dialog); in quick measure it takes a continuous second point. Left click measures, undoes
   * with Shift, or skips with Ctrl.
   */
  public void mousePressed(){
      if( mouseButton == RIGHT){
        // In quick measure a right click works only as a second click; with status -1 there is no
        // start point and it is ignored.
        if ( ci.qm.enable && ci.img!=null){
          if ( ci.qm.enable && (ci.qm.status==0 || ci.qm.status==1) ) ci.qm.clicked(mouseX, mouseY, true);
        }else{
          // Exports the points, if any, and closes the image before the next one is opened.
          ex_file.flush_data();
          if ( im_file.folder_mode ){
            // next_image() returns null after the last file, and the folder session then ends back
            // at the menu.
            if ( im_file.next_image() == null ) im_file.quit_folder_mode();
          }else{
            open_fileselector();
          }
        }
      }else if(mouseButton == LEFT && ci.img!=null){
        if(!ci.qm.enable){
          // keyCode still holds the last key pressed, so holding Shift or Ctrl while clicking
          // chooses back or skip.
          if( keyPressed && keyCode==SHIFT ) ci.back();
          else if ( keyPressed && keyCode==CONTROL ) ci.skip();
          else ci.measure(mouseX, mouseY);
        }else{
          ci.qm.clicked(mouseX, mouseY, false);
        }
      }
      mouseButton = 0;
  }

  /**
   * Keys go first to an unfinished number or text entry, then to the main page or the settings
   * page. Setting key to '\0' stops Processing from closing the sketch on ESC, so ESC can cancel
   * an entry or leave the submenu.
   */
  public void keyPressed(){
        if(menu_status==Menu_status.sizeinputing){
          // keyin() returns false once Enter or ESC ends the entry, and halt marks ESC, which
          // keeps the old value. Example: starting from 5, typing 1, 2, Enter gives 512; values
          // below 1 are refused, so 0 keeps the old size.
          if(!inputInteger.keyin(key)){
            if(!inputInteger.halt){
              int num = inputInteger.value;
              if(num>=1) ci.plotMark.size = num;
              shortMessage.set_message("Change plot size to " + ci.plotMark.size); // true:display on the console
            }
            menu_status = Menu_status.setting;
            key = '\0';
          }
        }else if(menu_status==Menu_status.maxinputing){
          if(!inputInteger.keyin(key)){
            if(!inputInteger.halt){
              int num = inputInteger.value;
              // Here 0 is accepted and means no limit.
              if(num>=0) ci.max_measure = num;
              shortMessage.set_message("Change max measure to " + ci.max_measure); // true:display on the console
            }
            menu_status = Menu_status.setting;
            key = '\0';
          }
        }else if(menu_status==Menu_status.linewidthinputing){
          if(!inputInteger.keyin(key)){
            if(!inputInteger.halt){
              int num = inputInteger.value;
              if(num>=1) ci.plotMark.lineWidth = num;
              shortMessage.set_message("Change line width to " + ci.plotMark.lineWidth); // true:display on the console
            }
            menu_status = Menu_status.setting;
            key = '\0';
          }
        }else if(menu_status==Menu_status.calibrationinputing){
          if(!inputFloat.keyin(key)){
            if(!inputFloat.halt){
              // A cleared or unparsable entry keeps the old calibration.
              ci.qm.calibration = parseFloat(inputFloat.value, ci.qm.calibration);
              shortMessage.set_message("Change calibration to " + ci.qm.calibration); // true:display on the console
            }
            menu_status = Menu_status.setting;
            key = '\0';
          }
        }else if(menu_status==Menu_status.calunitinputing){
          if(!inputString.keyin(key)){
            if(!inputString.halt){
              String str = inputString.value;
              if(str.length() >= 0) ci.qm.cal_unit = str;
              shortMessage.set_message("Change calibration unit to [" + ci.qm.cal_unit + "]"); // true:display on the console
            }
            menu_status = Menu_status.setting;
            key = '\0';
          }
        }else if(menu_status==Menu_status.main){
          // For letter keys keyCode is the upper-case code, so 'i' and 'I' both reach case 'I'.
          switch(keyCode){
            // The arrow keys move through the folder list: retry_image() goes back one file and
            // skip_image() goes forward one.
            case LEFT:
              im_file.retry_image();
              break;
            case RIGHT:
              im_file.skip_image();
              break;
            case ESC:
              // With no image open, ESC quits. With one open, ESC exports, ends the folder session
              // and clears key so the sketch keeps running.
              if(ci.img==null){
                terminate();
                break;
              }
              ex_file.flush_data();
              if(im_file.folder_mode) im_file.quit_folder_mode();
              key = '\0';
              break;

            case 'I':
              // The folder dialog opens at the last chosen folder; its callback folderSelected()
              // arrives on another thread and queues its work.
              File fp = new File(im_file.folder_mode_folder);
              selectFolder(get_str("selectaimagefolder"), "folderSelected", fp);
              break;
            case 'D':
              show_alldata();
              break;
            case 'L':
              selectInput(get_str("selectadefinestickfile"), "stickSelected");
              break;

            // Space and C both empty the points held for the current image; no file is written
            // here.
            case ' ':
            case 'C':
              ci.data.points_clear();
              shortMessage.set_message("All clear measured data");
              break;
            // As key codes, 'm' and 'k' equal the numeric keypad minus and plus, and '`' the
            // keypad 0, so those keys work too. Each step divides or multiplies the scale by
            // Scale_rate (1.5), and rescale(0.0) returns to 1.0.
            case '-':
            case 'm':
              ci.rescale(1.0/Scale_rate);
              break;
            case '+':
            case ';':
            case 'k':
              ci.rescale(Scale_rate);
              break;
            case '0':
            case '`':
              ci.rescale(0.0);
              break;

            // change_filter() steps from -1 (none) to 0 (GRAY), 1 (INVERT) and back to -1, and the
            // label follows filter_name.
            case 'F': // change filter
              {
                ci.change_filter();
                String fstr = "none";
                if(ci.filter_no>=0) fstr = filter_name[ci.filter_no];
                shortMessage.set_message("Change filter to " + "["+fstr+"]");
              }
              break;

            case 'M': // change measure mode
              {
                String s = "Change measure mode to ";
                // Cycle order: normal, quick measure, color picker, then normal again.
                ci.qm.switch_measure_mode();
                if(ci.qm.is_colorpicker()) s += "Color picker";
                else if(ci.qm.is_quickmeasure()) s += "Quick measure";
                else s += "Normal measure";
                s += " mode";
                shortMessage.set_message(s);
              }
              break;
            case 'S':
              menu_status = Menu_status.setting;
              break;
          }
        }else if(menu_status==Menu_status.setting){
          switch(keyCode){
            case 'G':
              ci.qm.switch_guide_line();
              shortMessage.set_message("Toggled guide line : " + ci.qm.guideline);
              break;
            case 'L':
              // Keys for the other measuring mode are ignored, matching the entries the settings
              // page shows.
              if(ci.qm.enable) break;
              ci.stick.switch_enable_stick();
              shortMessage.set_message("Toggled enable line segment : " + ci.stick.enable_stick);
              break;
            case 'T':
              ci.plotMark.change_shape();
              shortMessage.set_message("Change plot type to " + ci.plotMark.get_shape());
              break;
            case 'P':
              // Entries start from the current value, so typed digits append to it; Space first
              // clears it to 0.
              inputInteger.start(ci.plotMark.size);
              menu_status = Menu_status.sizeinputing;
              break;
            case 'C':
              ci.plotMark.change_color();
              shortMessage.set_message("Change plot color to " + ci.plotMark.color_str());
              break;
            case 'W': // linewidth
              inputInteger.start(ci.plotMark.lineWidth);
              menu_status = Menu_status.linewidthinputing;
              break;
            case 'R':
              ci.qm.switch_mousepoint_realtime();
              shortMessage.set_message("Toggled mousepoint realtime : " + ci.qm.mousepoint_realtime);
              break;
            case 'M':
              if(ci.qm.enable) break;
              inputInteger.start(ci.max_measure);
              menu_status = Menu_status.maxinputing;
              break;
            case 'N':
              if(!ci.qm.enable) break;
              // The calibration is edited as text made by nf() and parsed back when the entry
              // ends.
              inputFloat.start(nf(ci.qm.calibration));
              menu_status = Menu_status.calibrationinputing;
              break;
            case 'U':
              if(!ci.qm.enable) break;
              inputString.start(ci.qm.cal_unit);
              menu_status = Menu_status.calunitinputing;
              break;
            case 'V':
              menuScreen.thema.switch_thema();
              shortMessage.set_message("Toggled thema to " + (menuScreen.thema.dark ? get_str("darkthema") : get_str("lightthema")));
              break;
            // Q or ESC return to the main page; key is cleared below so ESC does not end the
            // sketch.
            case 'Q':
            case ESC:
              menu_status = Menu_status.main;
              break;
          }
          key = '\0';
        }
  }

  public void open_fileselector(){
        // selectInput() shows the dialog and later calls fileSelected(File) by name.
        selectInput(get_str("selectaimagefile"), "fileSelected"); // Opens file chooser
  }

  /**
   * Called by name from selectInput(), with null when the dialog is cancelled; the work is queued
   * for draw(). The previous image's points are exported first, and a cancel leaves no image,
   * which sends draw() back to the menu.
   */
  public void fileSelected(File selection){
    callbacks.add(() -> {
      ex_file.flush_data();
      if(selection==null){
        ci.img = null;
      }else{
        im_file.load(selection.getAbsolutePath());
      }
    });
  }
  public void folderSelected(File selection){
    // ImportImageFile.folderSelected() ignores null, so a cancelled folder dialog changes nothing.
    callbacks.add(() -> im_file.folderSelected(selection));
  }
  /**
   * A cancelled dialog empties the stick definitions, so points are again joined in order.
   */
  public void stickSelected( File selection){
    callbacks.add(() -> {
      if(selection==null){
        ci.stick.clearDefineStick();
        return;
      }
      ci.stick.readDefineStick(selection.getAbsolutePath());
    });
  }

  /**
   * Exports any pending points before exit() so the last image's data is kept.
   */
  public void terminate(){
    ex_file.flush_data();
    println("Exit program.");
    exit();
  }

  /**
   * Prints to the console only; skipped points show as -1 , -1.
   */
  public void show_alldata(){
    if(ci.img==null) return;
    println("[Data]");
    int n = 0;
    if(ci.data.num>0){
      for(n=0; n<ci.data.num; n++) println(n + " : " + ci.data.px[n] + " , " +  ci.data.py[n]);
    }else{
      println("no data");
    }
  }

  // Dropped files: open the image files, or the folder if only a folder was dropped
  public void fileSelected(List<File> fs){
    // Runs from draw() through the drop queue. Dropped folders are set aside; if any files were
    // dropped they open in folder mode, filtered to images and sorted, and the folders are
    // ignored. Only when no files came is a folder opened, the last one in the list.
    File[] fileList = new File[0];
    File oneDirectory = null;
    for(File f : fs){
      if(f.isDirectory()){
        oneDirectory = f;
        continue;
      }
      fileList = (File[])append(fileList, f);
    }
    if(fileList.length==0){
      if(oneDirectory!=null) im_file.folderSelected(oneDirectory);
      return;
    }
    im_file.open_files(fileList);
  }

  /**
   * Shown in the menu title.
   */
  final String Version = "3.6";

  final String JapaneseFont = "Meiryo";

  /**
   * How long a click message stays and blocks realtime messages.
   */
  final int Delay_message = 2000;  // [ms]
  final String Separator = File.separator;

  ShortMessage shortMessage;
  InputInteger inputInteger;
  InputFloat   inputFloat;
  InputFilename  inputFilename;
  InputString    inputString;

  KeyStatus keyStatus;

  /**
   * Cuts down to n decimals: floorN(1.23456, 4) gives 1.2345; used for the scale shown on the menu
   * and in messages.
   */
  public float floorN(float f, int n){ return floor(f * pow(10,n)) / pow(10,n); }

  public String color2str(int r, int g, int b){
    return "["+r+","+g+","+b+"]";
  }

  /**
   * Compares h/w exactly: 640x480 gives 0.75 and "4:3(Warning)", 1920x1080 gives 0.5625 and
   * "16:9"; any other ratio is reported as "1:" plus the ratio with a warning.
   */
  public String aspect_ratio(int w, int h){
    float ratio = (float)h/w;
    if(ratio==0.75) return "4:3(Warning)";
    else if(ratio==0.5625) return "16:9";
    return "1:" + nf(ratio) + "(Warning)";
  }

  /**
   * Matched without the period and case-insensitively by SortingFileList.
   */
  final String[] extensionListOfImage = { "jpg", "jpeg", "gif", "tga", "png" };
  final String[] extensionListOfText  = { "txt" };

  /**
   * Turns a raw file array into the list of image paths that folder mode steps through.
   */
  class SortingFileList{
    StringList fList = new StringList();

    /**
     * Every kept file keeps its own full path, so files may come from several folders, or none.
     * Folders and names whose extension is not in extList are dropped.
     */
    SortingFileList(File[] fs, String[] extList){
      for(int i=0; i<fs.length ; i++ ) if(!fs[i].isDirectory()) fList.append(fs[i].getAbsolutePath());
      // Walking backwards lets remove(i) drop an entry without shifting the entries still to be
      // checked.
      for(int i=fList.size()-1 ; i>=0 ; i-- ){
        boolean flag = false;
        for(int j=0; j<extList.length ; j++ ) if(getExtension(fList.get(i)).toUpperCase().equals(extList[j].toUpperCase())){ flag = true; break; } // case-insensitive
        if(!flag) fList.remove(i);
      }
    }
    /**
     * Returns the text after the last period: "a/photo.v2.PNG" gives "PNG"; a name with no period,
     * or ending in one, gives "".
     */
    public String getExtension(String str) {
      if (str.indexOf(".") == -1) return "";
      else if (str.indexOf(".") == str.length() - 1) return ""; // period is the last character
      else {
        for (int i = str.length() - 1; i >= 0; i--) if (str.charAt(i) == 46) /*46=period(.)*/ return str.substring(i + 1); // Get after period and return
        return "";           // Returns "" if failed
      }
    }
    /**
     * Orders the full paths as strings, so "img10.png" comes before "img2.png"; the result is a
     * File array of exactly fList.size() entries.
     */
    public File[] sort(){
      fList.sort();
      File[] f = new File[0];
      f = (File[])expand( f, fList.size() );
      for(int i=0; i<fList.size() ; i++ ) f[i] = new File(fList.get(i));
      return f;
    }
    public void showFileList(){
      for(int i=0; i<fList.size() ; i++ ) println(i + ":" + fList.get(i));
    }
  }
  /**
   * Orders names by the number at the end of the name, ignoring the extension and leading zeros.
   */
  class CompareString{
    String number1 = "";
    String number2 = "";

    /**
     * Example: "img012.png" against "img9.png" leaves "12" and "9"; the longer digit string is
     * larger, so the result is 1. Equal lengths are compared digit by digit, and a name with no
     * trailing digits counts as "0".
     */
    public int compare(String str1, String str2){
      if(str1==null) str1 = "";
      if(str2==null) str2 = "";
      str1 = removeExtension(str1);
      str2 = removeExtension(str2);
      str1 = getNumbers(str1);
      str2 = getNumbers(str2);
      str1 = trimLeft(str1);
      str2 = trimLeft(str2);
      if (str1.equals(str2)) return 0;
      if (str1.length() > str2.length()) return 1;
      if (str1.length() < str2.length()) return -1;
      for (int i=0; i<str1.length(); i++) {
        int n1 = str1.charAt(i);
        int n2 = str2.charAt(i);
        if (n1 > n2) return 1;
        if (n1 < n2) return -1;
      }
      return 0;
    }
    public String getExtension(String str) {
      if (str.indexOf(".") == -1) return "";
      else if (str.indexOf(".") == str.length() - 1) return ""; // period is the last character
      else {
        for (int i = str.length() - 1; i >= 0; i--) if (str.charAt(i) == 46) /*46=period(.)*/ return str.substring(i + 1); // Get after period and return
        return "";           // Returns "" if failed
      }
    }
    /**
     * Cuts at the last period; with none, the string comes back whole.
     */
    public String removeExtension(String str) {
      for (int i = str.length() - 1; i >= 0; i--) if (str.charAt(i) == 46) /*46=period(.)*/ return str.substring(0, i); // string up to period.
      return str;          // return original string
    }
    /**
     * Collects the run of digits at the end, scanning backwards until the first non-digit.
     */
    public String getNumbers(String str){
      String ret = "";
      for(int i=str.length()-1; i>=0; i--){
        char c = str.charAt(i);
        if( c <= '9' && c >= '0' ) ret = c + ret;
        else break;
      }
      return ret;
    }
    /**
     * Drops leading zeros; an empty or all-zero string becomes "0", so such values compare equal.
     */
    public String trimLeft(String str){
      for(int i=0; i<str.length(); i++) if(str.charAt(i) != '0') return str.substring(i);
      return "0";
    }
  }


  /**
   * Reads one tab-separated line field by field: str holds the current field's text and value its
   * number, NaN when the field is not numeric.
   */
  class CsvStrings{
    String text;
    String str;
    float  value;

    CsvStrings(String text){ set(text); }
    public void set(String text){
      // The added tab makes the last field end in a separator like the others: "1.0\t640" becomes
      // "1.0\t640\t", read as "1.0" and "640", after which next() returns false at the lone tab.
      this.text = text + "\t";
      value = parseFloat("NaN");
    }
    public boolean next(){
      if(text.indexOf("\t")==-1) return false; // Errror: No separator
      if(text.length()==0) return false; // Error: Empty string
      if(text.equals("\t")) return false; // End
      str = text.substring(0, text.indexOf("\t"));
      value = parseFloat(str);
      text = text.substring(text.indexOf("\t")+1);
      return true;
    }
    /**
     * NaN is the only float not equal to itself, so this returns false exactly when the field was
     * not a number.
     */
    public boolean is_float(){ // float("Nan")=Nan, float("Hello")=Nan
      if(this.value != value) return false;
      return true;
    }
  }

  /**
   * Reads a data file written by ExportFile.export_data() back into a OneData, so an image opened
   * again shows its earlier points.
   */
  class ImportMeasuredFile{
    String import_folder;

    ImportMeasuredFile(){
      import_folder = sketchPath();
    }

    // These data are considered to be appropriate, but not necessarily valid for checking of duplicate pixels, etc.
    public boolean validation(String fname){
      File fp = new File(fname);
      if(!fp.isFile()) return false; // File-not-found
      String[] lines;
      if( (lines=loadStrings(fname)) == null ) return false;
      if(lines.length < 2) return false;

      CsvStrings csv = new CsvStrings(lines[0]);
      csv.next();
      if(!csv.is_float() || csv.value<=0 ) return false; // Error: scale
      csv.next();
      if(!csv.is_float() || parseInt(csv.value)<=0 ){
        if(parseInt(csv.value) < 0 ) return false;
        shortMessage.set_message("[" + fname + "] Warning: org_width == 0");
      }
      csv.next();
      if(!csv.is_float() || parseInt(csv.value)<=0 ){
        if(parseInt(csv.value) < 0 ) return false;
        shortMessage.set_message("[" + fname + "] Warning: org_height == 0");
      }
      csv.set(lines[1]);
      csv.next();
      if(!csv.is_float() || parseInt(csv.value)!=0 ) return false;

      return true;
    }

    public OneData read(String fname){ return read(fname, false); }
    /**
     * Returns null when validation fails or any point row is out of order or too short; otherwise
     * the header's scale, size, file name and date are kept and each row adds one point with its
     * color.
     */
    public OneData read(String fname, boolean noConvert){

      if(!validation(fname)) return null;
      String[] lines;
      if( (lines=loadStrings(fname)) == null ) return null;
      OneData onedata = new OneData();

      CsvStrings csv = new CsvStrings(lines[0]);
      csv.next();
      onedata.scale = csv.value;
      csv.next();
      onedata.org_width = parseInt(csv.value);
      csv.next();
      onedata.org_height = parseInt(csv.value);
      // A missing field leaves str at the one before, so next() is checked too.
      if(csv.next() && csv.str.length() > 0 ) onedata.filename = csv.str;
      else onedata.filename = "";
      if(csv.next() && csv.str.length() > 0 ) onedata.dateString = csv.str;
      else onedata.dateString = "";

      int px = 0;
      int py = 0;
      int col_R;
      int col_G;
      int col_B;
      // Row i must carry index i-1; a file with rows 0, 1, 3 stops at the third row and nothing is
      // imported.
      for(int i=1; i<lines.length; i++){
        csv.set(lines[i]);
        csv.next();
        if(parseInt(csv.value)!=(i-1)){
          shortMessage.set_message("Error: データ形式が正しくない（No.が一致しない）");
          return null;
        }
        csv.next();
        px = parseInt(csv.value);
        if( !noConvert ) parseInt((float)px / (float)onedata.scale);
        csv.next();
        py = parseInt(csv.value);
        if( !noConvert ) parseInt((float)py / (float)onedata.scale);
        csv.next();
        col_R = parseInt(csv.value);
        csv.next();
        col_G = parseInt(csv.value);
        // The blue field must exist, so a row with fewer than six fields is rejected.
        if(!csv.next()){
          shortMessage.set_message("Error: データ形式が正しくない（一行のデータ数が少ない)");
          return null;
        }
        col_B = parseInt(csv.value);

        onedata.add_point(px, py, col_R, col_G, col_B); // could be overlaped pixel
      }

      File fp = new File(fname);
      // An empty name field is replaced by the data file's own name.
      if (onedata.filename.length()==0) onedata.filename = fp.getName();

      return onedata;
    }
  }

  /**
   * Points of one image as parallel arrays: index n of px, py and col_R/G/B describe the same
   * point, and num equals their length after add_point(). A skipped point is stored as (-1, -1)
   * with color 0, 0, 0.
   */
  class OneData{
    String filename;
    String dateString;
    int org_width;
    int  org_height;
    /**
     * Display scale at which px/py were taken; all_clear() does not reset it, so it carries over
     * to the next image.
     */
    double scale;
    int  num;
    int[] px    = new int[0];
    int[] py    = new int[0];
    int[] col_R = new int[0];
    int[] col_G = new int[0];
    int[] col_B = new int[0];
    OneData(){
      filename = "";
      org_width = 0;
      org_height = 0;
      scale = 1.0;
      num = 0;
    }
    public void add_point(int _px, int _py){
      add_point(_px, _py, 0, 0, 0);
    }
    /**
     * All five arrays grow by one together, and num is set from their new length.
     */
    public void add_point(int _px, int _py, int _col_R, int _col_G, int _col_B){
      px = append(px, _px);
      py = append(py, _py);
      col_R = append(col_R, _col_R);
      col_G = append(col_G, _col_G);
      col_B = append(col_B, _col_B);
      num = px.length;
    }
    /**
     * Drops the last element of each array but leaves num unchanged; CurrentImage.back() lowers
     * num before calling it.
     */
    public void delete_point(){
      px    = shorten(px);
      py    = shorten(py);
      col_R = shorten(col_R);
      col_G = shorten(col_G);
      col_B = shorten(col_B);
    }
    public void points_clear(){
      num = 0;
      px    = expand(px, 0);
      py    = expand(py, 0);
      col_R = expand(col_R, 0);
      col_G = expand(col_G, 0);
      col_B = expand(col_B, 0);
    }
    /**
     * Keeps scale, so the chosen zoom stays for the next image.
     */
    public void all_clear(){
      filename = "";
      org_width = 0;
      org_height = 0;
      points_clear();
    }

    /**
     * Sets the color of the most recent point from img at (x, y). With no points it does nothing,
     * and an index past the pixel array leaves the color at 0, 0, 0. red(), green() and blue()
     * here are the PApplet methods taking a color.
     */
    public void get_color( PImage img, int x, int y ){
      if( num <= 0 ) return;
      int idx = x + y * img.width;
      if( idx >= img.pixels.length ) return;
      int c = img.pixels[idx];
      col_R[num-1] = parseInt(red(c));
      col_G[num-1] = parseInt(green(c));
      col_B[num-1] = parseInt(blue(c));
    }
    public String col2str(int n){
      if(n>=num) return "";
      return color2str(col_R[n], col_G[n], col_B[n]);
    }

    /**
     * Counts points stored as skips, marked by px == -1.
     */
    public int countSkip(){
      int skip = 0;
      for(int i=0; i<num; i++ ) if(px[i]==-1) skip++;
      return skip;
    }
  }

  /**
   * Indexed by Plot.mode; entry 0 draws nothing and change_shape() never returns to it.
   */
  final String[] plotName = { "none", "cross", "circle", "circlefill", "rect", "rectfill", "scope", "scopefill" };
  DropTarget dropTarget;
  Component component;

  /**
   * Draws point marks, stick lines and guide lines in the current plot color; mode picks the shape
   * from plotName and p_color picks the row of Plot_color.
   */
  class Plot{
    char mode = 1;
    int size = 5;
    int p_color; // Current plot color
    int lineWidth = 1;

    public void draw_plot(OneData data){ draw_plot(data, 1.0F); }
    /**
     * Skipped points (-1) are not drawn; scale multiplies the stored coordinates, so 0.5 maps
     * (400, 300) to (200, 150). The stroke weight is set back to 1 for later drawing.
     */
    public void draw_plot(OneData data, float scale){
      int x, y;
      strokeWeight(lineWidth);
      for(int i=0; i<data.num; i++){
        x = data.px[i];
        y = data.py[i];
        if(x!=-1 && y!=-1){
          if(scale!=1.0){
            x = (int)(x*scale);
            y = (int)(y*scale);
          }
          plot(x, y);
        }
      }
      strokeWeight(1);
    }
    /**
     * Cycles through 1..7 and never back to 0.
     */
    public void change_shape(){ if(++mode>=plotName.length) mode = 1; }
    public String get_shape(){ return plotName[mode]; }
    public void change_color(){ if(++p_color> Plot_color.length-1) p_color=0; }
    /**
     * Odd modes set a fill and fall through to the outline case below them, so 3 is a filled
     * circle, 5 a filled square and 7 a filled circle with a double-size cross; noFill() first
     * keeps the even modes hollow.
     */
    public void plot(int x, int y){
      stroke(red(), green(), blue());
      noFill();
      switch(mode){
        case 0: break;
        case 1: cross(x, y); break;
        case 3: fill(red(), green(), blue());
        case 2: circle(x, y); break;
        case 5: fill(red(), green(), blue());
        case 4: rectangle(x, y); break;
        case 7: fill(red(), green(), blue());
        case 6: cross(x, y, true); circle(x, y); break;
        // An unknown mode is reset to 0, which draws nothing until the shape is changed again.
        default: mode = 0; break;
      }
    }
    public void cross(int x, int y){ cross(x, y, false); }
    /**
     * The arms reach size pixels on each side of the point, or twice that when large.
     */
    public void cross(int x, int y, boolean large){
      int s = size;
      if(large) s *= 2;
      line(x-s, y,   x+s,   y  );
      line(  x, y-s, x,     y+s);
    }
    public void circle(int x, int y){
      ellipse(x, y, size*2, size*2);
    }
    /**
     * Centered on the point with side size; CORNER mode is restored because the other rect() calls
     * draw from the top-left corner.
     */
    public void rectangle(int x, int y){
      rectMode(CENTER);
      rect(x, y, size, size);
      rectMode(CORNER);
    }
    public void stick(int x0, int y0, int x1, int y1, float scale){
      if(scale!=1.0){
        x0 = (int)(x0*scale);
        x1 = (int)(x1*scale);
        y0 = (int)(y0*scale);
        y1 = (int)(y1*scale);
      }
      noFill();
      line(x0, y0, x1, y1);
    }
    /**
     * Horizontal crosshair line through the mouse across the whole window.
     */
    public void h_line(){
      stroke(red(), green(), blue());
      line(0, mouseY, width, mouseY);
    }
    public void v_line(){
      stroke(red(), green(), blue());
      line(mouseX, 0, mouseX, height);
    }
    public String color_str(){
      return color2str(red(), green(), blue());
    }
    /**
     * These take no argument and hide the PApplet red()/green()/blue() inside Plot.
     */
    public int red(){ return Plot_color[p_color][0]; }
    public int green(){ return Plot_color[p_color][1]; }
    public int blue(){ return Plot_color[p_color][2]; }
  }

  /**
   * Draws lines between measured points: with no definitions it joins each point to the next,
   * otherwise each row {start, end, R, G, B, weight} draws one line between two point indexes in
   * its own color and width.
   */
  class Stick{
    boolean enable_stick;
    int[][] define_stick;

    Stick(){
      define_stick = Define_stick;
      enable_stick = false;
    }
    public void clearDefineStick(){
      define_stick = (int[][])expand(define_stick, 0);
    }
    /**
     * Two passes: the first checks that every line has exactly six non-negative numbers, the
     * second builds the rows and checks colors; any error keeps the previous definitions. On
     * success the lines are switched on. Example: "0\t2\t255\t0\t0\t3" joins point 0 to point 2 in
     * red, 3 pixels wide. A blank line has no field and fails the first pass.
     */
    public void readDefineStick(String fname){
      int[] onedef;
      int[][] def_stick = new int[0][];
      String[] lines;
      if( (lines=loadStrings(fname)) == null ){
        shortMessage.set_message("Can't read define_stick file");
        return;
      }
      for(int i=0; i<lines.length; i++ ){
        CsvStrings csv = new CsvStrings(lines[i]);
        for(int j=0; j<6; j++){ // must be 6 params for each lines
          if( !csv.next() || !csv.is_float() || parseInt(csv.value)<0 ){
            shortMessage.set_message("Error: format error (not integer or negative)");
            return;
          }
        }
        if(csv.next()){
          shortMessage.set_message("Error: format error (too much, 6 parameters)");
          return;
        }
      }
      for(int i=0; i<lines.length; i++ ){
        onedef = new int[6];
        CsvStrings csv = new CsvStrings(lines[i]);
        for(int j=0; j<6; j++){
          csv.next();
          onedef[j] = parseInt(csv.value);
        }
        if( onedef[0]<0 || onedef[1]<0 ){
          shortMessage.set_message("Error: format error (Start and End must be large equal 0)");
          return;
        }
        if( onedef[2]>255 || onedef[3]>255 || onedef[4]>255 ){
          shortMessage.set_message("Error: format error (color code must be 0 - 255)");
          return;
        }
        def_stick = (int[][])append(def_stick, onedef);
      }
      define_stick = def_stick;
      shortMessage.set_message("Imported define_stick file :" + define_stick.length + " data");
      enable_stick = true;
    }
    public void draw_stick(OneData data){ draw_stick(data, 1.0F); }
    /**
     * A pair with a skipped point (-1) is not drawn, and a definition naming a point not yet
     * measured waits until num passes both of its indexes.
     */
    public void draw_stick(OneData data, float scale){
      int x0,y0,x1,y1;
      if(enable_stick){
        if(define_stick.length==0){
          stroke(ci.plotMark.red(), ci.plotMark.green(), ci.plotMark.blue());
          strokeWeight(ci.plotMark.lineWidth);
          for(int i=0; i<data.num-1; i++){
            x0 = data.px[  i];
            y0 = data.py[  i];
            x1 = data.px[i+1];
            y1 = data.py[i+1];
            if(x0!=-1 && y0!=-1 && x1!=-1 && y1!=-1){
              if(scale!=1.0) ci.plotMark.stick(x0, y0, x1, y1, scale);
              else ci.plotMark.stick(x0, y0, x1, y1, 1.0F);
            }
          }
        }else{
          int start, end, r, g, b, weight;
          for(int i=0; i<define_stick.length; i++ ){
            start  = define_stick[i][0];
            end    = define_stick[i][1];
            r      = define_stick[i][2];
            g      = define_stick[i][3];
            b      = define_stick[i][4];
            weight = define_stick[i][5];
            if( start<data.num && end<data.num ){
              x0 = data.px[start];
              y0 = data.py[start];
              x1 = data.px[end];
              y1 = data.py[end];
              if(x0!=-1 && y1!=-1 && x1!=-1 && y1!=-1){
                stroke(r, g, b);
                strokeWeight(weight);
                if(scale!=1.0) ci.plotMark.stick(x0, y0, x1, y1, scale);
                else ci.plotMark.stick(x0, y0, x1, y1, 1.0F);
              }
            }
          }
        }
        strokeWeight(1);
      }
    }
    public void switch_enable_stick(){
      enable_stick = !enable_stick;
    }
  }

  /**
   * A text cursor: each display_* call draws at (x, y) and moves y down by dy, so each line goes
   * below the last; reset() returns to the origin every frame.
   */
  class MenuScreen{
    int x;
    int y;
    private int dx;
    private int dy;
    private int x_org;
    private int y_org;
    Gui_thema thema;

    MenuScreen( int x0, int y0, int dx0, int dy0 ){
      x     = x0;
      x_org = x0;
      y     = y0;
      y_org = y0;
      dx    = dx0;
      dy    = dy0;
      thema = new Gui_thema(Dark_thema);
    }
    public void reset(){
      x = x_org;
      y = y_org;
    }
    public void fill_color(int[] col){
      fill( col[0], col[1], col[2] );
    }
    public void cls(){
      fill_color(thema.bg);
      rect(0, 0, Scr_w-1, Scr_h-1);
    }
    public void display_title(String title){
      fill_color(thema.title);
      textSize(28);
      text( title + " (@sample_user) Ver." + Version, x, y ); y += dy;
    }
    public void display_subtitle(String subtitle){
      textSize(18);
      text(subtitle, x, y); y += dy;
    }
    public void text_color( TextColor col ){
      fill_color( thema.text_normal );
      if( col == TextColor.option ) fill_color( thema.text_option );
      if( col == TextColor.input  ) fill_color( thema.text_input  );
    }
    public void display_menu(String keyStr, String description){
      textSize(24);
      text(keyStr, x, y);
      text( ": " + description, x+dx, y); y += dy;
    }
    /**
     * Shows the value of whichever entry is open; keyPressed() starts only one at a time.
     */
    public void display_keyInputPrompt(String prompt){
      fill_color( thema.text_input );
      textSize(24);
      if( inputInteger.inputing_now ){
        text( prompt + " = " + inputInteger.value, x, y ); // Put the integer which you have input by key-input
      }else if( inputFloat.inputing_now ){
        text( prompt + " = " + inputFloat.value, x, y ); // Put the float which you have input by key-input
      }else if( inputFilename.inputing_now ){
        text( prompt + " = " + inputFilename.value, x, y ); // Put the filename which you have input by key-input
      }else if( inputString.inputing_now ){
        text( prompt + " = " + inputString.value, x, y ); // Put the string which you have input by key-input
      }
      y += dy;
    }

    public void display_note(String note){
      textSize(16);
      fill_color( thema.note );
      text( note, x, y );
      y += 20;
    }
  }

  /**
   * Holds the color set of the dark or light look; switch_thema() flips dark and swaps all arrays
   * at once.
   */
  class Gui_thema{
    boolean dark;
    int[] title;
    int[] bg;
    int[] text_normal;
    int[] text_option;
    int[] text_input;
    int[] note;
    int[] shortmsg;
    int[] picbg;

    Gui_thema(boolean dark_thema){
      dark = dark_thema;
      if(dark) change2dark();
      else change2light();
    }
    public void change2dark(){
        title = Dark_title;
        bg    = Dark_bg;
        text_normal = Dark_textcolor_normal;
        text_option = Dark_textcolor_option;
        text_input  = Dark_textcolor_input;
        note = Dark_note;
        shortmsg = Dark_shortmsg;
        picbg = Dark_picbg;
    }
    public void change2light(){
        title = Light_title;
        bg    = Light_bg;
        text_normal = Light_textcolor_normal;
        text_option = Light_textcolor_option;
        text_input  = Light_textcolor_input;
        note = Light_note;
        shortmsg = Light_shortmsg;
        picbg = Light_picbg;
    }
    public void switch_thema(){
        dark = !dark;
        if(dark) change2dark();
        else change2light();
    }
  }

  /**
   * Digit entry driven by keyPressed(): keyin() returns true while typing goes on and false once
   * Enter or ESC ends it.
   */
  class InputInteger{
    boolean inputing_now = false;
    boolean halt = false;
    int value = 0;

    public void start(){ start(0); }
    public void start(int init){
      inputing_now = true;
      halt = false;
      value = init;
    }
    public void end(){
      inputing_now = false;
      if(value < 0) value = 0;
    }
    public boolean keyin(char c){
      // '0' is code 48, so code is the digit's value: '7' gives 7, and a value of 51 becomes 517.
      int code = c-48;
      if(code>=0 && code <=9 ){
        value = value * 10 + code;
      }else if(c=='\b'){ // Backspace removes the last digit
        value /= 10;
      }else if(c=='\n' ){
        end();
      }else if(c==' ' ){
        value = 0;
      }else if(c==ESC){
        halt = true;
        end();
        shortMessage.set_message("Canceled");
      }
      return inputing_now;
    }
  }

  /**
   * Accepts digits, '-' and a '.' only while the text plus the period still parses, so "1.5"
   * refuses a second period, and a leading period is refused because "." alone does not parse.
   */
  class InputFloat extends InputString{

    InputFloat(){ super(); }
      public boolean validation(char c){
      if(c>='0' && c <='9') return true;
      if(c=='-') return true;
      if(c=='.'){
        if(Float.isNaN(parseFloat(value+c))) return false;
        return true;
      }
      return false;
    }
  }

  /**
   * Limits names to letters, digits, '-', '(' and ')'.
   */
  class InputFilename extends InputString{

    InputFilename(){ super(); }
      public boolean validation(char c){
      if(c>='a' && c <='z') return true;
      if(c>='A' && c <='Z') return true;
      if(c>='0' && c <='9') return true;
      if(c=='-') return true;
      if(c=='(') return true;
      if(c==')') return true;
      return false;
    }
  }

  /**
   * Text entry: characters after '!' and before '~' that pass validation() are appended, and
   * subclasses narrow validation(). Backspace removes one character, Space clears, Enter ends the
   * entry and ESC cancels it with halt set.
   */
  class InputString{
    boolean inputing_now = false;
    boolean halt = false;
    String value = "";

    public void start(){ start(""); }
    public void start(String init){
      inputing_now = true;
      halt = false;
      value = init;
    }
    public void end(){
      inputing_now = false;
    }
    public boolean validation(char c){ return true; }
    public boolean keyin(char c){
      boolean err = true;
      if(c>'!' && c<'~'){
        err = false;
      }
      if(!validation(c)) err = true;

      if(!err){
        value += c;
      }else if(c==BACKSPACE){
        if(value.length() > 0) value = value.substring(0, value.length()-1);
      }else if(c==ENTER){
        end();
      }else if(c==' '){
        value = "";
      }else if(c==ESC){
        halt = true;
        end();
        shortMessage.set_message("Canceled");
      }
      return inputing_now;
    }
  }

  /**
   * Flags for Shift, Ctrl and the arrow keys, set by push() and cleared by release() with a key
   * code.
   */
  class KeyStatus{
    boolean shift;
    boolean ctrl  = false;
    boolean right;
    boolean left;

    KeyStatus(){
      shift   = false;
      right   = false;
      left    = false;
    }
    public void push(int kc){
      switch(kc){
        case SHIFT: shift = true; break;
        case CONTROL: ctrl = true; break;
        case LEFT:  left    = true; break;
        case RIGHT: right   = true; break;
      }
    }
    public void release(int kc){
      switch(kc){
        case SHIFT: shift = false; break;
        case CONTROL: ctrl = false; break;
        case LEFT:  left    = false; break;
        case RIGHT: right   = false; break;
      }
    }
  }

  /**
   * One status line: set_message() shows text, prints it to the console and marks it busy for
   * Delay_message ms. Realtime messages neither print nor set busy, so they never hide a click
   * message early.
   */
  class ShortMessage{
    private int start;
    private String message;
    private boolean autoclear;
    boolean busy;
    ShortMessage(){
      start = millis();
      message = "";
      autoclear = true;
    }
    public void clear(){
       message = "";
    }
    public void set_message(String str){
      set_message(str, false, false);
    }
    public void set_message_realtime(String str){
      set_message(str, true, true);
    }
    public void set_message(String str, boolean noconsole, boolean realtime){
      message = str;
      if(!noconsole) println(str);
      start = millis();
      if(!realtime) busy = true;
    }
    public void display_short_message(int x, int y){
      // With autoclear on (the menu) nothing is drawn once the message is no longer busy; on the
      // image page autoclear is off and the last message stays.
      if( millis() - start >= Delay_message ) busy = false;
      if( autoclear && !busy ) return;
      menuScreen.fill_color(menuScreen.thema.shortmsg);
      textSize(16);
      text(message, x, y);
    }
    public void set_autoclear(boolean enable){
      autoclear = enable;
    }
  }

  /**
   * Counts the characters of the integer part, sign included, for column widths: 640 gives 3, and
   * -25.7 gives 2 digits plus 1 for the sign, so 3.
   */
  public int order(float value){
    int n = 1;
    int v = parseInt(value);
    if(v<0) v = -v;
    while( (v/=10) > 0 ) n++;
    if(n<=1) n = 1; // (0) = 1, (-1) = 2, (1) = 1, (-10) = 3
    if(value<0) n++;
    return n;
  }
  /**
   * Example: 0.05 becomes 0.5 and then 5, which reaches 1 after two steps, so it returns 2.
   */
  public int porder(double value){ // Decimal valid digits // 0.1=1, 0.01=2, 0.001=3, ...
    if(value<0.0) value = -value;
    if(value>=1.0) return 0;
    if(value==0.0) return 0;
    int i = 0;
    while(parseInt((float)value)<1){
      value *= 10.0;
      i++;
    }
    return i;
  }
  /**
   * Two-click distance and angle measuring, or one-click color picking, on the open image; status
   * holds the click stage, px/py[0] the start and px/py[1] the end. Results go to the short
   * message and, tab-separated, to the clipboard.
   */
  class QuickMeasure{
    boolean enable;
    boolean colorpicker;
    int status;
    boolean guideline = true;
    boolean mousepoint_realtime = true;
    int[] px   = {-1, -1};
    int[] py   = {-1, -1};
    String filename;
    int dx;
    int dy;
    float distance;
    float angle;
    float calibration = 0.0F;
    String cal_unit = "mm";
    Plot plotMark;
    int xorder;
    int yorder;
    int disorder;

    QuickMeasure(Plot p){
      // Color picker forces enable, since picking runs inside quick measure.
      enable     = Quick_measure_mode;
      colorpicker = Colorpicker_mode;
      status = -1; /* Un-initialized: /-1 is not click, 0 is first click, 1 is second click */
      filename = "";
      plotMark = p;
      if(colorpicker) enable = true;
    }
    /**
     * Clears the clicks for a new image and derives column widths from the sketch size: in a
     * 640x480 window xorder and yorder are 3, and the diagonal 800 gives disorder 3.
     */
    public void init(String fname){
      status = -1;
      px[1] = py[1] = px[0] = py[0] = -1;
      filename = fname;
      xorder = order(width);
      yorder = order(height);
      if(calibration==0.0) disorder = order( sqrt( pow(width  , 2.0F) + pow(height  , 2.0F) ) );
      else disorder = order( sqrt( pow(width*calibration, 2.0F) + pow(height*calibration, 2.0F) ) );
    }
    /**
     * Also clears colorpicker when quick measure is off, keeping the two flags consistent.
     */
    public boolean is_normal(){
      if(!enable){
        colorpicker = false;
        return true;
      }
      return false;
    }
    public boolean is_quickmeasure(){
      if(enable && !colorpicker) return true;
      return false;
    }
    public boolean is_colorpicker(){
      if(colorpicker){
        if(!enable) enable = true; // Already color => quick measure, But not enable
        return true;
      }
      return false;
    }
    public void switch_measure_mode(){
      if(is_colorpicker()){
        enable = false;
        colorpicker = false;
      }else if(is_quickmeasure()){
        enable = true;
        colorpicker = true;
      }else{
        enable = true;
        colorpicker = false;
      }
    }
    /**
     * Clipboard text: file name, start x and y, then either the picked R, G, B or, after the
     * second click, end x, y, distance and angle.
     */
    public String get_quick_measure_results(boolean start){
      String str = filename;
      str += "\t" + px[0] + "\t" + py[0];
      if(colorpicker){
        int[] col = xy_color(px[0], py[0]);
        if(col!=null) str += "\t" + col[0] + "\t" + col[1] + "\t" + col[2];
        return str;
      }
      if(!start) str += "\t" + px[1] + "\t" + py[1] + "\t" + distance + "\t" + angle;
      return str;
    }
    public String nfi(int v, int order){ // Like nf(v), padded with leading blanks up to the given width
      String str = nf(v);
      // Example: nfi(7, 3) gives two blanks followed by 7.
      for(int i=str.length(); i<order; i++) str = " " + str; // fill the front blanks
      return str;
    }
    /**
     * Fixed decimals, right-aligned: nff(12.5, 3, 1) pads "12.5" to "12.50", cuts it to "12.5" and
     * pads it to width 5 as " 12.5". Digits past point are cut off, not rounded.
     */
    public String nff(float v, int order, int point){
      String str = nf(v);
      // nf prints a whole number with no period ("100"); trailing zeros make room for the
      // requested decimals when nf prints fewer.
      if(str.indexOf(".")==-1) str += ".";
      for(int i=0; i<point; i++) str += "0"; // fill the tail
      str = str.substring( 0, str.indexOf(".") + point + 1 ); // trim digits
      for(int i=str.length(); i<order+point+1; i++) str = " " + str; // fill the front blanks
      return str;
    }
    public String xy_str(int x, int y){
      return "("+nfi(x, xorder)+", "+nfi(y, yorder)+")";
    }
    /**
     * Returns {R, G, B} of the pixel, or null off the image or with no image; the shifts take the
     * red, green and blue bytes of Processing's ARGB color int.
     */
    public int[] xy_color(int x, int y){
      int c;
      int[] col = new int[3];
      if(ci.img==null) return null;
      if(y>=ci.img.height || y<0) return null;
      if(x>=ci.img.width  || x<0) return null;
      c = ci.img.pixels[x + y*ci.img.width];
      col[0] = (c>>16)     & 0xff;
      col[1] = (c>>8)      & 0xff;
      col[2] = (c)         & 0xff;
      return col;
    }
    public String xyc_str(int x, int y){
      String str = xy_str(x, y);
      int[] col;
      if((col=xy_color(x, y))==null) return str;
      str += " R:G:B = " + nfi(col[0], 3) + ":" + nfi(col[1], 3) + ":" + nfi(col[2], 3);
      return str;
    }
    /**
     * In color picker every click is a first click. Otherwise status -1 takes the start, and
     * status 0 or 1 takes the end and computes; a left click then resets to -1, while a right
     * click (continuous) sets 1, so the next click measures again from the same start.
     */
    public void clicked(int x, int y, boolean continuous){
      String str = "Quick: ";
      if( colorpicker || status==-1 ){
        // first click
        px[0] = x; py[0] = y;
        CopyToClipboard(get_quick_measure_results(true));
        if(colorpicker) shortMessage.set_message("Picked =" + xyc_str(x, y));
        else shortMessage.set_message(str + "Start =" + xyc_str(x, y));
        if(!colorpicker) status = 0;
      }else if(status==0 || status==1){
        // second click
        px[1] = x; py[1] = y;
        str += calculate();
        CopyToClipboard(get_quick_measure_results(false));
        shortMessage.set_message(str);
        if(continuous) status = 1; // Continuous mode for connecting sticks
        else status = -1;
      }else{
        shortMessage.set_message("System error: wrong status of quick measure:" + status);
        status = -1;
      }
    }
    public String calculate(){
      return calculate(-1, -1);
    }
    /**
     * Example: start (100, 100) and end (110, 90) give dx 10, dy -10, distance 14.14 and angle 45
     * degrees; dy is negated because screen y grows downward.
     */
    public String calculate(int x, int y){
      String str;
      if(x<0) x = px[1];
      if(y<0) y = py[1];
      dx = x - px[0];
      dy = y - py[0];
      distance = sqrt( dx*dx + dy*dy );
      angle = degrees(atan2(-dy, dx)); // Convert y-axis, atan2 from (-180, 180)
      str = xy_str(px[0], py[0]) + " to " + xy_str(x, y);
      str += " -> " + xy_str(dx, dy) + " dist.= " + get_distance_str() + ", angle = " + nff(angle, 4, 2) + "[deg]";
      return str;
    }
    /**
     * With calibration 0 the pixel distance has 1 decimal; otherwise it is multiplied by
     * calibration and gets as many decimals as the calibration needs, at least 1, so calibration
     * 0.05 and 200 pixels give 10.00 in cal_unit.
     */
    public String get_distance_str(){
      if(calibration==0.0) return nff(distance, disorder, 1) + "[pixel]";
      int porder = porder(calibration);
      if(porder<=0) porder = 1;
      return nff(distance*calibration, disorder, porder) + "["+cal_unit+"]";
    }
    /**
     * Status 0 marks only the start. Status -1 or 1 marks both points and the line between them,
     * and px[0] > 0 hides them before the first click, when the points are still -1.
     */
    public void plot(boolean guideline){
      if( status == 0 ){
        plotMark.plot(px[0], py[0]);
      }
      if( ( status == -1 || status == 1 ) && px[0]>0 ){
        plotMark.plot(px[0], py[0]);
        plotMark.plot(px[1], py[1]);
        if(!colorpicker){
          plotMark.stick(px[0], py[0], px[1], py[1], 1.0F);
        }
      }
      if(guideline){
        ci.plotMark.h_line();
        ci.plotMark.v_line();
        if(colorpicker) return; // Color picker does not need to display on guide lines
        if(status == 0 || status == 1){
          plot_guideline();
        }
      }
    }
    /**
     * Extends the line from the start through the mouse across the window as y = a*x + b; start
     * (100, 100) and mouse (200, 150) give a = 0.5 and b = 50, a line from (0, 50) to (width, 50 +
     * width/2). A vertical line is not drawn.
     */
    public void plot_guideline(){
      float x0 = px[0];
      float y0 = py[0];
      float x1 = mouseX;
      float y1 = mouseY;
      int px0, py0, px1, py1;
      if(x1-x0==0) return; // Divided by zero error
      float a = (y1-y0)/(x1-x0);
      float b = y0 - a*x0;
      px0 = 0;
      px1 = width;
      py0 = parseInt(a*px0 + b);
      py1 = parseInt(a*px1 + b);
      plotMark.stick(px0, py0, px1, py1, 1.0F);
    }
    public void switch_guide_line(){
      if(guideline){
        guideline = false;
      }else{
        guideline = true;
      }
    }
    /**
     * The color is added only while the mouse is over the image, not the strip below it; once a
     * start point is taken, the live distance to the mouse is shown instead.
     */
    public void mousepoint_realtime_display(PImage img){
      String str;
      if(mouseY<img.height) str = xyc_str(mouseX, mouseY);
      else str = xy_str(mouseX, mouseY);
      if(enable && (status==0 || status==1 ) ) str = calculate(mouseX, mouseY);
      // A click message keeps the line for Delay_message ms before realtime text takes over.
      if(!shortMessage.busy) shortMessage.set_message_realtime(str);
    }
    public void switch_mousepoint_realtime(){
      if(mousepoint_realtime){
        mousepoint_realtime = false;
      }else{
        mousepoint_realtime = true;
      }
    }
  }

  /**
   * Registers a drop target on the sketch's native window; only drop() does any work.
   */
  public void drop_init(){
    component = (Component) surface.getNative();
    dropTarget = new DropTarget( component, new DropTargetListener() {
        public void dragEnter(DropTargetDragEvent dtde){}
        public void dragOver(DropTargetDragEvent dtde){}
        public void dropActionChanged(DropTargetDragEvent dtde){}
        public void dragExit(DropTargetEvent dte){}
        // Runs on the AWT event thread, so the files are opened from draw(). Only file lists are
        // handled; a failed transfer ends the drop without a message.
        public void drop(DropTargetDropEvent dtde){
         dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
          Transferable trans = dtde.getTransferable();
          List<File> fileNameList = null;
          if (trans.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            try{
              fileNameList = (List<File>)trans.getTransferData(DataFlavor.javaFileListFlavor);
            } catch (UnsupportedFlavorException ex) {
            } catch (IOException ex){}
          }
          dtde.dropComplete(fileNameList != null);
          if (fileNameList == null ) return;
          List<File> dropped = fileNameList;
          callbacks.add(() -> fileSelected(dropped));
        }
    } );

  }

  /**
   * Puts s on the system clipboard as plain text, with the selection also serving as its own
   * owner.
   */
  public void CopyToClipboard(String s){
    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    StringSelection data = new StringSelection(s);
    clipboard.setContents(data, data);
  }

  /**
   * Maps key to display text; set_key() stores the English default and set_str() may replace it
   * with the chosen language.
   */
  HashMap<String, String> lang_string = new HashMap<String, String>();
  class Get_string{
    String get_lang;
    String set_key;
    Get_string(String str){
      get_lang = str;
    }
    /**
     * Remembers the key so the following set_str() calls know which entry they translate; each
     * set_str() must come after its set_key().
     */
    public void set_key(String str, String description){
      set_key = str;
      lang_string.put(str, description);
    }
    public void set_str(String set_lang, String description){
      // Only the language given at construction (Lang) replaces the default; texts for other
      // languages are ignored.
      if(!set_lang.equalsIgnoreCase(get_lang)) return;
      lang_string.put(set_key, description);
    }
    /**
     * Unknown keys show "<<no description>>" instead of null.
     */
    public String get_str(String key){ // Default
      String str = lang_string.get(key);
      if(str==null) return "<<no description>>";
      return str;
    }
  }
  public String get_str(String index){ return gs.get_str(index); } // Substitute function of Get_string.get_str()
  /**
   * The parameter is appended in parentheses: get_str("unit", "mm") gives the unit text followed
   * by " (mm)".
   */
  public String get_str(String index, String param){ return gs.get_str(index) + " (" + param + ")"; }
  public String get_str(String index, int param){ return get_str(index, nf(param)); }
  public String get_str(String index, float param){ return get_str(index, nf(param)); }
  public String get_str(String index, boolean flag){ return gs.get_str(index) + " (" + (flag ? "true" : "false") + ")"; }
  public void set_key(String index, String description){ gs.set_key(index, description); } // Substitute function
  public void set_str(String lang, String description){ gs.set_str(lang, description); } // Substitute function




  /**
   * Start-up settings and colors read by the classes above.
   */
  final int Init_PosX = 10;                      // Initial window position X
  final int Init_PosY = 10;                      // Initial window position Y
  final boolean Quick_measure_mode = false;      // Enter the quick measure mode
  final boolean Colorpicker_mode   = false;      // Enter the color picker mode
  final boolean Mousepoint_realtime= true;       // true:mouse point displayed in real time, false:these information point is displayed when clicking
  final float   Calibration        = 0.0F;       // Calibration parameter for measuring distance, if set 0 then use [px] pixels.
  final String  Cal_unit           = "mm";       // Unit of calibration parameter for measuring distance
  final int     Max_measure        = 0;          // Max measure points (0=no-limit)
  final boolean Force_update = false;            // Force to drawing update
  final double Initial_scale         = 1.0;      // Initial scale-rate
  final double Scale_rate            = 1.5;      // Step of currennt image scaling
  final int Plot_size                = 5;        // Plot size
  final int[][] Plot_color = {{255,80,80},{255,255,255}, new int[3]}; // 0:red, 1:white, 2:black
  final boolean Guide_line           = true;     // true:guide line on, false=off
  /**
   * Empty, so lines join consecutive points until a definition file is loaded.
   */
  final int[][] Define_stick         = new int[0][]; // stick definitions {start, end, R, G, B, weight}
  final String Export_ext            = ".txt";   // Extension of exporting data file
  /**
   * filter_name and filter_type are parallel arrays indexed by CurrentImage.filter_no.
   */
  final String[] filter_name         = {"GRAY", "INVERT"}; // Names of the image filters
  final int[]    filter_type         = {GRAY,   INVERT};   // Image filters
  /**
   * How long after an export draw() hides the image and holds back the menu.
   */
  final int Delay_rectime = 250; // millis [ms]
  /**
   * Language whose set_str() texts replace the English defaults.
   */
  final String Lang = "ja";  // Language
  /**
   * false starts in the light look; [V] on the settings page toggles it.
   */
  final boolean Dark_thema           = false;   // When GUI is dark
  final int[] Dark_title             = {255,125,125};    // Title of GUI
  final int[] Light_title            = {255,125,125};
  final int[] Dark_bg               = {72, 72, 72};    // Zinc-gray
  final int[] Light_bg              = {250,255,255};  // Flosty whites 
  final int[] Dark_textcolor_normal  = {255,80,80};     // Orange-red
  final int[] Light_textcolor_normal = {80,127,127};  // Blue-zinc
  final int[] Dark_textcolor_option  = {255,255,0};     // GUI yellow After # 
  final int[] Light_textcolor_option = {240,127,0};       // GUI orange After # 
  final int[] Dark_textcolor_input   = {255,255,255}; // White
  final int[] Light_textcolor_input  = {80,80,80};    // Dark gray
  final int[] Dark_note             = {255,255,255};    // Note White
  final int[] Light_note           = {0, 0, 0};          // Note Black
  final int[] Dark_shortmsg          = {200,200,200};   // Light gray
  final int[] Light_shortmsg         = {0, 0, 0};        // Black
  final int[] Dark_picbg             = {72, 72, 72};    // Window background
  final int[] Light_picbg            = {255, 255, 255};  // For light theme
  
  /**
   * Each set_key() registers an English text, and the set_str("ja", ...) after it supplies the
   * Japanese text used when Lang is "ja"; the method returns true.
   */
  public boolean set_strings(){
    set_key("right_click", "(Right click)");
      set_str("ja", "(右クリック)");
    set_key("left_click", "(Left click)");
      set_str("ja", "(左クリック)");
    set_key("left", "left");
      set_str("ja", "左");
    set_key("back", "back");
      set_str("ja", "戻す");
    set_key("skip", "skip");
      set_str("ja", "スキップ");
    set_key("previous_next", "move to previous / next image");
      set_str("ja", "前 / 次の画像ファイルに移動");
    set_key("allclear_measureddata", "all clear measured data");
      set_str("ja", "計測済みデータの全消去");
    set_key("SPACE", "[SPACE]");
      set_str("ja", "[スペース]");
    set_key("scaleupdown", "scale up/down/reset");
      set_str("ja", "倍率アップ/ダウン/リセット");
    set_key("endofmeasurement", "end of measurement");
      set_str("ja", "全計測の終了");
    set_key("exit", "exit");
      set_str("ja", "プログラム終了");
    set_key("import_image_files_folder", "import image files from folder");
      set_str("ja", "画像ファイルをフォルダーから読み込む");
    set_key("select_a_imagefile", "select a image file / end");
      set_str("ja", "単一ファイルを開く / 終了");
    set_key("import_define_stick", "import define_stick");
      set_str("ja", "線分定義ファイルの読み込み");
    set_key("change_mode", "change measure mode");
      set_str("ja", "計測モードの変更");
    set_key("quickmeasure", "Quick measure");
      set_str("ja", "クイックメジャー");
    set_key("normalmeasure", "Normal measure");
      set_str("ja", "通常計測");
    set_key("colorpicker", "Color picker");
      set_str("ja", "カラーピッカー");
    set_key("open_submenu", "open sub-menu");
      set_str("ja", "サブメニューを開く");
    set_key("measure", "measure");
      set_str("ja", "計測");
    set_key("quit_measurement", "quit measurement");
      set_str("ja", "計測完了");
    set_key("changefilter", "change filter");
      set_str("ja", "フィルター変更");
    set_key("none", "None");
      set_str("ja", "なし");
    set_key("gray", "Gray");
      set_str("ja", "グレー");
    set_key("invert", "Invert");
      set_str("ja", "反転");
    set_key("showdata", "show data (Console only)");
      set_str("ja", "計測データ表示（コンソールのみ）");
    set_key("maxmeasurenumber", "Max measure number");
      set_str("ja", "最大計測点数");
    set_key("nolimit", "no limit");
      set_str("ja", "無制限");
    set_key("inputmaxmeasure", "input max measure number");
      set_str("ja", "最大計測点数の入力");
    set_key("toggledisplaylinesegment", "toggle display line segment");
      set_str("ja", "線分表示の反転");
    set_key("changeplottype", "change plot type");
      set_str("ja", "プロット形状の変更");
    set_key("changeplotcolor", "change plot color");
      set_str("ja", "プロット色の変更");
    set_key("inputplotsize", "input plot size");
      set_str("ja", "プロットサイズの入力");
    set_key("inputlinewidth", "input line width");
      set_str("ja", "線幅の入力");
    set_key("toggleguideline", "toggle guide line");
      set_str("ja", "ガイドライン表示の反転");
    set_key("togglerealtimedisplay", "toggle realtime display");
      set_str("ja", "リアルタイム表示の反転");
    set_key("inputcalibrationparam", "input calibration param.");
      set_str("ja", "校正係数の入力");
    set_key("00ispixel", "if 0.0, [pixel]");
      set_str("ja", "0.0の場合，[pixel]");
    set_key("inputunitstring", "input unit string");
      set_str("ja", "単位の入力");
    set_key("toggleguithema", "toggle GUI thema");
      set_str("ja", "画面表示モードの反転");
    set_key("darkthema", "dark thema");
      set_str("ja", "ダークテーマ");
    set_key("lightthema", "light thema");
      set_str("ja", "ライトテーマ");
    set_key("quit_submenu", "quit sub-menu");
      set_str("ja", "サブメニューを抜ける");
    set_key("plot_size", "Plot size");
      set_str("ja", "プロットサイズ");
    set_key("max_measure", "max measure");
      set_str("ja", "最大計測点数");
    set_key("line_width", "Line width");
      set_str("ja", "線幅");
    set_key("calibration_coefficient", "Calibration coefficient");
      set_str("ja", "校正係数");
    set_key("unit", "Unit");
      set_str("ja", "単位");
    set_key("selectaimagefolder", "Select a image folder");
      set_str("ja", "画像フォルダーの選択");
    set_key("selectadefinestickfile", "Select a define stick file");
      set_str("ja", "線分定義ファイルの選択");
    set_key("selectaimagefile", "Select a image file");
      set_str("ja", "画像ファイルの選択");

    return true;
  }


  /**
   * The open image and what is measured on it: img is the filtered, scaled copy on screen, data
   * holds its points in those screen pixels, and the plot, stick and quick-measure settings last
   * across images.
   */
  class CurrentImage{
    final boolean enable_scale = true;
    PImage img;
    OneData data;
    int max_measure;
    int filter_no;
    Plot plotMark;
    Stick stick;
    QuickMeasure qm;

    CurrentImage(){
      img = null;
      max_measure = Max_measure;
      filter_no = -1;
      plotMark = new Plot();
      stick = new Stick();
      data = new OneData();
      qm = new QuickMeasure(plotMark);
    }
    /**
     * A new image (reload false) clears the points, while a reload keeps them. The filter is
     * applied before the resize, and org_width/org_height record the size before scaling, so a
     * 1000x800 file at scale 0.5 shows as 500x400.
     */
    public PImage loading(PImage img0, boolean reload){
      if(!reload){
        data.all_clear();
      }
      img = img0;
      apply_filter();

      data.org_width = img.width;
      data.org_height = img.height;

      if(data.scale!=1.0) img.resize(
          (int)(img.width*data.scale),
          (int)(img.height*data.scale)
        );

      return img;
    }
    /**
     * Adds a point and returns the new count; (-1, -1) is a skip, and a click in the strip below
     * the image falls past the pixel array and is ignored. Reaching max_measure exports the data
     * and opens the next image or a file dialog.
     */
    public int measure(int x, int y){ // Return the number of measured data
      boolean skip = false;
      if( x+y*img.width >= img.pixels.length ) return data.num; // Outside of the image
      if(x==-1 && y==-1) skip = true;
      // With max_measure 0 there is no limit; at the limit further clicks do nothing.
      if( max_measure>0 && data.num>=max_measure ) return data.num; // Don't measure, keep waiting
      data.add_point(x, y);
      // The clipboard gets file name, point number, x and y, tab-separated.
      CopyToClipboard(ci.data.filename + "\t" + ci.data.num + "\t" + x + "\t" + y);
      if(!skip) data.get_color(img, x, y);
      if(skip) shortMessage.set_message( "" + data.num + " : Skipped");
      else shortMessage.set_message("" + data.num + " : (" + x + ", " + y +")=" + data.col2str(data.num-1));
      if( max_measure>0 && data.num>=max_measure ){
        ex_file.flush_data();
        if(im_file.folder_mode){
          if(im_file.next_image()==null) im_file.quit_folder_mode();
        }else{
          open_fileselector();
        }
      }
      return data.num;
    }
    /**
     * num is lowered first so that delete_point(), which leaves num alone, makes arrays and count
     * match; at 0 or below everything is cleared, so undo on an empty list stays at 0. Example: 3
     * points become 2.
     */
    public int back(){
      data.num--;
      if(data.num<=0) data.points_clear();
      else data.delete_point();
      shortMessage.set_message("Back to " + (data.num+1));
      return data.num;
    }
    public int skip(){
      return measure(-1, -1);
    }

    /**
     * rate multiplies the scale (1.5 or 1/1.5 from the keys); 0.0 resets it to 1.0 and does
     * nothing when it is already 1.0.
     */
    public void rescale(double rate){
      double pre_scale = data.scale;
      if(rate == 0.0){
        if(data.scale==1.0) return;
        data.scale = 1.0;
      }else{
        data.scale *= rate;
      }
      if(data.num>0){
        for(int n=0; n<data.num; n++){
          // Points are held in display pixels of the scaled image, so they are rescaled with it
          // and truncated: at scale 1.5 a point at x=300 becomes 300/1.5*2.25 = 450 after one more
          // step up.
          // A skipped point keeps its -1 marker.
          if(data.px[n]!=-1) data.px[n] = (int)(data.px[n] / pre_scale * data.scale);
          if(data.py[n]!=-1) data.py[n] = (int)(data.py[n] / pre_scale * data.scale);
        }
      }
      shortMessage.set_message("Change scale " + floorN((float)pre_scale,4) + " -> " + floorN((float)data.scale, 4));
      // On the menu the new scale waits for the next image; the finished one is not reopened.
      if(ci.img!=null) im_file.reload();
    }

    /**
     * Reloading reads the file again, so the new filter applies to fresh pixels instead of
     * stacking on the previous filter.
     */
    public void change_filter(){
      if( ++filter_no >= filter_type.length ) filter_no = -1;
      if(ci.img!=null) im_file.reload();
    }

    public void apply_filter(){
      if( filter_no >= filter_type.length ) filter_no = -1;
      if(ci.img==null) return;
      if( filter_no >= 0 ) img.filter(filter_type[filter_no]);
    }
  }

  /**
   * Opens images one at a time, either a single path or the sorted list of a folder or drop
   * (folder mode), and imports the data file stored next to each image.
   */
  class ImportImageFile{
    String fullpathname;
    boolean folder_mode;
    String folder_mode_folder;
    File[] files;
    int f_no;
    SortingFileList sortingFileList;

    ImportImageFile(){
      fullpathname  = null;
      folder_mode   = false;
      folder_mode_folder = "";
      files = null;
      f_no = 0;
    }
    /**
     * A null path reloads the current file, keeping the points and skipping the data import. For a
     * new path, path + ".txt" is read back if valid, and the image is then reloaded so it shows at
     * the scale saved with the points. Returns null when the image cannot be read.
     */
    public PImage load(String path){
      PImage img0;
      boolean reload = false;
      if ( path == null ) reload = true;
      if ( !reload ) fullpathname = path;
      if((img0=loadImage(fullpathname)) == null) return null;

      // loading clears the data of a new image, so the file name is set after it.
      img0 = ci.loading(img0, reload);
      File fp = new File(fullpathname);
      ci.data.filename = fp.getName();
      ci.qm.init(ci.data.filename);

      if(!reload)
        shortMessage.set_message("Loaded image: " + fullpathname
          + "(" + ci.data.org_width + "," + ci.data.org_height + ")"
          + "=" + aspect_ratio(ci.data.org_width, ci.data.org_height)); // true:display on the console
      if(!reload){
        ImportMeasuredFile imt_file = new ImportMeasuredFile();
        OneData onedata;
        if( (onedata=imt_file.read(fullpathname+".txt")) != null ){
          ci.data = onedata;
          reload();
        }
      }
      return img0;
    }
    public PImage reload(){
      if( fullpathname == null ) return null;
      return load(null);
    }
    /**
     * The points of the image open before are exported first; next_image(true) opens files[0] or
     * the first readable file after it.
     */
    public void open_files(File[] f){
      f_no = 0;
      folder_mode = true;

      sortingFileList = new SortingFileList(f, extensionListOfImage);
      files = sortingFileList.sort();
      ex_file.flush_data();
      if(next_image(true)==null) quit_folder_mode();
    }

    public void folderSelected(File selection){
      if (selection == null) return;
      folder_mode_folder = selection.getAbsolutePath();
      shortMessage.set_message("User select folder = " + folder_mode_folder);
      open_files(selection.listFiles());
    }

    public PImage next_image(){ return next_image(false); }
    /**
     * Advances f_no (unless firsttime) to the next entry that is not a .txt file or a folder and
     * loads as an image; that file is then opened through load(), which reads it again and imports
     * its data. Returns null, leaving f_no at files.length, when none is left.
     */
    public PImage next_image(boolean firsttime){ // returns loadImage
      PImage ret = null;
      if( ! firsttime ) f_no++;
      while( f_no < files.length ){ // skip text files, folders and unreadable images
        if( !( files[f_no].getPath().endsWith(".txt")
          || files[f_no].isDirectory()
          || (ret = loadImage( files[f_no].getAbsolutePath() ))==null ) ) break;
        f_no++;
      }
      if( ret==null ) return null;
      ret = load(files[f_no].getAbsolutePath());
      return ret;
    }
    /**
     * Goes back one entry: f_no drops by 2 and next_image() adds 1, so 3 becomes 2; from 1 it
     * restarts at 0 with firsttime so nothing is added.
     */
    public void retry_image(){
      if( folder_mode && f_no>=1 ){
        if(f_no==1){
          f_no = 0;
          next_image(true);
        }else{
          f_no -= 2;
          next_image(false);
        }
      }
    }
    /**
     * Moves only when at least one entry follows; on the last file it does nothing.
     */
    public void skip_image(){
      if( folder_mode && f_no<=files.length-2 ) next_image(false);
    }
    /**
     * Clearing the image sends draw() back to the menu.
     */
    public void quit_folder_mode(){
      folder_mode = false;
      ci.img = null;
    }
  }

  /**
   * Writes the open image's points to image path + Export_ext, in the layout ImportMeasuredFile
   * reads back.
   */
  class ExportFile{
    String dest_filename;
    PrintWriter output;   // to Output data to file
    boolean recording;
    int delay_rectime;

    ExportFile(){
      dest_filename = "";
      output = null;
    }
    public void start_recording(){
      recording = true;
      delay_rectime = millis();
    }
    /**
     * Becomes false by itself once Delay_rectime ms have passed since start_recording().
     */
    public boolean recording_now(){ // Such as a Setter/Getter
      if( millis() - delay_rectime > Delay_rectime ) recording = false;
      return recording;
    }
    /**
     * Nothing is written in quick measure. The header holds scale, original width and height,
     * image file name, a date string (year, then month to second in two digits each), point count
     * and skip count; each point row holds index, x, y, R, G, B, all tab-separated. The points are
     * cleared after writing.
     */
    public void export_data(){
      int cnt = 0;
      if( ci.qm.enable ) return; // Do not export when quick measure enabled
      dest_filename = im_file.fullpathname + Export_ext;
      output = createWriter(dest_filename); // Can be Null.

      if(output!=null){
        File fp = new File(im_file.fullpathname);
        String dateString = year()
          + nf(month(), 2)
          + nf(  day(), 2)
          + nf( hour(), 2)
          + nf( minute(), 2)
          + nf( second(), 2)
          ;
        output.print(
          ci.data.scale + "\t" +
          ci.data.org_width + "\t" +
          ci.data.org_height + "\t" +
          fp.getName() + "\t" +
          dateString
        );
        output.println(
          "\t" +
          ci.data.num + "\t" +
          ci.data.countSkip()
        );
        for(cnt=0; cnt<ci.data.num; cnt++){
          output.print(
            cnt + "\t" +
            ci.data.px[cnt] + "\t" +
            ci.data.py[cnt]
          );
          output.println(
            "\t" +
            ci.data.col_R[cnt] + "\t" +
            ci.data.col_G[cnt] + "\t" +
            ci.data.col_B[cnt]
          );
        }
        output.flush(); // Writes the remaining data to the file
        output.close(); // Finishes the file
        shortMessage.set_message("Completed exporting all data to " + dest_filename); // true:display on the console
        ci.data.all_clear();
        start_recording(); // Briefly suppress drawing the image to prevent flickering
      }else{
        shortMessage.set_message( "Error: Can't output data to file =" + dest_filename );
      }
    }
    /**
     * Exports only when an image is open and has points, then closes the image in every case;
     * callers use it before leaving an image.
     */
    public void flush_data(){
      if(ci.img!=null && ci.data.num>0) export_data();
      ci.img = null;
    }
  }

  /**
   * Starts the sketch by its class name and passes any command-line arguments after it.
   */
  public static void main(String[] passedArgs) {
    String[] appletArgs = new String[] { "gokuraku_measure" };
    if (passedArgs != null) PApplet.main(concat(appletArgs, passedArgs));
    else PApplet.main(appletArgs);
  }
}
