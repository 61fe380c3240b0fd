/*
 * Lets the user edit the string literals of a Java class file in place. loadStrings walks the
 * constant pool once. It keeps every UTF-8 entry in strings and the slots named by each String
 * constant in visibleIdx, then shows those texts in listScreen. commandAction edits one row in a
 * TextBox and writes the text back into strings. On save, rewriteFile first copies the whole file
 * to a .tmp sibling, then rebuilds the original from that copy, replacing each UTF-8 payload with
 * the current strings value and copying all other bytes it reads unchanged. All state lives in
 * static fields, so loadStrings must run on the same file before any edit or save.
 */
package cyratro;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

public final class ClassFileEditor implements CommandListener {
    
    public static ClassFileEditor instance ;
    /**
     * Row i of this list edits strings[visibleIdx[i]].
     */
    public static List listScreen ; 
    public static TextBox editBox ; 
    /**
     * Indexed by constant-pool slot; only UTF-8 (tag 1) slots get a value, other slots stay null,
     * and slot 0 is never filled because pool indexes start at 1.
     */
    public static String[] strings ; 
    /**
     * srcConn is the class file itself; tmpConn is its .tmp sibling, which holds a full copy while
     * the original is rebuilt.
     */
    public static FileConnection srcConn , tmpConn ;
    public static DataInputStream input ; 
    public static DataOutputStream output ; 
    public static Ticker ticker ; 
    public static byte[] buf , copyBuf , tagData ;
    /**
     * stringIdx is sized poolCount as an upper bound and filled from 0; visibleIdx is its filled
     * prefix, trimmed to the number of String constants found.
     */
    public static int[] stringIdx , visibleIdx ; 
    /**
     * dataSize is a file length in bytes; offset counts String constants while loading but counts
     * bytes consumed from the .tmp copy while saving; chunkLeft and chunk drive the 2048-byte copy
     * loops.
     */
    public static int dataSize , offset , poolCount , chunkLeft , chunk ;
    
    static {
        Static.regClass(2);
    }
    
    /**
     * Matches entries by pool slot number alone, so strings must have been built by loadStrings
     * from this same file.
     */
    private static void rewriteFile() {
        try {
            try {
                // Phase one makes a byte-for-byte copy of the original into the .tmp file; any
                // failure here returns before the original is touched.
                srcConn = (FileConnection) Connector.open("file:///" + FileBrowser.currentDir + FileBrowser.selectedName , Connector.READ) ; 
                tmpConn= (FileConnection) Connector.open("file:///" + FileBrowser.currentDir + FileBrowser.selectedName + ".tmp") ; 
                // Deleting and recreating starts from an empty file, so no tail of an older,
                // longer .tmp survives past the new data.
                if(tmpConn.exists()) tmpConn.delete() ; 
                tmpConn.create() ; 
                input = srcConn.openDataInputStream() ; 
                output = tmpConn.openDataOutputStream() ;
                copyBuf = new byte[2048] ; 
                
                // available() may report less than the whole file, so the count is raised to
                // dataSize from loadStrings; readFully blocks until each chunk is filled. For
                // example, a 5000-byte file is copied as chunks of 2048, 2048 and 904.
                chunkLeft = input.available();
                if(dataSize > chunkLeft)
                    chunkLeft = dataSize ; 
                
                while (chunkLeft > 0) {
                    chunk = Math.min(2048, chunkLeft);
                    input.readFully(copyBuf, 0, chunk);
                    output.write(copyBuf, 0, chunk);
                    chunkLeft -= chunk;
                }
                
                input.close() ; 
                output.close() ;
                srcConn.close() ; 
                tmpConn.close() ; 
            }
            catch(Exception ex) {
                // Returning from here skips phase two, so the original stays as it was; a partly
                // written .tmp file may remain.
                if(input != null) input.close() ; 
                if(output != null) output.close() ; 
                srcConn.close() ; 
                if(tmpConn != null) tmpConn.close() ; 
                Main.showError(ex.toString());
                return ; 
            }
            // Phase two reads from the .tmp copy and deletes and recreates the original empty, so
            // everything written after this defines the new file.
            tmpConn = (FileConnection) Connector.open("file:///" + FileBrowser.currentDir + FileBrowser.selectedName + ".tmp" , Connector.READ_WRITE) ; 
            srcConn = (FileConnection) Connector.open("file:///" + FileBrowser.currentDir + FileBrowser.selectedName) ; 
            if(srcConn.exists()) srcConn.delete() ; 
            srcConn.create() ; 
            input = tmpConn.openDataInputStream() ; 
            output = srcConn.openDataOutputStream() ;
            // dataSize is refreshed to the copy's length for the tail copy below.
            dataSize = (int) tmpConn.fileSize() ; 
            buf = new byte[dataSize] ; 

            // The magic number and the minor and major version, 8 bytes, are copied unchanged.
            input.readFully(buf, 0, 8);
            output.write(buf, 0, 8);
            
            input.readFully(buf, 0, 2);
            output.write(buf, 0, 2);
            // Big-endian u2 constant_pool_count; for example, bytes 0x00 0x1A give 26, meaning
            // slots 1 to 25.
            poolCount = ((buf[0] & 0xFF) << 8) | (buf[1] & 0xFF);
            // Starts at the 8 + 2 bytes already read plus one tag byte per slot from 1 to
            // poolCount - 1; for example, poolCount 26 gives 35. Each case then adds its payload
            // size.
            offset = poolCount + 9;
            // Must consume exactly the entries loadStrings consumed, so that i lines up with the
            // slots in strings.
            for (int i = 1; i < poolCount; i++) {
                input.read(buf, 0, 1);
                output.write(buf, 0, 1);
                switch (buf[0] & 0xFF) {
                    case 1: {
                        // The new text goes out with its own 2-byte length, and the old length and
                        // bytes are read into tagData only to skip them. offset adds the old size
                        // because it tracks bytes consumed from the copy, not bytes written.
                        if (strings[i] != null) {
                            output.writeUTF(strings[i]);
                            input.readFully(buf, 0, 2);
                            tagData = new byte[((buf[0] & 0xFF) << 8) | (buf[1] & 0xFF)];
                            input.readFully(tagData);
                            offset += tagData.length + 2;
                        }
                        break;
                    }
                    // Tags 3 and 4 (Integer, Float) carry one 4-byte value.
                    case 3: {
                        input.readFully(buf, 0, 4);
                        output.write(buf, 0, 4);
                        offset += 4;
                        break;
                    }
                    case 4: {
                        input.readFully(buf, 0, 4);
                        output.write(buf, 0, 4);
                        offset += 4;
                        break;
                    }
                    // Tags 5 and 6 (Long, Double) carry 8 bytes and take two pool slots in the
                    // class-file format, hence the extra i++ that skips the unused next slot.
                    case 5: {
                        input.readFully(buf, 0, 8);
                        output.write(buf, 0, 8);
                        i++;
                        offset += 8;
                        break;
                    }
                    case 6: {
                        input.readFully(buf, 0, 8);
                        output.write(buf, 0, 8);
                        i++;
                        offset += 8;
                        break;
                    }
                    // Tags 7 and 8 (Class, String) carry one 2-byte pool index.
                    case 7: {
                        input.readFully(buf, 0, 2);
                        output.write(buf, 0, 2);
                        offset += 2;
                        break;
                    }
                    case 8: {
                        input.readFully(buf, 0, 2);
                        output.write(buf, 0, 2);
                        offset += 2;
                        break;
                    }
                    // Tags 9 to 12 (field, method and interface-method references, name-and-type)
                    // carry two 2-byte indexes.
                    case 9: {
                        input.readFully(buf, 0, 4);
                        output.write(buf, 0, 4);
                        offset += 4;
                        break;
                    }
                    case 10: {
                        input.readFully(buf, 0, 4);
                        output.write(buf, 0, 4);
                        offset += 4;
                        break;
                    }
                    case 11: {
                        input.readFully(buf, 0, 4);
                        output.write(buf, 0, 4);
                        offset += 4;
                        break;
                    }
                    case 12: {
                        input.readFully(buf, 0, 4);
                        output.write(buf, 0, 4);
                        offset += 4;
                        break;
                    }
                }
            }
            
            copyBuf = new byte[2048] ; 
            
            // Everything after the pool is copied unchanged. The count is the larger of
            // available() and dataSize - offset; for example, a 5000-byte copy with offset 1000
            // copies 4000 bytes as 2048 + 1952.
            chunkLeft = input.available();
            if(dataSize - offset > chunkLeft)
                chunkLeft = dataSize - offset ; 
                
            while (chunkLeft > 0) {
                chunk = Math.min(2048, chunkLeft);
                input.readFully(copyBuf, 0, chunk);
                output.write(copyBuf, 0, chunk);
                chunkLeft -= chunk;
            }
                
            input.close() ; 
            output.close() ; 
            srcConn.close() ; 
            // The .tmp copy is deleted only after the rebuilt original has been fully written and
            // closed; close() then releases the connection.
            tmpConn.delete() ; 
            tmpConn.close() ; 
            // showSaved moves the display to the file list, leaving this editor.
            Main.showSaved() ; 
        }
        catch(Exception ex) {
            // Cleanup failures are ignored so the first error is the one reported. The .tmp file
            // is not deleted here, so it still holds the pre-save contents if the rebuild stopped
            // part way.
            try {
                input.close() ; 
                output.close() ; 
                srcConn.close() ; 
                tmpConn.close() ; 
            }
            catch(Exception e) {}
            Main.showError(ex.toString()) ; 
        }
    }
    /**
     * Reads only as far as the end of the constant pool, then builds and shows the list, with a
     * new instance as its listener.
     */
    public static void loadStrings() {
        try {
            instance = new ClassFileEditor() ; 
            try {
                srcConn = (FileConnection) Connector.open("file:///" + FileBrowser.currentDir + FileBrowser.selectedName , Connector.READ) ; 
                input = srcConn.openDataInputStream() ; 
                dataSize = (int) srcConn.fileSize() ; 
                buf = new byte[dataSize] ; 
                // Only skips the 8-byte header.
                input.readFully(buf, 0, 8) ; 
                
                input.readFully(buf, 0, 2) ; 
                poolCount = ((buf[0] & 0xFF) << 8) | (buf[1] & 0xFF);
                // There are at most poolCount - 1 String entries, so stringIdx has room for all of
                // them.
                strings = new String[poolCount] ; 
                stringIdx = new int[poolCount] ; 
                offset = 0 ;
                for (int i = 1; i < poolCount; i++) {
                    input.read(buf, 0, 1);
                    switch (buf[0] & 0xFF) {
                        case 1: {
                            // readUTF consumes the 2-byte length and the modified UTF-8 bytes, the
                            // same encoding that rewriteFile writes back with writeUTF.
                            strings[i] = input.readUTF(); 
                            break ; 
                        }
                        case 3: {
                            input.readFully(buf, 0, 4);
                            break ; 
                        }
                        case 4: {
                            input.readFully(buf, 0, 4);
                            break ; 
                        }
                        case 5: {
                            input.readFully(buf, 0, 8);
                            i++;
                            break ; 
                        }
                        case 6: {
                            input.readFully(buf, 0, 8);
                            i++;
                            break ; 
                        }
                        case 7: {
                            input.readFully(buf, 0, 2);
                            break ; 
                        }
                        case 8: {
                            input.readFully(buf, 0, 2);
                            // The u2 names the UTF-8 slot holding the literal's text, so only
                            // string literals reach the list, not class, field or method names.
                            // That slot may come later in the pool, which is why rows are built
                            // only after the loop.
                            stringIdx[offset++] = ((buf[0] & 0xFF) << 8) | (buf[1] & 0xFF);
                            break ; 
                        }
                        case 9: {
                            input.readFully(buf, 0, 4);
                            break ; 
                        }
                        case 10: {
                            input.readFully(buf, 0, 4);
                            break ; 
                        }
                        case 11: {
                            input.readFully(buf, 0, 4);
                            break ; 
                        }
                        case 12: {
                            input.readFully(buf, 0, 4);
                            break ; 
                        }
                    }
                }
                // Trimming makes visibleIdx.length equal to the row count.
                visibleIdx = new int[offset] ; 
                System.arraycopy(stringIdx, 0, visibleIdx, 0, offset);
                input.close() ; 
                srcConn.close() ; 
                listScreen = new List("N\u00f4\u0323i dung" , List.IMPLICIT) ; 
                listScreen.addCommand(Main.saveCommand);
                listScreen.addCommand(Main.cancelCommand);
                listScreen.setCommandListener(instance) ;
                // Two String constants that name the same UTF-8 slot give two rows backed by one
                // strings element. Editing one changes what both save, while the other row keeps
                // showing its old text.
                for(int i = 0 ; i < visibleIdx.length ; i++)
                    listScreen.append(strings[visibleIdx[i]], Main.bArrowImage) ;
                Main.display.setCurrent(listScreen) ;
            }
            catch(Exception ex) {
                if(input != null)
                    input.close() ; 
                if(srcConn != null)
                    srcConn.close() ; 
                Main.showError(ex.toString()) ; 
                    
            }
        }
        catch(Throwable t) {
            // Exceptions from the cleanup closes above arrive here and are passed on unchecked by
            // rethrow.
            throw rethrow(t) ;
        }
    }
    public final void commandAction(Command c , Displayable s) {
        if(c == Main.okCommand) {
            // The selected index is still the row that opened the TextBox, because the list is
            // hidden while editing. The row's icon changes to gArrowImage, setting edited rows
            // apart from the bArrowImage rows added at load.
            strings[visibleIdx[listScreen.getSelectedIndex()]] = editBox.getString() ; 
            listScreen.set(listScreen.getSelectedIndex() , editBox.getString() , Main.gArrowImage) ;
            Main.display.setCurrent(listScreen) ; 
        }
        if(c == List.SELECT_COMMAND) {
            // The TextBox holds at most 5000 characters; under MIDP its constructor throws
            // IllegalArgumentException for longer initial text. The title shows the row number
            // counted from 1.
            editBox = new TextBox("Chi\u0309nh s\u01b0\u0309a" + " " + (listScreen.getSelectedIndex() + 1) , listScreen.getString(listScreen.getSelectedIndex()) , 5000 , TextField.ANY) ; 
            // The ticker is not updated, so it keeps scrolling the text as it was before editing.
            ticker = new Ticker(editBox.getString());
            editBox.setTicker(ticker) ; 
            editBox.addCommand(Main.okCommand);
            editBox.addCommand(Main.backCommand);
            editBox.addCommand(Main.clearCommand);
            editBox.setCommandListener(this) ; 
            Main.display.setCurrent(editBox) ; 
        }
        // Returns to the browser without writing; edits remain only in strings.
        if(c == Main.cancelCommand) 
            Main.display.setCurrent(FileBrowser.fileList) ; 
        if(c == Main.backCommand) 
            Main.display.setCurrent(listScreen) ;
        // Saving writes every current value in strings, whether edited or not.
        if(c == Main.saveCommand)
            rewriteFile() ;
        if(c == Main.clearCommand)
            editBox.setString("") ;
    }
    
    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call sites, so they need no throws clause, and
        // the erased cast lets the original throwable pass unchanged. The return type only lets
        // callers write throw rethrow(t); this method never returns.
        throw (T) thrown;
    }
}
