/*
 * Edits a file made of a two-byte unsigned count followed by that many modified-UTF-8 strings,
 * found through FileBrowser.currentDir and FileBrowser.selectedName. load reads each string into
 * the shared static array lines, lists them and makes one instance the listener. commandAction
 * then drives that list and a TextBox built for each selection. Edits change only lines and the
 * list until Save rewrites the whole file from lines. load must run before any command arrives,
 * because commandAction reads listScreen and lines without checks.
 */
package cyratro;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

/**
 * Ứng dụng chỉnh sửa file .lng của Handy-Games
 */
public final class LngFileEditor implements CommandListener {
    
    public static LngFileEditor instance ; 
    public static List listScreen ; 
    public static TextBox editBox ; 
    public static String[] lines ; 
    public static FileConnection fileConn ; 
    public static DataInputStream input ; 
    public static DataOutputStream output ; 
    public static Ticker ticker ; 
    
    static {
        Static.regClass(3);
    }
    
    /**
     * Load nội dung file: số chuỗi (2 byte) rồi các chuỗi UTF
     */
    public static void load() {
        // The outer catch only sees what escapes the inner handler, such as a close() failing
        // there, and passes it on unchecked.
        try {
            instance = new LngFileEditor() ; 
            input = null ; 
            fileConn = null ; 
            try {
                fileConn = (FileConnection) Connector.open("file:///" + FileBrowser.currentDir + FileBrowser.selectedName , Connector.READ) ; 
                input = fileConn.openDataInputStream() ; 
                // The count is unsigned, so 0 to 65535; if it promises more strings than the file
                // holds, readUTF throws EOFException into the catch below.
                lines = new String[input.readUnsignedShort()] ; 
                for(int i = 0 ; i < lines.length ; i++)
                    lines[i] = input.readUTF() ; 
                input.close() ; 
                fileConn.close() ; 
                
                listScreen = new List("Nội dung" , List.IMPLICIT) ; 
                listScreen.addCommand(Main.saveCommand);
                listScreen.addCommand(Main.cancelCommand);
                listScreen.setCommandListener(instance) ; 
                for(int i = 0 ; i < lines.length ; i++)
                    listScreen.append(lines[i], Main.bArrowImage) ; 
                Main.display.setCurrent(listScreen) ;
            }
            catch(Exception ex) {
                // Either may still be null when open or openDataInputStream failed; both were
                // reset above so a stream from an earlier load is never closed here.
                if(input != null)
                    input.close() ; 
                if(fileConn != null)
                    fileConn.close() ; 
                Main.showError(ex.toString()) ; 
            }
        }
        catch(Throwable t) {
            throw rethrow(t) ;
        }
    }
    
    public final void commandAction(Command c , Displayable s) {
        if(c == Main.okCommand) {
            // The selection has not moved while the edit box was shown, so the list row and
            // lines[] stay aligned; Main.gArrowImage marks the row as edited.
            listScreen.set(listScreen.getSelectedIndex() , editBox.getString() , Main.gArrowImage) ;
            lines[listScreen.getSelectedIndex()] = editBox.getString() ; 
            Main.display.setCurrent(listScreen) ; 
        }
        if(c == Main.saveCommand) {
            try {
                try {
                    fileConn = (FileConnection) Connector.open("file:///" + FileBrowser.currentDir + FileBrowser.selectedName) ; 
                    // Deleting and recreating empties the file, so a shorter rewrite leaves no old
                    // bytes at its end.
                    if(fileConn.exists()) fileConn.delete() ; 
                    fileConn.create() ; 
                    output = fileConn.openDataOutputStream() ; 
                    // lines.length came from an unsigned short, so it fits two bytes; an edited
                    // string holds at most 5000 chars, at most 15000 UTF bytes, under writeUTF's
                    // 65535-byte limit.
                    output.writeShort(lines.length) ; 
                    for(int i = 0 ; i < lines.length ; i++) 
                         output.writeUTF(lines[i]) ;
                    
                    output.close() ; 
                    fileConn.close() ; 
                    Main.showSaved() ;
                }
                catch(Exception ex) {
                    if(output != null)
                        output.close() ; 
                    fileConn.close() ; 
                    Main.showError(ex.toString()) ;
                }
            }
            catch(Throwable t) {
                throw rethrow(t) ;
            }
        }
        // Leaves without saving; unsaved edits are lost when the next load replaces lines.
        if(c == Main.cancelCommand) 
            Main.display.setCurrent(FileBrowser.fileList) ; 
        if(c == Main.backCommand) 
            Main.display.setCurrent(listScreen) ;
        if(c == Main.clearCommand)
            editBox.setString("") ;
        if(c == List.SELECT_COMMAND) {
            // A new box on each selection, titled with the 1-based position (the third row gives
            // 3) and prefilled with that row's text.
            editBox = new TextBox("Chi\u0309nh s\u01b0\u0309a" + " " + (listScreen.getSelectedIndex() + 1) , listScreen.getString(listScreen.getSelectedIndex()) , 5000 , TextField.ANY) ; 
            ticker = new Ticker(editBox.getString());
            editBox.setTicker(ticker) ; 
            editBox.addCommand(Main.okCommand);
            editBox.addCommand(Main.backCommand);
            editBox.addCommand(Main.clearCommand);
            editBox.setCommandListener(this) ; 
            Main.display.setCurrent(editBox) ; 
        }
    }
    
    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is not checked at run time, so the same exception object is thrown; the
        // return type only lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
