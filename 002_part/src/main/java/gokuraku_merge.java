/*
 * Imports tab-separated measured point files and writes them all into one merged text file. Files
 * come from a folder dialog, a single-file dialog or drag and drop, and are held in a growable
 * Data array. The user can reorder them by the trailing number in their file name or date field
 * before export. setup creates the shared objects (data, im_file, ex_file, sorting, menuScreen,
 * shortMessage, gs), and the nested classes reach them directly as fields of the sketch, so setup
 * must run before any of them is used. draw repaints the menu every frame from menu_status, while
 * keyPressed and the dialog and drop callbacks change that state. ImportFile validates and parses
 * each file into a OneData and appends it to data; ExportFile writes every OneData as one line and
 * then clears data. The plot, quick-measure, stick and text-input classes share the same outer
 * state (ci, shortMessage, menuScreen), but draw and keyPressed never call them.
 */
import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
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

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.data.StringList;

public class gokuraku_merge extends PApplet {

//====================================================================
// Description: Gokuraku merge
//====================================================================


//--- User's setup region --------------------------------

// for quick measure function クイックメジャー関係
final boolean Quick_measure_mode = false;
/**
 * These defaults are copied into each new QuickMeasure by its constructor, and when
 * Colorpicker_mode is true that constructor also switches measuring on.
 */
final boolean Colorpicker_mode = false;
/**
 * A calibration of 0 makes QuickMeasure report distances in pixels; any other value multiplies the
 * pixel distance and labels it with Cal_unit.
 */
final float Calibration = 0;
final String Cal_unit  = "mm";
final boolean Guide_line = true;
final boolean Mousepoint_realtime = true;    // マウスの位置表示 ON / OFF

// Object
Data data;
/**
 * im_file and ex_file are reached by name from inside Data, ImportFile and ExportFile, so both
 * must be assigned before any import, clear or export runs.
 */
ImportFile im_file;
ExportFile ex_file;
Sorting sorting; // 「順序」のチェック機能
MenuScreen menuScreen;
Get_string gs; // テキストの日本語化・英語化


// Constants
// for GUI
final int Scr_w = 800;
/**
 * Scr_w and Scr_h size the window in setup and also bound the rectangle that cls paints each
 * frame.
 */
final int Scr_h = 460;

// Parameters
Menu_status menu_status;

/**
 * Creates every shared object before the first frame. gs must exist before set_strings because
 * set_key and set_str forward to it, and drop_init runs last because it reads the native window
 * component from surface.
 */
public void setup() {
  data = new Data();
  
  sorting = new Sorting();
  
  im_file = new ImportFile(); // import_folderの初期化
  ex_file = new ExportFile();     // export_folderの初期化
  
  // shortMessage has to exist before any import or export, because ImportFile, ExportFile and Data
  // all report through it.
  shortMessage  = new ShortMessage();
  menuScreen = new MenuScreen(16, 40, 150, 40);
  menu_status = Menu_status.main;
  
  ci = new CurrentImage();
  
  // Lang selects which set_str translations replace the English defaults that set_key stores.
  gs = new Get_string(Lang);
  set_strings();
  
  surface.setSize(Scr_w, Scr_h);
  surface.setLocation(Init_PosX, Init_PosY);
  
  PFont font;
  font = createFont(JapaneseFont, 50);
  textFont(font);
  
  drop_init();
} // setup


/**
 * Runs once per frame. The menuScreen cursor is reset and the screen cleared first, so each
 * display call below lands one row lower than the previous one; without reset the cursor would
 * keep moving down and the menu would leave the window after a few frames.
 */
public void draw() {
  
  menuScreen.reset();
  menuScreen.cls();
  menuScreen.display_title(
    "Gokuraku merge");
  textSize(24);
  menuScreen.text_color(TextColor.normal);
  
  if (menu_status == Menu_status.main) {
    
    // dx is the column offset between the key label and its description, wider here because the
    // main menu contains the long right-click label.
    menuScreen.dx = 150;
    menuScreen.text_color(TextColor.input);
    menuScreen.display_menu("[I]", get_str("importmeasureddatafilesfromfolder"));
    menuScreen.display_menu(get_str("right_click"), get_str("importamesureddatafile"));
    menuScreen.text_color(TextColor.option);
    menuScreen.display_menu("[C]", get_str("cleardata"));
    menuScreen.display_menu("[S]", get_str("open_submenu"));
    menuScreen.text_color(TextColor.normal);
    menuScreen.display_menu("[F]", get_str("selectexportfolder"));
    menuScreen.display_menu("[E]", get_str("exportmergeddatafile"));
      menuScreen.text_color(TextColor.option);
    menuScreen.display_menu("[ESC]", get_str("exit"));
    menuScreen.y += 16;
    
    String str;
    str = get_str("folder") + ": ";
    // An empty export_folder means no folder has been chosen yet; the F dialog or the first
    // successful import fills it.
    if(ex_file.export_folder == "") str += get_str("notselected");
    else str += ex_file.export_folder;
    menuScreen.display_note(str);
    
    str = get_str("imported") + ": ";
    // data.num counts stored files, not points.
    if(data.num > 0) {
      str += data.num + " " + get_str("files");
    } else {
      str += get_str("nofiles");
    }
    menuScreen.display_note(str);
    
  } else if (menu_status == Menu_status.sorting) {
    
    menuScreen.dx = 64;
    menuScreen.text_color(TextColor.normal);
    menuScreen.display_menu("[N]", get_str("sortbyfilename"));
    menuScreen.display_menu("[T]", get_str("sortbytime"));
    menuScreen.text_color(TextColor.option);
    // The boolean overload appends the current flag, so with the default noConversion the line
    // ends in " (true)".
    menuScreen.display_menu("[C]", get_str("donotconvertbyscale", im_file.noConversion));
    menuScreen.display_menu("[V]", get_str("toggleguithema", menuScreen.thema.dark));
    menuScreen.display_menu("[Q]", get_str("quit_submenu"));
    
    String str;
    // Java evaluates the concatenation left to right, so checkByFilename runs before sorting.line
    // is read, and the line shown belongs to this check. line holds the first out-of-order index
    // when the result is NG, the last index when it is OK, and -1 when there are fewer than two
    // files; it is printed 1-based.
    str = get_str("orderconditionbyfilename") +
      " : " + (sorting.checkByFilename() ? "OK" : "NG") +
      " / line: " + ((sorting.line < 0) ? get_str("nodata") : (sorting.line + 1));
    menuScreen.display_note(str);
    str = get_str("orderconditionbytime") +
      " : " + (sorting.checkByTime() ? "OK" : "NG") +
      " / line: " + ((sorting.line < 0) ? get_str("nodata") : (sorting.line + 1));
    menuScreen.display_note(str);
    
  }
  
  
  // One blank row separates the menu from the transient message.
  menuScreen.y += menuScreen.dy;
  shortMessage.display_short_message(menuScreen.x, menuScreen.y);
  
}


// mouse button
public void mousePressed() {
  
  // A right click opens the single-file dialog in either menu.
  if(mouseButton == RIGHT) open_fileselector();
  
}

/**
 * keyCode for a letter key is its upper-case character whether or not shift is held, so lower-case
 * presses match these cases too.
 */
public void keyPressed() {
  
  if (menu_status == Menu_status.main) {
    
    switch (keyCode) {
      // selectFolder returns at once; Processing later calls imfolderSelected by name with the
      // chosen folder, or with null if the dialog is cancelled.
      case 'I':
        // select input dir. 
        File fp = new File(im_file.import_folder);
        selectFolder("Select a import folder:", "imfolderSelected", fp);
        break;
      case 'C':
        data.allclear();
        shortMessage.set_message("Clear all data");
        break;
      case 'S':
        // draw also re-runs both order checks every frame while the submenu is open.
        sorting.refreshCheck();
        menu_status = Menu_status.sorting;
        break;
      case 'E':
        // export_alldata does nothing without data or a folder, and after a successful write it
        // clears all data.
        ex_file.export_alldata(data);
        break;
      case 'F':
        // select export dir
        fp = new File(ex_file.export_folder);
        selectFolder("Select a export folder:", "exfolderSelected", fp);
        break;
    }
    
  } else if (menu_status == Menu_status.sorting) {
    
    switch (keyCode) {
      case 'N':
        // Sorting is skipped with no files, so no message reports a sort of zero items.
        if(data.num <= 0) break;
        sorting.sortByFilename();
        shortMessage.set_message("Sort by Filename: " + data.num + " data");
        break;
      case 'T':
        if(data.num <= 0) break;
        sorting.sortByTime();
        shortMessage.set_message("Sort by Time: " + data.num + " data");
        break;
      case 'C':
        // The flag affects only files imported after the toggle; stored data keeps the coordinates
        // it was read with.
        im_file.noConversion = !im_file.noConversion;
        shortMessage.set_message("Change no conversion to " + im_file.noConversion);
        break;
      case 'V':
        menuScreen.thema.switch_thema();
        shortMessage.set_message("Toggled thema to " + 
          (menuScreen.thema.dark ? get_str("darkthema") : get_str("lightthema"))
          );
        break;
      case 'Q':
        menu_status = Menu_status.main;
        break;
    }
    // Clearing key stops Processing from treating ESC as a request to quit, so ESC does not close
    // the sketch while the submenu is open; in the main menu ESC still exits as listed.
    key = 0;
    
  }
  
} // keyPressed()

public void open_fileselector() {
  // Open a file chooser dialog for a single file; fileSelected() is called
  // when the user has finished the selection.
  selectInput("Select a measured data file:", "fileSelected");
}

/**
 * Processing passes null when the dialog is cancelled.
 */
public void fileSelected(File selection) {
  if (selection == null) {
    return;
  } else {
    im_file.read_and_store(selection.getAbsolutePath(), data);
    // The file's folder becomes the start point for the next folder dialog.
    im_file.import_folder = selection.getParent();
  }
}

/**
 * listFiles can return null, for example when the folder cannot be read; open_files returns early
 * on null or on an empty array.
 */
public void imfolderSelected(File selection) {
  if (selection == null) {
    return;
  } else {
    im_file.import_folder = selection.getAbsolutePath();
    // Sub-folders in the listing are dropped by SortingFileList, so only files directly inside the
    // chosen folder are read.
    im_file.open_files(selection.listFiles());
  }
}

public void exfolderSelected(File selection) {
  if (selection == null) {
    return;
  } else {
    // Setting the folder also recomputes the full output path from it and the fixed file name.
    ex_file.set_export_folder(selection.getAbsolutePath());
    shortMessage.set_message("User select folder = " + ex_file.export_folder);
  }
}

// for drag&drop file
public void fileSelected(List<File> fs) {
  // A dropped folder contributes the plain files directly inside it; nested folders are not
  // searched. The folder entry itself is appended too, but SortingFileList removes directories
  // before anything is read.
  File[] fileList = new File[0];
  for (File f : fs) {
    if (f.isDirectory()) {
      for (File sf : f.listFiles()) {
        if (sf.isFile()) fileList = (File[])append(fileList, sf);
      }
    }
    fileList = (File[])append(fileList, f);
  } // for (File f : fs)
  // Nothing is imported when the drop yielded no entries at all.
  if (fileList.length == 0) return;
  im_file.open_files(fileList);
} // fileSelected(List<File> fs)

//-- image ------

final int[][] Define_stick = {}; // no data

class Preview {
  boolean enable_scale;
  
  Preview() {
    enable_scale = false;
  }
}

CurrentImage ci;
/**
 * Shared through ci. img stays null until assigned, and xy_color returns null while it is null.
 * plotMark supplies the color and line width for Stick.draw_stick and for the QuickMeasure
 * crosshair.
 */
class CurrentImage {
  boolean enable_scale;
  Plot  plotMark;
  Preview preview;
  PImage img;
  
  CurrentImage() {
    enable_scale = false;
    plotMark = new Plot();
    preview = new Preview();
    img = null;
  }
} // class CurrentImage()


// plot marks これはプロット関係
final int Plot_size = 5;
/**
 * Each row is an RGB triple indexed by Plot.p_color; change_color wraps to row 0 after the last
 * row.
 */
final int[][] Plot_color = {
  {255, 80, 80},     // red
  {255, 255, 255}, // white
  {0, 0, 0},           // black
};
/**
 * Version is printed after the title on every frame.
 */
final String Version = "3.6";
final String JapaneseFont = "Meiryo";

// constant 定数：関数
final int Delay_message = 2000;  // finish waiting_message


final String Separator = File.separator;

// file extensions
final String[] extensionListOfImage = {"jpg", "jpeg", "gif", "tga", "png"};
/**
 * Extensions are compared case-insensitively, so a file ending in .TXT is imported as well.
 */
final String[] extensionListOfText = {"txt"};

// shortmessage
ShortMessage    shortMessage;
InputInteger   inputInteger;
InputFloat     inputFloat;
InputFilename inputFilename;
InputString     inputString;
KeyStatus        keyStatus;


// state of modifier and arrow keys
class KeyStatus {
  boolean shift;
  boolean right;
  boolean left;
  boolean ctrl;
  
  KeyStatus() {
    // initialize
    ctrl = false;
    shift = false;
    right = false;
    left = false;
  }
  
  /**
   * Only SHIFT, RIGHT, LEFT and CONTROL set a flag; other codes are ignored, and release must be
   * given the same code to clear it.
   */
  public void push(int kc) { // keyCode
    switch(kc) {
      case SHIFT: shift = true; break;
      case RIGHT: right = true; break;
      case LEFT:  left  = true; break;
      case CONTROL: ctrl = true; break;
    }
  } // push(int kc)
  
  public void release(int kc) { // keyCode
    switch(kc) {
      case SHIFT: shift = false; break;
      case RIGHT: right = false; break;
      case LEFT:  left = false; break;
      case CONTROL: ctrl = false; break;
    }
  }
}

/**
 * Holds one status line. A message set with set_message marks busy for Delay_message milliseconds,
 * and while autoclear is on the text is drawn only during that window.
 */
class ShortMessage {
  // display short message
  private int start;
  private String message;
  private boolean autoclear;
  boolean busy;
  
  ShortMessage() {
    start = millis();
    message = "";
    autoclear = true;
  }
  
  public void clear() {
    message = "";
  }

  public void set_message(String str) { set_message(str, false, false); }
  public void set_message_realtime(String str) { set_message(str, true, true); }
  /**
   * noconsole skips the console print. A realtime message resets the start time but leaves busy
   * unchanged, so it neither starts nor extends a display window.
   */
  public void set_message(String str, boolean noconsole, boolean realtime) {
    message = str;
    if(!noconsole) println(message);
    start=millis();
    if(realtime == false) busy = true;
  } // set_message()
  
  public void display_short_message(int x, int y) {
    // For example, a message set at millis 10000 stays busy, and so visible, until millis 12000
    // with the 2000 ms delay.
    if (millis() - start >= Delay_message) busy = false;
    if (autoclear && !busy) return;
    menuScreen.fill_color(menuScreen.thema.shortmsg);
    textSize(16);
    text(message, x, y);
  }
  
  public void set_autoclear(boolean enable) {
    autoclear = enable;
  }

} // class ShortMessage


/**
 * Counts how many times the absolute value must be multiplied by 10 before its integer part
 * reaches 1. 0.05 becomes 0.5 and then 5, giving 2. Any value of 1 or more, and zero, gives 0, and
 * the sign is ignored.
 */
public int porder(double value) { // number of digits below the decimal point
  int i;
  
  if (value < 0) value = -value;  // absolute
  if (value >= 1) return 0;
  
  if (value == 0) return 0;
  i = 0;
  while (((int)value) < 1) {
    value *= 10;
    ++i;
  }
  
  return i;
}

/**
 * status -1 waits for a start point, 0 holds a start point and waits for the end, and 1 means a
 * measurement has finished in continuous mode, so the next click measures again from the same
 * start point.
 */
class QuickMeasure {
  
  boolean enable;   // quick measure mode on/off
  boolean colorpicker;  // for color picker
  int status;
  boolean guideline;
  boolean mousepoint_realtime;
  /**
   * Index 0 is the start point and index 1 the end point; -1 marks a point not yet set.
   */
  int[] px, py;
  String filename;
  int dx, dy;
  float distance, angle;
  float calibration;
  String cal_unit;
  Plot plotMark;
  int xorder, yorder, disorder; // digits for nfi(int v, int order)
  
  /**
   * The Plot passed in draws this object's marks and lines; the global defaults fix the initial
   * modes, guide line and calibration.
   */
  QuickMeasure(Plot plot) {
    guideline = Guide_line;
    mousepoint_realtime = Mousepoint_realtime;
    px = new int[] {-1, -1};
    py = new int[] {-1, -1};
    enable = Quick_measure_mode;
    colorpicker = Colorpicker_mode;
    status = -1;
    calibration = Calibration;
    cal_unit = Cal_unit;
    filename = "";
    plotMark = plot;
    if(colorpicker) enable = true;
  }
  
  /**
   * Resets both points and sizes the number columns to the sketch window. For example, width 800
   * gives order 3, so x values pad to three characters. The distance column uses the window
   * diagonal, scaled by calibration when one is set.
   */
  public void init(String fname) {
    status = -1;
    px[0] = px[1] = py[0] = py[1] = -1;
    filename = fname;
    xorder = order(width);
    yorder = order(height);
    if (calibration == 0)
      disorder = order(sqrt(pow(width,2) + pow(height,2)));
    else
      disorder = order(sqrt(pow(width * calibration,2) + pow(height * calibration,2)));
  }
  
  /**
   * When measuring is off this also clears colorpicker, so later checks never see colorpicker
   * without enable.
   */
  public boolean is_normal() {
    if(enable == false) {
      colorpicker = false;
      return true;
    }
    else return false;
  }
  
  public boolean is_quickmeasure() {
    if (enable && !colorpicker) return true;
    return false;
  }
  
  /**
   * Forcing enable on here lets the colorpicker flag alone mean colorpicker mode.
   */
  public boolean is_colorpicker() {
    if (colorpicker) {
      if (enable == false) enable = true;
      return true;
    }
    return false;
  }
  
  /**
   * Cycles normal, then quick measure, then colorpicker, then normal again. Colorpicker is tested
   * first because enable is also true in that mode, so testing quick measure first would misread
   * it.
   */
  public void switch_measure_mode() {
    if(is_colorpicker()) {     // now colorpicker
      enable = false;
      colorpicker = false;
    } else if(is_quickmeasure()) {  // now quick measure
      enable = true;
      colorpicker = true;
    } else {
      enable = true;          // now normal mode (measure mode)
      colorpicker = false;
    }
  }
  
  /**
   * Builds a tab-separated line for the clipboard: the file name and start point, then the RGB of
   * the start pixel in colorpicker mode when it lies inside the image, or the end point, distance
   * and angle once a measurement is complete.
   */
  public String get_quick_measure_results(boolean start) {
    String str;
    str = filename;
    str += "\t" + px[0] + "\t" + py[0];
    if(colorpicker) {
      int[] col = xy_color(px[0], py[0]);
      if(col != null) {
        str += "\t" + col[0] + "\t" + col[1] + "\t" + col[2];
      }
    } else if(start == false) {
      str += "\t" + px[1] + "\t" + py[1] + "\t" + distance + "\t" + angle;
    }
    return str;
  }
  
  /**
   * Left-pads with spaces to order characters; for example nfi(42, 4) gives "  42". Longer numbers
   * are never cut.
   */
  public String nfi(int v, int order) {
    String str;
    str = nf(v);
    for(int i = str.length(); i < order; ++i) str = " " + str;
    return str;
  }
  
  /**
   * Spaces are appended first so the substring end cannot run past the string. It keeps point
   * characters after the decimal point, then left-pads to order+point+1. For example, a text of
   * "3.14159" with order 4 and point 2 becomes "3.14", then "   3.14".
   */
  public String nff(float v, int order, int point) {
    String str;
    str = nf(v);
    for (int i = 0; i < point; ++i) str = str + " ";
    str = str.substring(0, str.indexOf(".") + point + 1);
    for (int i = str.length(); i < order + point + 1; ++i) str = " " + str;
    return str;
  }
  
  public String xy_str(int x, int y) {
    return "(" + nfi(x, xorder) + ", " + nfi(y, yorder) + ")";
  }
  
  /**
   * Reads ci.img.pixels directly, so the image pixels must already be loaded. Points outside the
   * image give null. Red comes from bits 16 to 23 of the pixel, green from bits 8 to 15 and blue
   * from bits 0 to 7.
   */
  public int[] xy_color(int x, int y) {
    int c;
    int[] col = new int[3];
    
    if(ci.img == null) return null;
    if ((y < ci.img.height) && (y >= 0)) {
      if ((x < ci.img.width) && (x >= 0)) {
        c = ci.img.pixels[x + y *  ci.img.width];
      } else return null;
    } else return null;
    
    col[0] = (c >> 16) & 0xff;
    col[1] = (c >> 8   ) & 0xff;
    col[2] = (c         ) & 0xff;
    return col;
    
  }

  public String xyc_str(int x, int y) {
    String str;
    int[] col;
    str = xy_str(x, y);
    
    col = xy_color(x, y);
    if(col == null) return str;
    
    str += " R:G:B = " + nfi(col[0], 3) + ":" + nfi(col[1], 3) + ":" + nfi(col[2], 3);
    return str;
  }
  
  /**
   * In colorpicker mode every click records a new start point and never moves status. In measure
   * mode the first click sets the start and status 0; the second sets the end, computes the
   * result, and then either keeps the start point (continuous, status 1) or returns to -1. Each
   * click copies its result to the system clipboard.
   */
  public void clicked(int x, int y, boolean continuous) {
    String str = "Quick: ";
    
    if (colorpicker || status == -1) {
      // Start point
      px[0] = x; py[0] = y;
      CopyToClipboard(get_quick_measure_results(true));
      
      if(colorpicker) {
        shortMessage.set_message("Picked =" + xyc_str(x, y));
      }else{
        shortMessage.set_message(str + "Start =" + xyc_str(x, y));
      }
      
      if (colorpicker == false) status = 0;
    } else if ((status == 0) || (status == 1)) {
      px[1] = x; py[1] = y;
      str += calculate();
      CopyToClipboard(get_quick_measure_results(false));
      shortMessage.set_message(str);
      if (continuous == true) {
        status = 1;
      } else {
        status = -1;
      }
    } else {
      // Any status other than -1, 0 or 1 is reported and reset, so the next click starts a fresh
      // measurement.
      shortMessage.set_message("System error: wrong status of quick measure:" + status);
      status = -1;
    }
  } // clicked(int x, int y)
  
  public String calculate() {
    return calculate(-1, -1);
  }
  
  /**
   * A negative argument falls back to the stored end point, so calculate() measures to the last
   * click and live tracking passes the mouse position. dy is negated for atan2 because screen y
   * grows downward, so angles run counter-clockwise: from (100,100) to (110,90), dx is 10 and dy
   * is -10, giving a distance of about 14.1 and an angle of 45. The dx, dy, distance and angle
   * fields are overwritten on every call.
   */
  public String calculate(int x, int y) {
    if (x < 0) x = px[1];
    if (y < 0) y = py[1];
    dx = x - px[0];
    dy = y - py[0];
    distance = sqrt(dx*dx + dy*dy);
    angle = degrees(atan2(-dy, dx));
    String str;
    str = xy_str(px[0], py[0]) + " to " + xy_str(x, y);
    str += " -> " + xy_str(dx, dy) + " dist.= " + get_distance_str();
    str += ", angle = " + nff(angle, 4, 2) + "[deg]";
    return str;
  }
  
  /**
   * Pixel distances get one decimal. With a calibration of 0.05, porder gives 2, so 100 pixels
   * prints as 5.00 followed by cal_unit; calibrations of 1 or more still get one decimal.
   */
  public String get_distance_str() {
    String str;
    int porder;
    if (calibration == 0) {
      str = nff(distance, disorder, 1) + "[pixel]";
    } else {
      porder = porder(calibration);
      if(porder <= 0) porder = 1;
      str = nff(distance * calibration, disorder, porder) + "[" + cal_unit + "]";
    }
    return str;
  }
  
  public void plot(boolean guideline) {
    // Status 0 has only a start point, so only that mark is drawn.
    if((status ==  0)) {
      plotMark.plot(px[0], py[0]);
    }
    if ((status == -1) || (status == 1)) {
      // A start point at x 0, or one never set (-1), skips drawing both marks and the joining
      // line.
      if (px[0] > 0) {
        plotMark.plot(px[0], py[0]);
        plotMark.plot(px[1], py[1]);
        if (colorpicker == false) plotMark.stick(px[0], py[0], px[1], py[1], 1);
      }
    }
    // The crosshair follows the mouse in every mode, but the rubber-band line is skipped in
    // colorpicker mode, where there is no end point to aim for.
    if (guideline) {
      ci.plotMark.h_line();
      ci.plotMark.v_line();
      if (colorpicker) return;
      if ((status == 0) || (status == 1)) {
        plot_guideline();
      }
    }
  } // plot()
  
  /**
   * Extends the line from the start point through the mouse across the whole window width. For
   * example, start (100,100) and mouse (200,150) give slope 0.5 and intercept 50, so an 800-wide
   * window draws from (0,50) to (800,450). A vertical line, where the mouse x equals the start x,
   * is not drawn, which avoids dividing by zero.
   */
  public void plot_guideline() {
    float x0, y0, x1, y1;
    x0 = px[0];
    y0 = py[0];
    x1 = mouseX;
    y1 = mouseY;
    int px0, px1, py0, py1; // end points for stick()
    if(x1 - x0 != 0) {
      float slope = (y1 - y0) / (x1 - x0);
      float intercept = y0 - slope * x0;
      px0 = 0;
      px1 = width;
      py0 = parseInt(slope * px0 + intercept);
      py1 = parseInt(slope * px1 + intercept);
      plotMark.stick(px0, py0, px1, py1, 1.0f);
    }
  } // plot_guideline()
  
  public void switch_guide_line() {
    if(guideline) guideline = false;
    else guideline = true;
  }
  
  /**
   * Color is added only while the mouse is above the image bottom, and xy_color still returns null
   * beside the image, leaving just the coordinates. While a measurement is open, the text becomes
   * a live measurement to the mouse instead, which also overwrites the stored distance and angle.
   * A busy message is never replaced.
   */
  public void mousepoint_realtime_display(PImage img) {
    
    String str;
    if(mouseY < img.height) {
      str = xyc_str(mouseX, mouseY);
    } else {
      str = xy_str(mouseX, mouseY);
    }
    
    if(enable && ((status == 0) || (status == 1))) // guideline
      str = calculate(mouseX, mouseY);
    
    if(shortMessage.busy) return;
    shortMessage.set_message_realtime(str);
  }
  
  public void switch_mousepoint_realtime() {
    if(mousepoint_realtime) mousepoint_realtime = false;
    else mousepoint_realtime = true;
  }
  
} // class QuickMeasure

/**
 * Attaches an AWT drop target to the sketch window so dropped files reach fileSelected(List). The
 * drag callbacks are empty, so no drag is refused while it moves over the window.
 */
public void drop_init() { // Drag & Drop
  component = (java.awt.Component)surface.getNative();
  dropTarget = new DropTarget(component, new DropTargetListener() {
    public void dragEnter(DropTargetDragEvent e) {
    }
    public void dragOver(DropTargetDragEvent e) {
    }
    public void dropActionChanged(DropTargetDragEvent e) {
    }
    public void dragExit(DropTargetEvent e) {
    }
    public void drop(DropTargetDropEvent e) {
      e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
      Transferable trans = e.getTransferable();
      List<File> fileNameList = null;
      // If the drop does not carry a file list, or reading it throws, the list stays null; nothing
      // is imported and the drop is reported as not completed.
      if (trans.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
        try {
          fileNameList = (List<File>) trans.getTransferData(DataFlavor.javaFileListFlavor);
        } 
        catch (UnsupportedFlavorException | IOException ex) {
        }
      }
      
      if (fileNameList != null) {
        fileSelected(fileNameList);
      }
      e.dropComplete(fileNameList != null);
    }
  }
  );
}

/**
 * Replaces the system clipboard contents with plain text; the same StringSelection is passed as
 * its own owner.
 */
public void CopyToClipboard(String s) {
  java.awt.Toolkit toolkit = java.awt.Toolkit.getDefaultToolkit();
  java.awt.datatransfer.Clipboard clipboard = toolkit.getSystemClipboard();
  java.awt.datatransfer.StringSelection strSel = new java.awt.datatransfer.StringSelection(s);
  clipboard.setContents(strSel, strSel);
}

/**
 * Shared by every Get_string; each key maps to the text for the selected language, or to the
 * English default when no translation matched.
 */
HashMap<String, String> lang_string = new HashMap<String, String>();

class Get_string {
  String set_key;
  String get_lang;
  
  Get_string(String lang) {
    get_lang = lang;
  }
  
  /**
   * Stores the English default and remembers the key for the following set_str, so each set_str
   * must come directly after its own set_key.
   */
  public void set_key(String key, String description) {
    set_key = key;
    lang_string.put(key, description);
  }
  
  /**
   * The language match ignores case, so "JA" selects the same text as "ja". A call for any other
   * language leaves the default in place.
   */
  public void set_str(String set_lang, String description) {
    if(!set_lang.equalsIgnoreCase(get_lang)) return;
    lang_string.put(set_key, description);
  }
  
  /**
   * An unknown key returns a visible placeholder instead of null, so menu text never contains
   * "null".
   */
  public String get_str(String key) {
    String str = lang_string.get(key);
    if(str == null) return "<<no description>>";
    return str;
  }
  
} // class Get_string

public String get_str(String index) {
  return gs.get_str(index);
}

/**
 * For example, a key whose text is "files" with the parameter "3" gives "files (3)".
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
 * The flag is printed as true or false, matching the state the menu toggles.
 */
public String get_str(String index, boolean flag) {
  return gs.get_str(index) + " (" + (flag ? "true" : "false") + ")";
}

public void set_key(String index, String description) {
  gs.set_key(index, description);
}

public void set_str(String lang, String description) {
  gs.set_str(lang, description);
}

enum Thema {
  dark,
  light
}

/**
 * Selects one of the three theme colors in MenuScreen.text_color.
 */
enum TextColor {
  normal,
  option,
  input
}

/**
 * Decides which menu draw paints and which key table keyPressed uses.
 */
enum Menu_status {
  main,
  sorting
}

// GUI strings: set_key() registers the English text, set_str() the translation
public boolean set_strings() {
  // Keep each set_key and set_str pair together in this order; a set_str moved above its set_key
  // would overwrite the text of the previous key instead. The method always returns true.
  set_key("right_click", "(Right click)");
  set_str("ja", "(右クリック)");
  set_key("importmeasureddatafilesfromfolder", "import measured data files from folder");
  set_str("ja", "座標ファイルをフォルダーから読み込む");
  set_key("importamesureddatafile", "import a mesured data file");
  set_str("ja", "単一の座標ファイルを読み込む");
  set_key("cleardata", "clear data");
  set_str("ja", "全データ消去");
  set_key("open_submenu", "open sub-menu");
  set_str("ja", "サブメニューを開く");
  set_key("selectexportfolder", "select export folder");
  set_str("ja", "出力フォルダーを選ぶ");
  set_key("exportmergeddatafile", "export merged data file");
  set_str("ja", "統合データファイルを出力する");
  set_key("exit", "exit");
  set_str("ja", "プログラム終了");
  set_key("folder", "Folder");
  set_str("ja", "フォルダー");
  set_key("notselected", "not selected");
  set_str("ja", "未選択");
  set_key("imported", "Imported");
  set_str("ja", "読み込み済み");
  set_key("files", "files");
  set_str("ja", "ファイル");
  set_key("nofiles", "no files");
  set_str("ja", "なし");
  set_key("sortbyfilename", "sort by filename");
  set_str("ja", "ファイル名で並べ替え");
  set_key("sortbytime", "sort by time");
  set_str("ja", "日時で並べ替え");
  set_key("donotconvertbyscale", "do not convert input data by scale");
  set_str("ja", "座標ファイルを倍率で変換しない");
  set_key("toggleguithema", "toggle GUI thema");
  set_str("ja", "画面表示モードの反転");
  set_key("darkthema", "dark thema");
  set_str("ja", "ダークテーマ");
  set_key("lightthema", "light thema");
  set_str("ja", "ライトテーマ");
  set_key("quit_submenu", "quit sub-menu");
  set_str("ja", "サブメニューを抜ける");
  set_key("orderconditionbyfilename", "Order condition (by Filename)");
  set_str("ja", "並び順の状態（ファイル名）");
  set_key("orderconditionbytime", "Order condition (by Time    )");
  set_str("ja", "並び順の状態（日時　　　）");
  set_key("nodata", "no data");
  set_str("ja", "データなし");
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

  return true;
}


// for class Data -->
class Data {
  /**
   * When filled only through store(src), body grows by exactly one slot per stored file, so
   * body.length equals num.
   */
  OneData[] body; // extend dynamically
  int       num;  // number of data   
  
  Data() {
    // initialize
    body = new OneData[0];
    num = 0;
  } // init()
  
  // common functions
  public void allclear() {
    // Shrinking to zero drops every stored file. Clearing export_folder makes the next successful
    // import pick a default folder again.
    body = (OneData[])expand(body, 0);
    num = 0;
    ex_file.export_folder = ""; // clear export_folder
  } // allclear
  
  /**
   * Appends a blank OneData to grow the array, counts it, then overwrites that new last slot with
   * src through store(index, src).
   */
  public boolean store(OneData src) {
    // create room
    OneData d = new OneData();
    body = (OneData[])append(body, d);
    if (body == null) {
      shortMessage.set_message("Error: Can't allocate memory");
      return false; // can't store data
    } else {
      ++(num);
      return store(body.length -1 , src); // allocate one and store
    }
  }
  
  public boolean store(int index, OneData src) {
    // An index above num is refused.
    if(index > num) return false;
    body[index] = src;
    return true;
  } // store()
  
} // class Data

/**
 * Counts the digits of the integer part, plus one for a minus sign: 1234.5 gives 4, -56 gives 3,
 * and both 0 and 0.7 give 1.
 */
public int order(float value) { // number of digits of the integer part (with sign)
  int n;
  int v;
  
  n = 1;
  v = parseInt(value);
  if (v < 0) v = -v;
  while ((v /= 10) > 0) ++n;
  if(n <= 1) n = 1;
  if(value < 0) ++n;
  return n;
}

// for class OneData
class OneData {
  String filename;
  String dateString;
  int org_width, org_height;
  double scale;
  /**
   * After add_point, num equals px.length. The five arrays are parallel, one slot per point, and
   * -1 in px or py marks a skipped point.
   */
  int num; // number of points
  int[] px, py;
  int[] col_R, col_G, col_B;
  
  OneData() {
    // initialize
    px = new int[0];
    py = new int[0];
    col_R = new int[0];
    col_G = new int[0];
    col_B = new int[0];
    
    filename = "";
    org_width = 0;
    org_height = 0;
    scale = 1;
    num = 0;
  }
  
  public void add_point(int _px, int _py) {
    // A point added without a color is stored as black (0,0,0).
    add_point(_px, _py, 0, 0, 0);
  }
  
  public void add_point(int _px, int _py, int _col_R, int _col_G, int _col_B) {
    px = append(px, _px);
    py = append(py, _py);

    col_R = append(col_R, _col_R);
    col_G = append(col_G, _col_G);
    col_B = append(col_B, _col_B);
    
    // num follows the length of px, so it stays in step with every array appended above.
    num = px.length;
  }
  
  public void delete_point() {
    px = shorten(px);
    py = shorten(py);
    
    col_R = shorten(col_R);
    col_G = shorten(col_G);
    col_B = shorten(col_B);
  }
  
  public void points_clear() {
    num = 0;
    px = expand(px, 0);
    py = expand(py, 0);
    
    col_R = expand(col_R,0);
    col_G = expand(col_G,0);
    col_B = expand(col_B,0);
  }
  
  public void all_clear() {
    filename = "";
    org_width = 0;
    org_height = 0;
    points_clear();
  }
  
  /**
   * Writes the color of pixel (x,y) into the most recent point and does nothing when there are no
   * points. The index is row-major, x + y * width, so the image pixels must already be loaded.
   */
  public void get_color(PImage img, int x, int y) {
    int idx;
    if(num <= 0) return;
    idx = x + y *img.width;
    if(idx >= img.pixels.length) return;
    int c = img.pixels[idx];
    col_R[num - 1] = parseInt(red(c));
    col_G[num - 1] = parseInt(green(c));
    col_B[num - 1] = parseInt(blue(c));
  }
  
  public String col2str(int n) {
    // An index at or past num gives an empty string; otherwise the result looks like "[255,0,0]".
    if(n >= num) return "";
    return color2str(col_R[n], col_G[n], col_B[n]);
  }
  
  /**
   * Counts points whose x is -1; ExportFile writes this count next to the total.
   */
  public int countSkip() {
    int skip = 0;
    for (int i = 0; i < num; ++i)
      if(px[i] == -1) ++skip;
    return skip;
  }


} // class OneData

// ---- class objects ----

public float  floorN(float f, int n) {
  // Truncates toward minus infinity at n decimals: floorN(3.14159, 2) is floor(314.159) / 100,
  // which is 3.14, and -1.234 with n = 1 gives -1.3.
  return parseFloat(floor(f * pow(10, n))) / pow(10, n);
}

public String color2str(int r, int g, int b) {
  return "[" + r + "," + g + "," + b + "]";
}

/**
 * Compares h/w exactly: 640 by 480 gives 0.75 and "4:3(Warning)", 1920 by 1080 gives 0.5625 and
 * "16:9", and any other ratio prints "1:" followed by the ratio.
 */
public String aspect_ratio(int w, int h) {
  float ratio;
  
  ratio = parseFloat(h) / w;
  if(ratio == 0.75f) {
    return "4:3(Warning)";
  } else if (ratio == 0.5625f) {
    return "16:9";
  } else {
    return "1:" + nf(ratio) + "(Warning)";
  }
}

// Plot classes and functions -->
final String[] plotName = {"none", "cross", "circle", "circlefill", "rect", "rectfill", "scope", "scopefill"};

// Drag & Drop 用
DropTarget dropTarget;
/**
 * Both hold the AWT objects that drop_init creates.
 */
Component component;


// for graph plot
class Plot {
  
  /**
   * Mode 1 makes the cross the default shape.
   */
  char mode = 1;     // index of plotName
  int size = Plot_size;
  int p_color;
  int lineWidth = 1;
  
  public void draw_plot(OneData data) {
    draw_plot(data, 1.0f);
  }
  
  /**
   * Points marked -1 are skipped. Scaling applies only when the shared ci.enable_scale is on, and
   * int *= float truncates: scale 0.5 turns 301 into 150. Stroke weight returns to 1 afterwards so
   * later drawing keeps the default width.
   */
  public void draw_plot(OneData data, float scale) {
    int x, y;
    strokeWeight(lineWidth);
    for (int i = 0; i < data.num; i++) {
      x = data.px[i];
      y = data.py[i];
      if ((x != -1) && (y != -1)) { // -1 is 'skip' marker
        if(ci.enable_scale && scale != 1.0f) {
          x *= scale;
          y *= scale;
        }
        plot(x, y);
      }
    }
    strokeWeight(1);
  }
  
  public void change_shape() {
    // Cycles through modes 1 to 7 and never back to 0: from 7, the increment reaches 8 and wraps
    // to 1.
    if (++mode >= plotName.length) mode = 1;
  }
  
  public String get_shape() {
    return plotName[mode];
  }
  public void change_color() {
    // Cycles 0, 1, 2 and back to 0 with the three rows of Plot_color.
    if(++p_color > Plot_color.length - 1) p_color = 0;
  }
  
  /**
   * noFill comes first so outline shapes stay hollow. Each filled case sets fill and then falls
   * through to its outline case. An unknown mode is reset to 0, so that call and all later ones
   * draw nothing until change_shape runs.
   */
  public void plot(int x, int y) {
    stroke(red(), green(), blue());
    noFill();
    switch (mode) {
    case 0:  // 0 : none
      break;
    case 1:  // 1 : cross
      cross(x, y);
      break;
    case 3:  // filled variants set the fill and fall through
      fill(red(), green(), blue());
    case 2:  // 2 : circle
      circle(x, y);
      break;
    case 5:
      fill(red(), green(), blue());
    case 4:  // 4 : rectangle
      rectangle(x, y);
      break;
    case 7:
      fill(red(), green(), blue());
    case 6:  // 6 : scope
      cross(x, y, true);
      circle(x, y);
      break;
    default:
      mode = 0;
      break;
    } // switch (mode)
  }
  
  public void cross(int x, int y) { // default
    cross(x, y, false);
  }
  
  /**
   * With large set, the arms are doubled: size 5 gives arms of 10 pixels in each direction.
   */
  public void cross(int x, int y, boolean large) {
    int s = size;
    if(large) s *= 2;
    line(x - s, y, x + s, y);
    line(x, y - s, x, y + s);
  }
  
  public void circle(int x, int y) {
    ellipse(x, y, size * 2, size * 2); // for circle
  }
  
  public void rectangle(int x, int y) {
    // rectMode(CENTER) stays in effect for every later rect call in the sketch.
    rectMode(CENTER);
    rect(x, y, size, size);
  }
  
  /**
   * The coordinates are ints, so scaling truncates each one toward zero.
   */
  public void stick(int x0, int y0, int x1, int y1, float scale) {
    if(scale != 1.0f) {
      x0 *= scale; x1 *= scale;
      y0 *= scale; y1 *= scale;
    }
    noFill();
    line(x0, y0,  x1, y1);
  }
  
  /**
   * Both guide lines span the whole window through the current mouse position, in the plot color.
   */
  public void h_line() {
    stroke(red(), green(), blue());
    line(0, mouseY, width, mouseY);
  }
  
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

} // class Plot


/**
 * Each row of define_stick is {start index, end index, R, G, B, weight}. With no rows, draw_stick
 * joins consecutive points in the plot color instead.
 */
class Stick {
  boolean enable_stick;
  int[][] define_stick;
  
  Stick() {
    define_stick = Define_stick;
    enable_stick = false;
  } // Stick
  
  public void clearDefineStick() {
    // After clearing, draw_stick falls back to joining consecutive points.
    define_stick = (int[][])expand(define_stick, 0);
  }
  
  /**
   * Works in two passes. The first checks that every line has exactly six non-negative numeric
   * fields, so a bad line rejects the file before anything is kept. The second converts the
   * values, checks that the colors are at most 255, and replaces define_stick only when every line
   * passes. For example, the line "0\t1\t255\t0\t0\t2" draws a red line of weight 2 from point 0
   * to point 1.
   */
  public void readDefineStick(String fname) {
    int[][] def_stick = new int[0][];
    int i, j;
    String[] lines;  // for read file
    
    if((lines = loadStrings(fname)) == null) {
      shortMessage.set_message("Can't read define_stick file");
      return;
    }
    
    for(i = 0; i < lines.length; ++i) {
      CsvStrings csv = new CsvStrings(lines[i]);
      for(j = 0; j < 6; ++j) {
        // parseInt of a float truncates, so a field of 1.9 passes here and is stored as 1.
        if((csv.next() == false) || (csv.is_float() == false) || (parseInt(csv.value) < 0)) {
          shortMessage.set_message("Error: format error (not integer or negative)");
          return;
        }
      }
      if(csv.next() == true) {
        shortMessage.set_message("Error: format error (too much, 6 parameters)");
        return;
      }
    } // for
    
    for(i = 0; i < lines.length; ++i) {
      int[]  onedef = new int[6];
      CsvStrings csv = new CsvStrings(lines[i]);
      for(j = 0; j < 6; ++j) {
        csv.next();
        onedef[j] = parseInt(csv.value);
      }
      if((onedef[0] < 0) || (onedef[1] < 0)) {
        shortMessage.set_message("Error: format error (Start and End must be large equal 0)");
        return;
      }
      if((onedef[2] > 255) || (onedef[3] > 255) || (onedef[4] > 255)) {
        shortMessage.set_message("Error: format error (color code must be 0 - 255)");
        return;
      }
      def_stick = (int[][])append(def_stick, onedef);
    }
    define_stick = def_stick;
    shortMessage.set_message("Imported define_stick file :" + define_stick.length + " data");
    enable_stick = true;
  }
  
  public void draw_stick(OneData data) {
    draw_stick(data, 1.0f);
  }
  
  public void draw_stick(OneData data, float scale) {
    int start, end, r, g, b, weight;
    int x0, y0, x1, y1;
    int i;
    
    // When sticks are disabled, nothing is drawn and the stroke settings stay untouched.
    if(enable_stick == false) return;
    if(define_stick.length == 0) {
      stroke(ci.plotMark.red(), ci.plotMark.green(), ci.plotMark.blue());
      strokeWeight(ci.plotMark.lineWidth);
      // Points i and i+1 are joined, so a skipped point breaks the line on both of its sides.
      for (i = 0; i < data.num - 1; ++i) {
        x0 = data.px[i];
        y0 = data.py[i];
        x1 = data.px[i + 1];
        y1 = data.py[i + 1];
        if ((x0 == -1) || (y0 == -1) || (x1 == -1) || (y1 == -1)) continue;   // Skip marker
        if (ci.enable_scale && scale != 1.0f) {
          ci.plotMark.stick(x0, y0, x1, y1, scale);
        } else {
          ci.plotMark.stick(x0, y0, x1, y1, 1.0f);
        }
      }
    } else {
      for (i = 0; i < define_stick.length; ++i) {
        start = define_stick[i][0];
        end   = define_stick[i][1];
        r     = define_stick[i][2];
        g     = define_stick[i][3];
        b     = define_stick[i][4];
        weight= define_stick[i][5];
        // Rows naming points this data does not have are skipped, so one definition file can serve
        // data with fewer points.
        if((start >= data.num) || (end >= data.num)) continue;
        x0 = data.px[start];
        y0 = data.py[start];
        x1 = data.px[end];
        y1 = data.py[end];
        if ((x0 == -1) || (y0 == -1) || (x1 == -1) || (y1 == -1)) continue;   // Skip marker
        stroke(r, g, b);
        strokeWeight(weight);
        if (ci.enable_scale && scale != 1.0f) {
          ci.plotMark.stick(x0, y0, x1, y1, scale);
        } else {
          ci.plotMark.stick(x0, y0, x1, y1, 1.0f);
        }
      } // for ()
    } // else
    strokeWeight(1);
  }
  
  public void switch_enable_stick() {
    enable_stick = !enable_stick;
  }

} // class Stick


/**
 * Works as a text cursor: x,y is where the next line goes, and each display call draws and then
 * moves y down, by dy for menu lines and by 20 for notes. reset returns the cursor to its starting
 * corner.
 */
class MenuScreen {
  int x, y;
  private int     dx,     dy;
  private int x_org, y_org;
  Gui_thema thema;
  
  // コンストラクタ
  MenuScreen(int x_init, int y_init, int dx_init, int dy_init) {
    x = x_init;
    x_org = x_init;
    y = y_init;
    y_org = y_init;
    dx = dx_init;
    dy = dy_init;
    // The starting theme comes from Dark_thema.
    thema = new Gui_thema(Dark_thema);
  }
  
  public void reset() {
    x = x_org;
    y = y_org;
  }
  
  public void fill_color(int[] col) {
    fill(col[0], col[1], col[2]);
  }
  
  public void cls() {
    // The screen is cleared by filling a full-window rectangle in the theme background color.
    fill_color(thema.bg);
    rect(0, 0, Scr_w - 1, Scr_h - 1);
  }
  
  public void display_title(String title) {
    fill_color(thema.title);
    textSize(28); // メインタイトル
    text(title + " (@example_user) Ver." + Version, x, y);
    y += dy; // メインタイトル + 一行
  }
  
  public void display_subtitle(String subtitle) {
    textSize(18);
    text(subtitle, x, y);
    y += dy;
  }

  /**
   * Starts from the normal color and then overrides it, so any value other than option or input
   * draws in the normal color.
   */
  public void text_color(TextColor col) {
    fill_color(thema.text_normal);
    if (col == TextColor.option) fill_color(thema.text_option);
    if (col == TextColor.input) fill_color(thema.text_input);
  }

  public void display_menu(String keyStr, String description) {
    textSize(24);
    text(keyStr, x, y);
    // The key label is drawn at x and its description at x + dx, so dx must be wider than the
    // longest label.
    text(": " + description, x + dx, y);
    y += dy;
  }
  
  /**
   * Shows the value of whichever input is active, checked in the order integer, float, filename,
   * string; y still advances when none is active.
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
  
  public void display_note(String note) {
    textSize(16);
    fill_color(thema.note);
    text(note, x, y);
    y += 20;
  }
  
} // class MenuScreen

/**
 * Each field refers to one of the constant RGB arrays, and the whole set is swapped at once by
 * change2dark or change2light.
 */
class Gui_thema {
  boolean dark;
  int[]   title;
  int[]   bg;
  int[]   text_normal;
  int[]   text_option;
  int[]   text_input;
  int[]   note;
  int[]   shortmsg;
  int[]   picbg;
  
  Gui_thema(boolean dark_thema) {
    dark = dark_thema;
    if(dark) change2dark();
    else change2light();
  }
  
  public void change2dark() {
    title = Dark_title;
    bg = Dark_bg;
    text_normal = Dark_textcolor_normal;
    text_option = Dark_textcolor_option;
    text_input = Dark_textcolor_input;
    note = Dark_note;
    shortmsg = Dark_shortmsg;
    picbg = Dark_picbg;
  }
  
  public void change2light() {
    title = Light_title;
    bg = Light_bg;
    text_normal = Light_textcolor_normal;
    text_option = Light_textcolor_option;
    text_input = Light_textcolor_input;
    note = Light_note;
    shortmsg = Light_shortmsg;
    picbg = Light_picbg;
  }
  
  /**
   * Flips dark and reloads all colors, so the next frame draws in the other theme.
   */
  public void switch_thema() {
    dark = !dark;
    if (dark) change2dark();
    else change2light();
  }
}

// generalized input class
class InputInteger {
  boolean inputing_now = false; // now inputing
  boolean halt = false; // stop inputing
  int     value = 0;

  public void start() {
    start(0); // 初期値のデフォルトは0（零）
  }

  public void start(int init) {
    inputing_now = true;
    halt = false;
    value = init;
  }

  // normal end
  public void end() {
    inputing_now = false;
    if (value < 0) {
      value = 0; // 負の数の場合は０にする
    }
  }

  /**
   * A digit is appended to the value: 12 and '3' give 123. BACKSPACE drops the last digit, space
   * sets the value to zero, ENTER ends the input, and ESC ends it with halt set. The result is
   * true while input continues. Past 2147483647, int arithmetic wraps to a negative number, which
   * end then turns into 0.
   */
  public boolean keyin(char c) {
    // parseInt of a char yields its character code, so subtracting the code of '0' gives the digit
    // value, and any other character falls outside 0 to 9.
    int code = parseInt(c) - parseInt('0');
    if ((code >= 0) && (code <= 9)) {
      value = 10 * value + code;
    } else if (c == BACKSPACE) {
      value /= 10; // 整数クラスの特質：　例）1234 => 123
    } else if (c == ENTER) {
      end(); // normal end
    } else if (c == ' ') {
      value = 0; // clear
    } else if (c == ESC) {
      halt = true;
      end();
      shortMessage.set_message("Canceled");
    }
    return inputing_now;
  }
} // InputInteger

class InputFloat extends InputString {
  InputFloat() { // Constructor
    super();
  }
  
  /**
   * A '.' is accepted only if the value plus '.' still parses as a float, so "1.2" refuses a
   * second point. A '-' is accepted at any position.
   */
  public boolean validation(char c) {
    if(('0' <= c) && (c <= '9')) return true;
    if(c == '-') return true;
    if(c == '.') {
      if (Float.isNaN(parseFloat(value + c))) return false;
      else return true;
    }
    return false;
  }
} // class InputFloat

class InputFilename extends InputString {
  InputFilename() { // Constructor
    super();
  }
  
  /**
   * Only letters, digits, '-', '(' and ')' may be typed, so the name can never contain a path
   * separator or an extension dot.
   */
  public boolean validation(char c) {
    if(('a' <= c) && (c <= 'z')) return true;
    if(('A' <= c) && (c <= 'Z')) return true;
    if(('0' <= c) && (c <= '9')) return true;
    if(c == '-') return true;
    if(c == '(') return true;
    if(c == ')') return true;
    return false;
  }
}

class InputString {
  boolean inputing_now = false; // now inputing
  boolean halt = false; // stop inputing
  String  value = "";

  public void start() {
    start("");
  }

  public void start(String init) {
    inputing_now = true;
    halt = false;
    value = init;
  }

  // normal end
  public void end() {
    inputing_now = false;
  }

  public boolean validation(char c) {
    return true;
  }
  
  /**
   * A character is appended only if it lies strictly between '!' and '~' and validation accepts
   * it. Space is outside that range, so it reaches the clear branch. A printable character that
   * validation rejects matches none of the later branches and is ignored.
   */
  public boolean keyin(char c) {
    boolean err = true;
    if((c > '!') && (c < '~')) err = false;
    if(validation(c) == false) err = true;
    if(err == false) {
      value += c;
    } else if (c == BACKSPACE) {
      // BACKSPACE on an empty value leaves it empty.
      if(value.length() > 0)
      value = value.substring(0, value.length() - 1);
    } else if (c == ENTER) {
      end(); // normal end
    } else if (c == ' ') { // ' ' is space
      value = "";  // clear string
    } else if (c == ESC) {
      halt = true;
      end();
      shortMessage.set_message("Canceled");
    }
    return inputing_now;
  }

} // InputString


/**
 * Keeps only plain files whose extension, compared case-insensitively, is in extList. Each entry
 * stores its own absolute path.
 */
class SortingFileList {
  StringList fList;
  SortingFileList(File[] fs, String[] extList) { // constructor
    fList = new StringList();
    // Each file keeps its own full path, so files from several folders are found.
    for (int i = 0; i < fs.length; ++i) {
      if (fs[i].isDirectory() == false)
        fList.append(fs[i].getAbsolutePath()); // append file
    }
    // The loop runs backwards so that removing entry i never shifts an entry that is still to be
    // checked.
    for (int i = fList.size() -1; i >= 0; --i) {
      boolean flag = false;
      for (int j = 0; j < extList.length; ++j) {  // check extension
        String str = getExtension(fList.get(i)).toUpperCase();
        if (str.equals(extList[j].toUpperCase())) {
          flag = true;
          break; // break for each list (j)
        }
      }
      if (!flag) fList.remove(i);
    }
  } // constructor
  
  public String getExtension(String str) {
    // Returns the text after the last dot; a name with no dot, or whose first dot is its last
    // character, gives "".
    if (str.indexOf(".") == -1) return "";
    if (str.indexOf(".") == str.length() - 1) return "";
    for (int i = str.length() - 1; i >= 0; --i) {
      if (str.charAt(i) == '.') return str.substring(i + 1);  // return substring that exclude '.'
    }
    return "";
  } // getExtension
  
  /**
   * Sorts the full paths as plain strings, so the read order is by folder and then name, and
   * "a10.txt" comes before "a9.txt".
   */
  public File[] sort() {
    fList.sort();
    File[] f = new File[0];
    f = (File[])expand(f, fList.size());
    for (int i = 0; i < fList.size(); ++i) {
      f[i] = new File(fList.get(i));
    }
    return f;
  }
  
  public void showFileList() {
    for (int i = 0; i < fList.size(); ++i)
      println(i + ":" + fList.get(i));
  }
} // SortingFileList


/**
 * Orders strings by the number formed from their trailing digits, for use by Sorting.
 */
class CompareString {
  String number1, number2;
  
  CompareString() {
    number1 = "";
    number2 = "";
  }
  
  // This method is used to sort
  // return 0 : equal, 1 : str1 > str2, -1 : str1 < str2
  // Assume string is ASCII code
  public int compare(String str1, String str2) {
    // Only the trailing digits of the name without its extension are compared, as numbers.
    // "img_010.txt" and "img_9.txt" reduce to "10" and "9", and the longer digit string wins,
    // giving 1. Equal lengths are compared character by character. Names with no trailing digits
    // reduce to "0", so they compare equal to each other and to names ending only in zeros.
    int c1, c2;
    
    if(str1 == null) str1 = "";
    if(str2 == null) str2 = "";

    // remove extension
    str1 = removeExtension(str1);
    str2 = removeExtension(str2);

    // trim filename (align numbers), from right
    str1 = getNumbers(str1);
    str2 = getNumbers(str2);

    // trim zeros, get right string
    str1 = trimLeft(str1);
    str2 = trimLeft(str2);
    
    // check equal
    if(str1.equals(str2)) return  0;
    
    // length > and <
    if(str1.length() > str2.length()) return  1;
    if(str1.length() < str2.length()) return -1;
    
    // compare : assume this string ASCII code
    for(int i = 0; i < str1.length(); ++i) {
      c1 = str1.charAt(i);
      c2 = str2.charAt(i);
      if(c1 > c2) return  1;
      if(c1 < c2) return -1;
    }
    return 0;
  }
  
  public String getExtension(String str) {
    int i;
    if(str.indexOf(".") == -1) return "";
    if(str.indexOf(".") ==(str.length() - 1)) return "";
    for (i = str.length() - 1; i >= 0; --i)
      if(str.charAt(i) == '.') return str.substring(i + 1); // return substring that exclude '.'
    return "";
  }
  
  public String removeExtension(String str) {
    int i;
    for (i = str.length() - 1; i >= 0; --i)
      if (str.charAt(i) == '.') return str.substring(0, i); // remove '.' string
    return str; // no extension
  }
  
  public String getNumbers(String str) {
    int i; char c;
    String ret = "";
    // Collects digits from the right until the first non-digit: "run12" gives "12", while "12a"
    // gives "".
    for(i = str.length() - 1; i >= 0; --i) {
      c = str.charAt(i);
      if ((c > '9') || (c < '0')) break;  // not number
      ret = c + ret;
    }
    return ret; // ret = "" meant not number
  }
  
  public String trimLeft(String str) {
    // Strips leading zeros: "007" gives "7", and "000" or "" gives "0", so zero-valued strings
    // compare equal.
    for (int i = 0; i < str.length(); ++i)
      if (str.charAt(i) != '0') return str.substring(i);
    return "0"; // all zeros or empty
  }

} // class CompareString


/**
 * Splits one line into tab-separated fields, giving each one as text in str and as a number in
 * value.
 */
class CsvStrings {
  String str;
  String text;
  float value;
  
  CsvStrings(String s) {
    set(s);
  }
  
  public void set(String s) {
    // The appended tab makes the last field end like every other one. value starts as NaN, so
    // is_float is false before the first next.
    text = s + "\t"; // End Of Data
    value = parseFloat("NaN");
  }
  
  public boolean next() {
    // take next tab-separated field
    if (text.indexOf("\t") == -1) return false;
    if (text.length() == 0) return false;
    if (text.equals("\t")) return false; // end of data
    str = text.substring(0, text.indexOf("\t"));
    value = parseFloat(str);
    text = text.substring(text.indexOf("\t") + 1);
    return true;
  }
  
  public boolean is_float() {
    // NaN is the only float that is not equal to itself.
    if(!(value == value)) return false; // NaN
    else return true;
  }
  
  
} // CsvStrings


// 測定ファイルの読み込み
class ImportMeasuredFile {
  /**
   * Starts as the sketch folder and serves as the starting point of the import folder dialog.
   */
  String import_folder;
  
  ImportMeasuredFile() {
    import_folder = sketchPath();
  }
  
  /**
   * Checks only the header and the first data line: the scale must be above 0, width and height
   * must not be negative (zero only warns), and the first data line must be numbered 0. The file
   * is read here and read again by read.
   */
  public boolean validation(String fname) {
    File fp = new File(fname);
    String[] lines;  // for read file
    
    if(fp.isFile() == false) return false;
    if((lines = loadStrings(fname)) == null) return false; // can't read data
    if(lines.length < 2) return false; // not found data
    
    CsvStrings csv = new CsvStrings(lines[0]);
    csv.next();
    if((csv.is_float() == false) || (csv.value <= 0)) return false;
    csv.next();
    // A non-numeric field parses as NaN, and casting NaN to int gives 0, so it only produces the
    // zero-size warning.
    if((csv.is_float() == false) || (parseInt(csv.value) <= 0)) {
      if(parseInt(csv.value) < 0) return false;
      else shortMessage.set_message("[" + fname + "] Warning: org_width == 0");
    }
    csv.next();
    if((csv.is_float() == false) || (parseInt(csv.value) <= 0)) {
      if(parseInt(csv.value) < 0) return false;
      else shortMessage.set_message("[" + fname + "] Warning: org_height == 0");
    }
    csv.set(lines[1]);
    csv.next();
    if((csv.is_float() == false) || (parseInt(csv.value) != 0)) return false;
    return true; // seems OK.
  } // validation()
  
  // measured data format
  // line 0: scale, org_width, org_height, filename, date
  // line 1-: data (no, x, y, col_R, col_G, col_B) R,G,B<256
  public OneData read(String fname) {
    return read(fname, false);
  }
  
  /**
   * The header gives scale, original size, an optional file name and an optional date. Each later
   * line must hold six fields: its index, x, y, and an RGB color.
   */
  public OneData read(String fname, boolean noConvert) {
    if (!validation(fname)) return null;
    String[] lines;  // for read file
    if((lines = loadStrings(fname)) == null) return null;

    OneData onedata = new OneData();
    
    // 0 : scale, org_width, org_height, filename, date
    CsvStrings csv = new CsvStrings(lines[0]);
    csv.next();
    onedata.scale = csv.value;
    csv.next();
    onedata.org_width = parseInt(csv.value);
    csv.next();
    onedata.org_height = parseInt(csv.value);
    // A missing field leaves str at the previous one, so next() must succeed too.
    if(csv.next() && csv.str.length() > 0) onedata.filename = csv.str;
    else onedata.filename = ""; // default value
    if(csv.next() && csv.str.length() > 0) onedata.dateString = csv.str;
    else onedata.dateString = ""; // default value
 
   // 1- : (no, x, y, col_R, col_G, col_B) R,G,B<256
    for (int i = 1; i < lines.length; ++i) {
      int px, py, col_R, col_G, col_B;
      csv.set(lines[i]);
      csv.next();
      // Row numbers must count up from 0 without gaps or repeats; any mismatch rejects the whole
      // file.
      if(parseInt(csv.value) != i - 1) {
        shortMessage.set_message("Error: データ形式が正しくない（No.が一致しない）");
        return null;
      }
      csv.next();
      px = parseInt(csv.value);
      // Unless noConvert is set, a stored coordinate is divided by the file's scale and truncated.
      // For example, scale 2.0 and x = 301 gives 150. A skipped point (-1) stays -1.
      if(!noConvert && px != -1) // if false then convert
        px = parseInt((float) px / (float) onedata.scale); // if not transfered, float factor is one.
      csv.next();
      py = parseInt(csv.value);
      if(!noConvert && py != -1)
        py = parseInt((float) py / (float) onedata.scale);
      csv.next();
      col_R = parseInt(csv.value);
      csv.next();
      col_G = parseInt(csv.value);
      // Any row with fewer than six fields fails here, because once next returns false every later
      // call does too.
      if(csv.next() == false) {
        shortMessage.set_message("Error: データ形式が正しくない（一行のデータ数が少ない)");
        return null;
      }
      col_B = parseInt(csv.value);
      onedata.add_point(px, py, col_R, col_G, col_B);
    }
    File fp = new File(fname);
    // A header without a file name falls back to the name of the file that was read.
    if(onedata.filename.length() == 0)
      onedata.filename = fp.getName(); // original filename
    return onedata;
  } // read()
  
} // class ImportMeasuredFile


// sorting of the imported data
class Sorting {
  /**
   * cs reduces each filename or dateString to its trailing number for both the sorts and the order
   * checks.
   */
  CompareString cs;
  int line; // line where the order check stopped
  boolean orderByFilename;
  boolean orderByTime;
  
  Sorting() {
    cs = new CompareString();
    line = 0;
    orderByFilename = false;
    orderByTime = false;
  }
  
  // bubble sort by the number part of the filename
  public void sortByFilename() {
    // Bubble sort: each pass moves the smallest remaining key to position i, swapping only when
    // the left key is strictly greater, so equal keys keep their order. The order flags and line
    // are recomputed afterwards.
    for (int i = 0; i < data.num - 1; ++i) {
      for (int j = data.num - 1; j > i; --j) {
        if (cs.compare(data.body[j - 1].filename, data.body[j].filename) == 1) {
          OneData temp = data.body[j - 1];
          data.body[j - 1] = data.body[j];
          data.body[j] = temp;
        }
      }
    }
    refreshCheck();
  }
  
  // bubble sort by the number part of the date string
  public void sortByTime() {
    // Same bubble sort as sortByFilename, keyed on dateString, so only the trailing digits of each
    // date string decide the order.
    for (int i = 0; i < data.num - 1; ++i) {
      for (int j = data.num - 1; j > i; --j) {
        if (cs.compare(data.body[j - 1].dateString, data.body[j].dateString) == 1) {
          OneData temp = data.body[j - 1];
          data.body[j - 1] = data.body[j];
          data.body[j] = temp;
        }
      }
    }
    refreshCheck();
  }
  
  public void refreshCheck() {
    checkByFilename();
    checkByTime();
  }
  
  public boolean checkByFilename() {
    orderByFilename = _checkByFilename();
    return orderByFilename;
  }
  
  /**
   * Requires strictly ascending keys, so two equal neighbours give false. No data gives false and
   * one file gives true, both with line -1.
   */
  public boolean _checkByFilename() {
    line = -1;
    if (data.num <= 0) return false;
    String str1 = data.body[0].filename;
    for (int i = 1; i < data.num; ++i) {
      line = i;
      String str2 = data.body[i].filename;
      if (cs.compare(str1, str2) != -1) return false;
      str1 = str2;
    }
    return true;
  }
  
  public boolean checkByTime() {
    orderByTime = _checkByTime();
    return orderByTime;
  }
  
  /**
   * Same check as _checkByFilename on dateString; it overwrites the shared line, so the caller
   * must read line right after this call.
   */
  public boolean _checkByTime() {
    line = -1;
    if (data.num <= 0) return false;
    String str1 = data.body[0].dateString;
    for (int i = 1; i < data.num; ++i) {
      line = i;
      String str2 = data.body[i].dateString;
      if (cs.compare(str1, str2) != -1) return false;
      str1 = str2;
    }
    return true;
  }
  
} // class Sorting


class ImportFile extends ImportMeasuredFile {
  /**
   * True keeps the coordinates exactly as written in the file, skipping the division by the file's
   * scale.
   */
  boolean noConversion = true; // no convert using scale
  
  ImportFile() {
    super();
  }
  
  /**
   * Reads only .txt files, in full-path order; files that fail validation or parsing are skipped
   * and the rest are still read.
   */
  public void open_files(File[] fileList) {
    if (fileList == null || fileList.length == 0) return;
    SortingFileList sortingFileList = new SortingFileList(fileList, extensionListOfText);
    fileList = sortingFileList.sort();
    for (int i = 0; i < fileList.length; ++i) {
      read_and_store(fileList[i].getAbsolutePath(), data);
    }
  }
  
  /**
   * A file is stored only when it parsed completely. The first success with no export folder set
   * makes the file's own folder the default export folder.
   */
  public void read_and_store(String fname, Data data) {
    OneData onedata;
    if ((onedata = read(fname, noConversion)) == null) return;
    if (!data.store(onedata)) return;
    shortMessage.set_message("Data imported: " + onedata.filename + " " + onedata.num + " points");
    if (ex_file.export_folder == "") { // default export folder is the folder of the first file
      File fp = new File(fname);
      ex_file.set_export_folder(fp.getParent());
    }
  }
  
} // class ImportFile


class ExportFile {
  String export_folder;
  String fullpathname;
  /**
   * The output name is fixed, so each export writes the same file inside the chosen folder.
   */
  String dest_filename = DataFilename;
  PrintWriter output;
  
  ExportFile() {
    export_folder = "";
    set_export_folder(export_folder);
  }
  
  public void set_export_folder(String path) {
    export_folder = path;
    File f = new File(export_folder, dest_filename);
    fullpathname = f.getAbsolutePath();
  }
  
  // one line per data: filename, date, scale, org_width, org_height, num, skip, x, y, ...
  public boolean export_alldata(Data data) {
    // Nothing is written without data or a chosen folder.
    if (data.num <= 0) return false;
    if (ex_file.export_folder == "") return false;
    // createWriter opens the path for writing, and an existing file of that name is overwritten.
    output = createWriter(fullpathname);
    if (output == null) {
      shortMessage.set_message("Error: can't open output file : " + fullpathname);
      return false;
    }
    shortMessage.set_message("Start exporting to " + fullpathname);
    for (int index = 0; index < data.num; ++index) {
      OneData onedata = data.body[index];
      // For two points the line reads: name, date, scale, width, height, 2, the skip count, x0,
      // y0, x1, y1, all separated by tabs; colors are not written.
      output.print(onedata.filename);
      output.print("\t" + onedata.dateString);
      output.print("\t" + onedata.scale);
      output.print("\t" + onedata.org_width + "\t" + onedata.org_height);
      output.print("\t" + onedata.num);
      output.print("\t" + onedata.countSkip());
      for (int i = 0; i < onedata.num; ++i) {
        output.print("\t" + onedata.px[i] + "\t" + onedata.py[i]);
      }
      output.println();
    }
    output.flush();
    output.close();
    shortMessage.set_message("Completed export " + data.num + " data and clear data");
    // allclear also empties export_folder, so the next export needs a newly chosen folder or a new
    // import.
    data.allclear();
    return true;
  }
  
} // class ExportFile


/**
 * Init_PosX and Init_PosY place the window's top-left corner in setup.
 */
final int  Init_PosX = 10;
final int  Init_PosY = 10;
final String DataFilename = "merged.txt";      // for output file
final boolean   Merge_color_info = false;


//----------------------------------------------------
// 言語フラグ（Languageは通常小文字）
final String Lang    = "ja";
// for GUI screen
final boolean Dark_thema = false;
/**
 * Each theme color is an RGB triple reached through Gui_thema; with Dark_thema false the sketch
 * starts in the light theme.
 */
final int[]   Dark_title = {80, 255, 80};
final int[]   Light_title= {80, 200, 80};
final int[]   Dark_bg    = {72, 72, 72};
final int[]   Light_bg   = {255, 255, 235};
final int[]   Dark_textcolor_normal = {255, 80, 80};
final int[]   Light_textcolor_normal= {80, 127, 127};
final int[]   Dark_textcolor_option = {255, 255, 0};
final int[]   Light_textcolor_option= {240, 127, 0};
final int[]   Dark_textcolor_input  = {255, 255, 255};
final int[]   Light_textcolor_input = {80, 80, 80};
final int[]   Dark_note  = {255, 255, 255};
final int[]   Light_note = {000, 000, 000};
final int[]   Dark_shortmsg = {200, 200, 200};
final int[]   Light_shortmsg= {000, 000, 000};
final int[]   Dark_picbg = {72, 72, 72};
final int[]   Light_picbg= {255, 255, 255};


/**
 * Launches the sketch by its class name and forwards any command-line arguments after it.
 */
public static void main(String[] passedArgs) {
  String[] appletArgs = new String[] { "gokuraku_merge" };
  if (passedArgs != null) {
    PApplet.main(concat(appletArgs, passedArgs));
  } else {
    PApplet.main(appletArgs);
  }
}
}
