package cyratro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet once in MicroEmulator (headless), then drives each job through the program's own
 * listeners on the emulator's event thread, as the phone does. Exit runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CyraTroTest {

    /**
     * The title of the root listing; fileIn climbs with .. until the list shows it.
     */
    static final String ROOTS = "Danh sa\u0301ch";
    static File card;

    @BeforeClass
    public static void startMidlet() throws Exception {
        File home = Files.createTempDirectory("cyratro").toFile();
        // Pointing user.home at a new temporary folder gives the emulator an empty card under
        // card, where tests place files with plain java.io.
        System.setProperty("user.home", home.getPath());
        card = new File(home, ".microemulator/filesystem/c");
        card.mkdirs();
        // The FileSystem implementation serves the MIDlet's file: connections; the last argument
        // names the MIDlet class to start.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "cyratro.Main"});
        await(FileBrowser.fileList);
    }

    static void await(Displayable expected) throws InterruptedException {
        // Polls up to 500 times every 10 ms, about five seconds; the assertion then reports
        // whichever screen is shown instead.
        for (int i = 0; i < 500 && Main.display.getCurrent() != expected; i++)
            Thread.sleep(10);
        assertEquals(expected, Main.display.getCurrent());
    }

    /** Waits for the Alert, checks its type and returns its text; the user then goes back to the file list. */
    static String alert(AlertType type) throws InterruptedException {
        for (int i = 0; i < 500 && !(Main.display.getCurrent() instanceof Alert); i++)
            Thread.sleep(10);
        Alert alert = (Alert) Main.display.getCurrent();
        assertEquals(type, alert.getType());
        Main.display.setCurrent(FileBrowser.fileList);
        await(FileBrowser.fileList);
        return alert.getString();
    }

    static void act(CommandListener listener, Command command, Displayable screen) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // commandAction runs on the emulator's event thread, as for a key press, so screen changes
        // keep their order with the UI.
        Main.display.callSerially(() -> {
            try {
                listener.commandAction(command, screen);
            } finally {
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    static void choose(List list, int index, CommandListener listener, Command command) throws InterruptedException {
        // indexOf gives -1 for a name not listed; this stops with a clear failure before
        // setSelectedIndex gets it.
        assertTrue(index >= 0);
        list.setSelectedIndex(index, true);
        act(listener, command, list);
    }

    static java.util.List<String> entries(List list) {
        java.util.List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++)
            names.add(list.getString(i));
        return names;
    }

    static void open(String name) throws InterruptedException {
        choose(FileBrowser.fileList, entries(FileBrowser.fileList).indexOf(name), FileBrowser.instance, List.SELECT_COMMAND);
    }

    /** Writes the file into c/folder/, then browses there from wherever the browser is. */
    static File fileIn(String folder, String name, byte[] content) throws Exception {
        File file = new File(card, folder + "/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        // Climbs out of whatever folder an earlier test left open.
        while (!ROOTS.equals(FileBrowser.fileList.getTitle()))
            open("..");
        open("c/");
        open(folder + "/");
        return file;
    }

    /** The file is listed, then deleted before the user opens it: the editor shows the error Alert. */
    static void openDeleted(String folder, String name) throws Exception {
        // The empty file is created so its name is listed, then removed before it is opened.
        assertTrue(fileIn(folder, name, new byte[0]).delete());
        open(name);
        alert(AlertType.ERROR);
    }

    static byte[] utf(int count, String... lines) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A negative count writes no header, the layout c_editLangFile feeds to LangFileEditor; a
        // given count need not match the number of strings, which e_ relies on.
        if (count >= 0)
            out.writeShort(count);
        for (String line : lines)
            out.writeUTF(line);
        return bytes.toByteArray();
    }

    /**
     * Bytes 1, 2, 3 and so on make any moved, lost or zeroed byte visible; values past 127 wrap
     * the same way on both sides of a comparison.
     */
    static byte[] counting(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++)
            bytes[i] = (byte) (i + 1);
        return bytes;
    }

    @Test
    public void a_startAndBrowse() throws Exception {
        new File(card, "browse/inner").mkdirs();
        fileIn("browse", "a.lang", new byte[0]);
        // Here the list shows .. first, then the file, then the folder with a trailing slash.
        assertEquals(Arrays.asList("..", "a.lang", "inner/"), entries(FileBrowser.fileList));
        assertEquals(Main.lngIcon, FileBrowser.fileList.getImage(1));
        assertEquals(Main.folderIcon, FileBrowser.fileList.getImage(2));
        open("inner/");
        assertEquals(Arrays.asList(".."), entries(FileBrowser.fileList));
        open("..");
        assertEquals("c/browse/", FileBrowser.fileList.getTitle());
        open("..");
        open("..");
        assertEquals(ROOTS, FileBrowser.fileList.getTitle());
        assertTrue(entries(FileBrowser.fileList).contains("c/"));
    }

    @Test
    public void b_helpAndAbout() throws Exception {
        act(FileBrowser.instance, Main.helpCommand, FileBrowser.fileList);
        await(FileBrowser.helpForm);
        act(FileBrowser.instance, Main.backCommand, FileBrowser.helpForm);
        await(FileBrowser.fileList);
        act(FileBrowser.instance, Main.aboutCommand, FileBrowser.fileList);
        await(FileBrowser.aboutForm);
        act(FileBrowser.instance, Main.backCommand, FileBrowser.aboutForm);
        await(FileBrowser.fileList);
    }

    @Test
    public void c_editLangFile() throws Exception {
        // First the failure path: a file that disappears after listing must bring the error alert
        // and return to the list.
        openDeleted("lang", "gone.lang");
        File file = fileIn("lang", "text.lang", utf(-1, "M\u1ed9t", "Hai", "Ba"));
        open("text.lang");
        await(LangFileEditor.listScreen);
        assertEquals(Arrays.asList("M\u1ed9t", "Hai", "Ba"), entries(LangFileEditor.listScreen));
        choose(LangFileEditor.listScreen, 1, LangFileEditor.instance, List.SELECT_COMMAND);
        await(LangFileEditor.editBox);
        assertEquals("Hai", LangFileEditor.editBox.getString());
        act(LangFileEditor.instance, Main.clearCommand, LangFileEditor.editBox);
        assertEquals("", LangFileEditor.editBox.getString());
        act(LangFileEditor.instance, Main.backCommand, LangFileEditor.editBox);
        await(LangFileEditor.listScreen);
        choose(LangFileEditor.listScreen, 1, LangFileEditor.instance, List.SELECT_COMMAND);
        LangFileEditor.editBox.setString("Hai \u0111\u00e3 s\u1eeda");
        act(LangFileEditor.instance, Main.okCommand, LangFileEditor.editBox);
        await(LangFileEditor.listScreen);
        // OK changed only the in-memory row; the bytes read back below show Save wrote all three
        // strings with the new middle one.
        act(LangFileEditor.instance, Main.saveCommand, LangFileEditor.listScreen);
        assertEquals("T\u1eadp tin \u0111\u00e3 \u0111\u01b0\u1ee3c l\u01b0u", alert(AlertType.CONFIRMATION));
        assertArrayEquals(utf(-1, "M\u1ed9t", "Hai \u0111\u00e3 s\u1eeda", "Ba"), Files.readAllBytes(file.toPath()));
        // Reopening then Cancel must return straight to the browser.
        open("text.lang");
        await(LangFileEditor.listScreen);
        act(LangFileEditor.instance, Main.cancelCommand, LangFileEditor.listScreen);
        await(FileBrowser.fileList);
    }

    @Test
    public void d_editLngFile() throws Exception {
        File file = fileIn("lng", "text.lng", utf(3, "Start", "Options", "Exit"));
        open("text.lng");
        await(LngFileEditor.listScreen);
        assertEquals(Arrays.asList("Start", "Options", "Exit"), entries(LngFileEditor.listScreen));
        choose(LngFileEditor.listScreen, 2, LngFileEditor.instance, List.SELECT_COMMAND);
        await(LngFileEditor.editBox);
        LngFileEditor.editBox.setString("Tho\u00e1t");
        // Save follows OK without an await, since act's latch already ensured OK finished.
        act(LngFileEditor.instance, Main.okCommand, LngFileEditor.editBox);
        act(LngFileEditor.instance, Main.saveCommand, LngFileEditor.listScreen);
        alert(AlertType.CONFIRMATION);
        assertArrayEquals(utf(3, "Start", "Options", "Tho\u00e1t"), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void e_lngFileShorterThanItsCount() throws Exception {
        // The header promises five strings but only two follow, so reading runs out of data.
        fileIn("lng", "short.lng", utf(5, "Start", "Exit"));
        open("short.lng");
        assertTrue(alert(AlertType.ERROR).contains("EOFException"));
    }

    @Test
    public void f_editClassStrings() throws Exception {
        File src = new File(Files.createTempDirectory("src").toFile(), "Hello.java");
        Files.write(src.toPath(), "public class Hello { public String a = \"Xin chao\"; public String b = \"Tam biet\"; }".getBytes());
        File dir = new File(card, "cls");
        dir.mkdirs();
        // javac with --release 8 writes Hello.class straight into the card folder and returns 0 on
        // success.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-d", dir.getPath(), src.getPath()));
        openDeleted("cls", "Gone.class");
        File file = fileIn("cls", "Hello.class", Files.readAllBytes(new File(dir, "Hello.class").toPath()));
        open("Hello.class");
        await(ClassFileEditor.listScreen);
        int line = entries(ClassFileEditor.listScreen).indexOf("Xin chao");
        assertTrue(entries(ClassFileEditor.listScreen).contains("Tam biet"));
        choose(ClassFileEditor.listScreen, line, ClassFileEditor.instance, List.SELECT_COMMAND);
        await(ClassFileEditor.editBox);
        ClassFileEditor.editBox.setString("Xin ch\u00e0o c\u00e1c b\u1ea1n");
        act(ClassFileEditor.instance, Main.okCommand, ClassFileEditor.editBox);
        act(ClassFileEditor.instance, Main.saveCommand, ClassFileEditor.listScreen);
        alert(AlertType.CONFIRMATION);
        byte[] saved = Files.readAllBytes(file.toPath());
        // Defining the saved bytes in a fresh class loader proves the rewritten class still loads
        // and that only field a changed.
        Class<?> hello = new ClassLoader() {
            Class<?> define() {
                return defineClass("Hello", saved, 0, saved.length);
            }
        }.define();
        Object instance = hello.getConstructor().newInstance();
        assertEquals("Xin ch\u00e0o c\u00e1c b\u1ea1n", hello.getField("a").get(instance));
        assertEquals("Tam biet", hello.getField("b").get(instance));
        assertTrue(new File(dir, "Hello.class.tmp/kept").mkdirs());  // the temporary copy can't be made: the class stays whole
        open("Hello.class");
        await(ClassFileEditor.listScreen);
        // Saving again must now fail with the error alert and leave the bytes from the earlier
        // save exactly as they were.
        act(ClassFileEditor.instance, Main.saveCommand, ClassFileEditor.listScreen);
        alert(AlertType.ERROR);
        assertArrayEquals(saved, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void g_notAClassFile() throws Exception {
        fileIn("cls", "text.class", "text".getBytes());
        open("text.class");
        alert(AlertType.ERROR);
    }

    @Test
    public void h_decodeFishlabs() throws Exception {
        File file = fileIn("decode", "data.bin", counting(150));
        // Index 1 is the file, just after ..; readCommand is the command this test uses to decode
        // it.
        choose(FileBrowser.fileList, 1, FileBrowser.instance, Main.readCommand);
        alert(AlertType.CONFIRMATION);
        // With 150 bytes the expected result swaps the first and last 60 bytes, each block
        // reversed, leaving bytes 60 to 89 in place.
        byte[] expected = counting(150);
        for (int i = 0; i < 60; i++) {  // 150 bytes: headerLen = 50 + 150 % 20
            expected[i] = (byte) (150 - i);
            expected[149 - i] = (byte) (i + 1);
        }
        assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void i_decodeFileShorterThanHeader() throws Exception {
        // Five bytes are fewer than the smallest header the formula in h_ allows, 50 bytes, so
        // decoding must fail and leave the file untouched.
        File file = fileIn("short", "tiny.bin", counting(5));
        choose(FileBrowser.fileList, 1, FileBrowser.instance, Main.readCommand);
        alert(AlertType.ERROR);
        assertArrayEquals(counting(5), Files.readAllBytes(file.toPath()));
    }

    static void resize(String size) throws InterruptedException {
        // Index 1 is the only file after ..; the form must be shown before its field is filled.
        choose(FileBrowser.fileList, 1, FileBrowser.instance, Main.resizeCommand);
        await(ResizeForm.form);
        ResizeForm.sizeField.setString(size);
        act(ResizeForm.instance, Main.okCommand, ResizeForm.form);
    }

    @Test
    public void j_resizeFile() throws Exception {
        File file = fileIn("resize", "data.bin", counting(100));
        resize("40");
        alert(AlertType.CONFIRMATION);
        // Going from 100 down to 40 truncates and keeps bytes 1 to 40.
        assertArrayEquals(counting(40), Files.readAllBytes(file.toPath()));
        resize("60");
        alert(AlertType.CONFIRMATION);
        // Going from 40 up to 60 keeps those bytes and adds 20 zeros, the same padding
        // Arrays.copyOf gives.
        assertArrayEquals(Arrays.copyOf(counting(40), 60), Files.readAllBytes(file.toPath()));
        // An empty size fails to parse, so an error alert appears, then Back closes the file still
        // held by the form and the length stays 60.
        resize("");
        alert(AlertType.ERROR);
        act(ResizeForm.instance, Main.backCommand, ResizeForm.form);
        await(FileBrowser.fileList);
        assertEquals(60, file.length());
    }

    @Test
    public void z_exit() throws Exception {
        // Exit is seen once the emulator's current MIDlet is no longer the one that was started.
        Object midlet = MIDletBridge.getCurrentMIDlet();
        act(FileBrowser.instance, Main.exitCommand, FileBrowser.fileList);
        for (int i = 0; i < 500 && MIDletBridge.getCurrentMIDlet() == midlet; i++)
            Thread.sleep(10);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
