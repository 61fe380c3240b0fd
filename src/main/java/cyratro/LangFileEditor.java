/*
 * Edits files made of consecutive writeUTF records, each a 2-byte length followed by modified
 * UTF-8 bytes, and also offers an in-place byte swap. loadLines reads records until end of file
 * into lines and shows one list row per record. commandAction edits rows through a TextBox; on
 * save it deletes and recreates the file and writes every element of lines back with writeUTF.
 * reverseHeaderBytes works on its own, mirroring bytes at both ends of the selected file. All
 * three share the static connection and stream fields, and saving needs lines from an earlier
 * loadLines.
 */
package cyratro;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

/**
 * Ứng dụng chỉnh sửa file .lang của Fishlabs
 */
public final class LangFileEditor implements CommandListener {
    
    public static LangFileEditor instance ; 
    public static List listScreen ; 
    public static TextBox editBox ; 
    public static String[] lines ; 
    /**
     * Fixed 10000-slot staging array; a file with more records makes the next store throw
     * ArrayIndexOutOfBoundsException, which the catch reports.
     */
    public static String[] buffer ; 
    public static FileConnection fileConn ; 
    public static DataInputStream input ; 
    public static DataOutputStream output ; 
    public static Ticker ticker ; 
    /**
     * count is the number of records read, reading is the loop flag cleared at end of file, and
     * headerLen is the number of bytes swapped at each end.
     */
    public static int count , reading , fileSize , headerLen ;
    
    static {
        Static.regClass(1);
    }
    
    /**
     * Giải mã file của Fishlabs bằng cách hoán đổi các byte đầu và cuối file
     */
    public static void reverseHeaderBytes() {
        // Reads the whole file into memory, changes it and writes it back through the same
        // connection.
        try {
            try {
                fileConn = (FileConnection) Connector.open("file:///" +  FileBrowser.currentDir + FileBrowser.selectedName , Connector.READ_WRITE) ; 
                fileSize = (int) fileConn.fileSize() ; 
                byte[] bytesArray = new byte[fileSize];
                input = fileConn.openDataInputStream() ; 
                input.readFully(bytesArray, 0, fileSize) ; 
                // Closed before the output stream is opened on the same connection.
                input.close() ; 
                
                //Tính toán số byte cần hoán đổi
                if(fileSize < 100)
                    headerLen = 10 + (fileSize % 10) ;
                else if(fileSize < 200)
                    headerLen = 50 + (fileSize % (20)) ;
                else if(fileSize < 300)
                    headerLen = 80 + (fileSize % (20)) ; 
                else
                    headerLen = 100 + (fileSize % (50)) ;
                
                //Đảo ngược vị trí byte
                byte temp ; 
                // headerLen depends only on fileSize, which the swap leaves unchanged, so a second
                // run computes the same headerLen and restores the file. For example, 57 bytes
                // give 10 + 7 = 17, 150 give 50 + 10 = 60, and 1234 give 100 + 34 = 134. Byte i
                // trades places with byte fileSize - 1 - i; under 10 bytes headerLen exceeds the
                // size, the index drops below 0 and the catch reports it.
                for(int i = 0 ; i < headerLen ; i++) {
                     temp = bytesArray[i] ; 
                     bytesArray[i] = bytesArray[fileSize - i - 1] ; 
                     bytesArray[fileSize - i - 1] = temp ; 
                }
                
                //Ghi lại file
                output = fileConn.openDataOutputStream() ; 
                // The stream writes from offset 0 and the length is unchanged, so every old byte
                // is overwritten.
                output.write(bytesArray, 0, bytesArray.length);
                output.close() ; 
                fileConn.close() ; 
                Main.showSaved() ; 
            }
            catch(Exception ex) {
                if(input != null)
                    input.close() ; 
                if(output != null)
                    output.close() ; 
                if(fileConn != null)
                    fileConn.close() ; 
                Main.showError(ex.toString()) ;
            }
        }
        catch(Throwable t) {
            // Exceptions from the cleanup closes arrive here and are passed on unchecked.
            throw rethrow(t) ;
        }
    }
    
    /**
     * Load nội dung file
     */
    public static void loadLines() {
        try {
            instance = new LangFileEditor() ; 
            try {
                buffer = new String[10000] ; 
                count = 0 ; 
                // EOFException is the normal end of the loop; a record cut short by end of file
                // also raises it, and that partial record is dropped.
                reading = 1 ; 
                fileConn = (FileConnection) Connector.open("file:///" + FileBrowser.currentDir + FileBrowser.selectedName , Connector.READ) ; 
                input = fileConn.openDataInputStream() ; 
                while(reading != 0) {
                    try {
                        buffer[count] = input.readUTF() ; 
                        count++ ; 
                    }
                    catch(EOFException eof) {
                        reading = 0 ; 
                        input.close() ;
                        fileConn.close() ; 
                        
                        // Trimmed to exactly count records, so lines.length is the row count and
                        // row i is lines[i].
                        lines = new String[count] ; 
                        
                        for(int i = 0 ; i < count ; i++)
                            lines[i] = buffer[i] ; 
                    }
                }
                
                listScreen = new List("Nội dung" , List.IMPLICIT) ; 
                listScreen.addCommand(Main.saveCommand);
                listScreen.addCommand(Main.cancelCommand);
                listScreen.setCommandListener(instance) ; 
                for(int i = 0 ; i < lines.length ; i++)
                    listScreen.append(lines[i], Main.bArrowImage) ; 
                Main.display.setCurrent(listScreen) ;
            }
            catch(Exception ex) {
                // input is closed only when fileConn was opened, since the stream comes from that
                // connection.
                if(fileConn != null) {
                    if(input != null)
                        input.close() ; 
                    fileConn.close() ; 
                }
                Main.showError(ex.toString()) ; 
            }
        }
        catch(Throwable t) {
            throw rethrow(t) ;
        }
    }
    
    public final void commandAction(Command c , Displayable s) {
        // The selected index is still the row that opened the editor; its icon changes to
        // gArrowImage to mark it as edited.
        if(c == Main.okCommand) {
            listScreen.set(listScreen.getSelectedIndex() , editBox.getString() , Main.gArrowImage) ;
            lines[listScreen.getSelectedIndex()] = editBox.getString() ; 
            Main.display.setCurrent(listScreen) ; 
        }
        if(c == Main.saveCommand) {
            try {
                try {
                    // Without a mode argument Connector.open uses READ_WRITE. Deleting and
                    // recreating empties the file first, so a failed write leaves only the records
                    // written before it.
                    fileConn = (FileConnection) Connector.open("file:///" + FileBrowser.currentDir + FileBrowser.selectedName) ; 
                    if(fileConn.exists()) fileConn.delete() ; 
                    fileConn.create() ; 
                    output = fileConn.openDataOutputStream() ; 
                    // Uses the same format loadLines reads. A 5000-character TextBox entry encodes
                    // to at most 15000 bytes, inside writeUTF's 65535-byte limit.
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
        // Returns to the browser without writing; edits remain only in lines.
        if(c == Main.cancelCommand) 
            Main.display.setCurrent(FileBrowser.fileList) ; 
        if(c == Main.backCommand) 
            Main.display.setCurrent(listScreen) ;
        if(c == Main.clearCommand)
            editBox.setString("") ;
        if(c == List.SELECT_COMMAND) {
            // Limited to 5000 characters and titled with the row number counted from 1; the ticker
            // keeps showing the text as it was before editing.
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
        throw (T) thrown;
    }
}
