/*
 * Serves as the MIDlet entry point and holds the app-wide display, icons, commands and current
 * path in static fields that the browser and editors use directly. The constructor creates every
 * command and loads the icons before startApp builds the FileBrowser, which attaches those
 * commands and shows the file list. showError and showSaved are the shared way to report results,
 * as alerts that stay until dismissed.
 */
package cyratro;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet {
   
    public static Display display;
    public static Main instance;
    public static Image backIcon;
    public static Image fileIcon;
    public static Image folderIcon , diskIcon , classIcon , lngIcon ; 
    public static Image bArrowImage , gArrowImage ; 
    public static Command okCommand , cancelCommand , saveCommand;
    public static Command backCommand , exitCommand , readCommand , resizeCommand ; 
    public static Command aboutCommand , helpCommand , clearCommand ;
    /**
     * Last directory shown by the browser; each FileBrowser built by startApp opens here.
     */
    public static String currentPath ; 
    
    static {
        Static.regClass(4);
    }
    
    /**
     * Show error message
     * @param message String => Nội dung lỗi
     */
    public static void showError(String message) {
        Alert error = new Alert("Lỗi" , message , null , AlertType.ERROR) ;
        error.setTimeout(Alert.FOREVER) ; 
        // Shown without a follow-up screen, so dismissing it returns to the screen that was
        // current before.
        display.setCurrent(error);
    }
    
    /**
     * Show information message
     */
    public static void showSaved() {
        Alert info = new Alert("Thông tin" , "Tập tin đã được lưu" , null , AlertType.CONFIRMATION) ;
        info.setTimeout(Alert.FOREVER) ; 
        // Dismissing this alert leads to the file list, so a successful save always leaves the
        // editing screen.
        display.setCurrent(info , FileBrowser.fileList);
    }
    
    // Called at startup
    public final void startApp() {
        // Also runs on resume after a pause; the new FileBrowser reloads the directory from
        // currentPath.
        new FileBrowser();
    }

    // Called when the MIDlet is paused
    public final void pauseApp() {
        notifyPaused();
    }

    // Called when MIDlet destroyed
    public final void destroyApp(final boolean flag) {
        // The flag is not checked; the MIDlet always ends.
        notifyDestroyed();
    }
    
    public Main() {
        display = Display.getDisplay(this);
        instance = this ; 
        // Lower priority numbers rank first among commands of the same type, so Save and Back come
        // before Cancel and Clear.
        okCommand = new Command("OK" , Command.OK , 1) ; 
        saveCommand = new Command("Lưu" , Command.SCREEN , 1) ; 
        cancelCommand = new Command("Hu\u1ef7" , Command.SCREEN , 2) ; 
        clearCommand = new Command("Xo\u0301a h\u00ea\u0301t" , Command.SCREEN , 2) ; 
        backCommand = new Command("Quay lại" , Command.SCREEN , 1) ; 
        exitCommand = new Command("Thoa\u0301t" , Command.SCREEN , 6) ; 
        aboutCommand = new Command("Gi\u01a1\u0301i thi\u00ea\u0323u" , Command.SCREEN , 5) ;
        helpCommand = new Command("Trợ giúp" , Command.SCREEN , 4) ;
        resizeCommand = new Command("Thay đổi kích thước" , Command.SCREEN , 3) ;
        readCommand = new Command("\u0110o\u0323c ma\u0303 Fishlabs" , Command.SCREEN , 2) ; 
        // Set only when empty, so a path stored earlier in the same VM is kept.
        if(currentPath == null)
            currentPath = "/" ; 
        // One try covers all images, so a failed load leaves that image and every later one null;
        // List.append accepts a null image and shows text only.
        try {
            bArrowImage = Image.createImage("/b_arrow.png");
            gArrowImage = Image.createImage("/g_arrow.png");
            backIcon = Image.createImage("/back.png");
            fileIcon = Image.createImage("/file.png");
            classIcon = Image.createImage("/class.png");
            lngIcon = Image.createImage("/lng.png");
            folderIcon = Image.createImage("/folder.png");
            diskIcon = Image.createImage("/disk.png");
        }
        catch (Exception e) {} 
        
    }
}
