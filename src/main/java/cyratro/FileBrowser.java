/*
 * Provides the file browser that serves as the home screen and sends chosen files to the editors.
 * loadDirectory fills the shared fileList from currentDir, showing storage roots when currentDir
 * is "/" and otherwise a ".." row followed by the directory's entries. commandAction either
 * changes currentDir and reloads, or opens an editor, the resize form or the byte swap for a file.
 * Each action records the chosen row in selectedName, which the editors join to currentDir to
 * build their file URL, and copies currentDir into Main.currentPath.
 */
package cyratro;

import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

public final class FileBrowser implements CommandListener {
   
    public static FileBrowser instance ; 
    public static String selectedName ; 
    public static List fileList ; 
    /**
     * Either "/" for the roots list or a path ending in "/", such as "E:/Games/", so entry names
     * can be appended directly.
     */
    public static String currentDir ; 
    public static FileConnection currentConn ; 
    public static int selectedIndex ; 
    public static Enumeration entries ; 
    public static Form helpForm , aboutForm ; 
    
    static {
        Static.regClass(5);
        // Created when the class is initialised, so it exists before the constructor adds commands
        // and before any editor returns to it.
        fileList = new List(null , List.IMPLICIT) ; 
    }
    
    public final void commandAction(Command c , Displayable d) {
        if(c == Main.resizeCommand) {
            selectedIndex = fileList.getSelectedIndex() ; 
            selectedName = fileList.getString(selectedIndex) ; 
            // Directory names end in "/" and ".." is the parent row, so only plain files pass this
            // test.
            if(!selectedName.endsWith("/") && !selectedName.equals("..")) {
                // The constructor runs before ResizeForm.instance is read as the form's listener.
                new ResizeForm() ; 
                ResizeForm.form = new Form("D\u01b0\u0303 li\u00ea\u0323u file") ; 
                ResizeForm.form.addCommand(Main.okCommand);
                ResizeForm.form.addCommand(Main.backCommand);
                ResizeForm.form.setCommandListener(ResizeForm.instance) ; 
                try {
                    // If opening or sizing fails, the message is shown and sizeField starts from
                    // whatever ResizeForm.fileSize held before.
                    ResizeForm.fileConn = (FileConnection) Connector.open("file:///" + currentDir + selectedName , Connector.READ_WRITE) ; 
                    ResizeForm.fileSize = (int) ResizeForm.fileConn.fileSize() ; 
                    ResizeForm.form.append("Kích thước: " + ResizeForm.fileSize + " byte");
                }
                catch(Exception ex) {ResizeForm.form.append("Không thể để xác định kích thước tập tin");}
                ResizeForm.sizeField = new TextField("Ki\u0301ch th\u01b0\u01a1\u0301c m\u01a1\u0301i" , String.valueOf(ResizeForm.fileSize) , 200 , TextField.NUMERIC);
                ResizeForm.form.append(ResizeForm.sizeField);
                Main.display.setCurrent(ResizeForm.form) ; 
                Main.currentPath = currentDir ; 
            }
        }
        if(c == Main.readCommand) {
            selectedIndex = fileList.getSelectedIndex() ; 
            selectedName = fileList.getString(selectedIndex) ; 
            if(!selectedName.endsWith("/") && !selectedName.equals("..")) { 
                // Overwrites the selected file in place, whatever its extension.
                LangFileEditor.reverseHeaderBytes() ;
                Main.currentPath = currentDir ; 
            }
        }
        if(c == List.SELECT_COMMAND) { 
            selectedIndex = fileList.getSelectedIndex() ; 
            selectedName = fileList.getString(selectedIndex) ; 
            if(!selectedName.endsWith("/") && !selectedName.equals("..")) 
            {
                // Files are routed by extension; selecting a file with any other extension does
                // nothing.
                if(selectedName.endsWith(".lang"))
                    LangFileEditor.loadLines() ; //Mở file với editor file lang
                if(selectedName.endsWith(".lng"))
                    LngFileEditor.load() ; //Mở file với editor file lng
                if(selectedName.endsWith(".class"))
                    ClassFileEditor.loadStrings() ; //Mở file với editor class
            }
            else
            {     
                // In the roots list the chosen name is a root such as "E:/", which becomes the
                // whole path.
                if(currentDir.equals("/"))
                {
                    currentDir = selectedName ;
                }
                else
                {
                    if(selectedName.equals(".."))
                    {        
                        // Searching from length - 2 skips the trailing slash. For "E:/Games/"
                        // (length 9) the search starts at index 7, finds index 2 and gives "E:/";
                        // for "E:/" it starts at index 1, finds nothing and gives "/".
                        int slash = currentDir.lastIndexOf('/', currentDir.length() - 2);
                        if(slash != -1) {
                            currentDir = currentDir.substring(0, slash + 1);
                        }
                        else {
                            currentDir = "/" ; 
                        }
                    }
                    else
                    {
                        // Plain concatenation works because currentDir and directory names both
                        // end in "/".
                        currentDir = currentDir + selectedName ;
                    }
                } 
                // currentDir is already changed, so if loading fails the error is shown but the
                // path has still moved.
                loadDirectory() ;
            } 
            Main.currentPath = currentDir ; 
        } 
        if(c == Main.backCommand) 
            Main.display.setCurrent(fileList) ;
        
        if(c == Main.exitCommand)
            Main.instance.destroyApp(true) ; 
        
        if(c == Main.aboutCommand)
        {
            // Both forms are rebuilt on each request and carry only backCommand, which this
            // listener handles by showing fileList.
            aboutForm = new Form("Gi\u01a1\u0301i thi\u00ea\u0323u") ; 
            aboutForm.append("CyraTro v.1.0\n" +
"Ta\u0301c gia\u0309: dev_one t\u01b0\u0301c _dev_two_\n" +
"H\u00f4\u0303 tr\u01a1\u0323 (WebMoney):\n" +
"R000000000001\n" +
"Z000000000002\n" +
"U000000000003\n" +
"E000000000004\n" +
"e-mail: dev_one@mail.example\n" +
"Wap: site-one.example, site-two.example, site-three.example \n" +
"VH by _dev_two_(dev_one)\n" +
"(c)"+" 2011, site-one.example");
            aboutForm.addCommand(Main.backCommand);
            aboutForm.setCommandListener(this) ;
            Main.display.setCurrent(aboutForm) ;     
        }
        if(c == Main.helpCommand)
        {
            helpForm = new Form("Trợ giúp") ;
            helpForm.append("Ch\u01b0\u01a1ng tr\u00ecnh n\u00e0y \u0111\u01b0\u1ee3c thi\u1ebft k\u1ebf \u0111\u1ec3 ch\u1ec9nh s\u1eeda 1 s\u1ed1 t\u1eadp tin cu\u0309a game Java. No\u0301 co\u0301 kha\u0309 n\u0103ng:\n" 
                          + "- Chi\u0309nh s\u01b0\u0309a file .lng cu\u0309a game Handy-Games.\n"
                          + "- Chi\u0309nh s\u01b0\u0309a v\u0103n ba\u0309n ca\u0301c file class.\n"
                          + "- Chi\u0309nh s\u01b0\u0309a file .lang b\u01a1\u0309i Fishlabs.\n"
                          + "- Gi\u1ea3i m\u00e3 t\u1eadp tin t\u1eeb Fishlabs.\n" 
                          + "- Thay \u0111\u1ed5i k\u00edch th\u01b0\u1edbc file d\u01b0\u1edbi b\u00ean ph\u1ea3i, theo byte, c\u00f3 th\u1ec3 thay th\u1ebf c\u00e1c file v\u00e0 c\u00e1c tr\u01b0\u1eddng h\u1ee3p kh\u00e1c.");
            helpForm.addCommand(Main.backCommand);
            helpForm.setCommandListener(this) ;
            Main.display.setCurrent(helpForm) ;
        }
        
    }

    /**
     * The roots list gets no ".." row, so navigation cannot go above "/".
     */
    private static void loadDirectory() {
        try {
            fileList.deleteAll() ; 
            if("/".equals(currentDir)) {
                entries = FileSystemRegistry.listRoots() ; 
                fileList.setTitle("Danh sa\u0301ch");
            }
            else {
                currentConn = (FileConnection) Connector.open("file:///" + currentDir , Connector.READ) ; 
                entries = currentConn.list() ; 
                // Outside the roots list, ".." is always row 0.
                fileList.append("..", Main.backIcon);
                fileList.setTitle(currentDir) ;
            }

            while (entries.hasMoreElements()) {

                String entry = (String) entries.nextElement();

                // Icons follow the name alone: roots get diskIcon, names ending in "/" folderIcon,
                // .class classIcon, .lng and .lang share lngIcon, and anything else fileIcon.
                if("/".equals(currentDir)) 
                    fileList.append(entry, Main.diskIcon) ; 
                else
                {
                    if(entry.endsWith("/")) 
                        fileList.append(entry, Main.folderIcon);
                    else
                    {
                        if(entry.endsWith(".class"))
                            fileList.append(entry, Main.classIcon) ; 
                        else
                        {
                            if(entry.endsWith(".lng") || entry.endsWith(".lang"))
                                fileList.append(entry, Main.lngIcon) ;
                            else
                                fileList.append(entry, Main.fileIcon) ; 
                        }
                    }
                }
            }
            
            // currentConn is assigned only outside the roots list, so at "/" it still refers to
            // the last directory's connection.
            if(currentConn != null)
                currentConn.close() ; 
        }
        catch(Exception ex) {
            // A close failure is ignored so the first error is shown; rows appended before the
            // failure stay in the list.
            try {
                currentConn.close() ; 
            }
            catch(Exception e) {}
            Main.showError(ex.toString()) ; 
        }
    }
    
    /**
     * Starts from Main.currentPath, which Main sets to "/" when unset.
     */
    public FileBrowser() {
        // Set first because it is registered as fileList's listener below. List.SELECT_COMMAND
        // needs no addCommand, as it is the implicit list's built-in select.
        instance = this ; 
        currentDir = Main.currentPath ;    
        fileList.addCommand(Main.readCommand);
        fileList.addCommand(Main.resizeCommand);
        fileList.addCommand(Main.helpCommand);
        fileList.addCommand(Main.aboutCommand);
        fileList.addCommand(Main.exitCommand);
        fileList.setCommandListener(instance) ; 
        loadDirectory();
        Main.display.setCurrent(fileList) ;
    }
}
