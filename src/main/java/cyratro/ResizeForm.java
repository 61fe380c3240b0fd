/*
 * Sets the length of an already opened file to the number typed in sizeField: a smaller number
 * truncates, a larger one appends zero bytes after the old end, and an equal one leaves the file
 * as it is. fileConn and fileSize must hold the open file and its current length before a command
 * arrives.
 */
package cyratro;

import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Thay đổi kích thước file ở cuối file, theo byte
 */
public final class ResizeForm implements CommandListener {
    
    public static ResizeForm instance ; 
    public static Form form ; 
    public static FileConnection fileConn ; 
    public static TextField sizeField ; 
    public static int fileSize ; 
    
    static {
        Static.regClass(6);
    }
    
    public final void commandAction(Command c , Displayable d) {
        try {
            if(c == Main.okCommand) {
                // A blank or non-numeric entry throws NumberFormatException into the catch, which
                // shows the error and leaves fileConn open so Back can still close it.
                int newSize = Integer.parseInt(sizeField.getString()) ; 
                if(newSize < fileSize)
                    fileConn.truncate(newSize) ; 
                if(newSize > fileSize) {
                    // Growing from 40 to 60 opens the stream at offset 40 and writes a 20-byte
                    // array of zeros.
                    OutputStream output = fileConn.openOutputStream(fileSize) ; 
                    output.write(new byte[newSize - fileSize]) ; 
                    output.close() ; 
                }
                fileConn.close() ; 
                Main.showSaved() ; 
            }
            if(c == Main.backCommand) {
                fileConn.close() ; 
                Main.display.setCurrent(FileBrowser.fileList) ; 
            }
        }
        catch(Exception ex) {Main.showError(ex.toString()) ; }
    }
    
    public ResizeForm() {
        instance = this ; 
    }
}
