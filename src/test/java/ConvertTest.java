/*
 * Runs the converter end to end: a tiny CLDC game is compiled with the Eclipse batch compiler,
 * packed into c/game.jar and converted through the start form, and then both the converted archive
 * and the converted game, started in the MicroEmulator host, are checked. The conversion runs on
 * its own thread, so convert polls the result form until it shows success or an exception. The
 * second test checks that a size that cannot be parsed stops the conversion but still leaves an
 * archive that opens.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.eclipse.jdt.core.compiler.batch.BatchCompiler;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

public class ConvertTest {
    /** A game laid out for 128x160: a Canvas with a red band top-left on blue, and a full-screen GameCanvas. */
    private static final String[][] GAME = {
        {"Game", "public class Game extends javax.microedition.midlet.MIDlet {"
            + " protected void startApp() { Display.getDisplay(this).setCurrent(new Board(this)); }"
            + " protected void pauseApp() {} protected void destroyApp(boolean u) {} }"},
        {"Board", "public class Board extends Canvas { Game game; Board(Game game) { this.game = game; }"
            + " protected void paint(Graphics g) { g.setColor(0x0000FF); g.fillRect(0, 0, 128, 160);"
            + " g.setColor(0xFF0000); g.fillRect(0, 0, 64, 16); }"
            + " protected void keyPressed(int key) { Display.getDisplay(game).setCurrent(new Play()); } }"},
        {"Play", "public class Play extends javax.microedition.lcdui.game.GameCanvas {"
            + " Play() { super(false); setFullScreenMode(true); draw(0x00FF00); }"
            + " void draw(int color) { Graphics g = getGraphics(); g.setColor(color); g.fillRect(0, 0, 128, 160);"
            + " flushGraphics(); } protected void keyPressed(int key) { draw(0xFFFF00); } }"},
    };

    private static File gameJar() throws Exception {
        File src = Files.createTempDirectory("game").toFile();
        for (String[] type : GAME) {
            // Each source gets the lcdui import so the short names Canvas, Graphics and Display
            // resolve.
            Files.write(new File(src, type[0] + ".java").toPath(),
                ("import javax.microedition.lcdui.*; " + type[1]).getBytes(StandardCharsets.UTF_8));
        }
        // Compiles against the CLDC boot classpath named by the cldc.boot system property, as
        // source 1.3.
        assertTrue(BatchCompiler.compile(new String[] {"-source", "1.3", "-target", "cldc1.1", "-bootclasspath",
            System.getProperty("cldc.boot"), "-d", src.getPath(), src.getPath()},
            new PrintWriter(System.out), new PrintWriter(System.err), null));
        // MIDlet-1 names Game as the MIDlet class, the one the host starts.
        Manifest manifest = new Manifest(new java.io.ByteArrayInputStream(("Manifest-Version: 1.0\nMIDlet-1: Game, , Game\n"
            + "MIDlet-Name: Game\nMIDlet-Vendor: Test\nMIDlet-Version: 1.0\nMicroEdition-Profile: MIDP-2.0\n"
            + "MicroEdition-Configuration: CLDC-1.1\n").getBytes(StandardCharsets.UTF_8)));
        // The archive goes straight into c/, where convert chooses it by name.
        File jar = new File(Phone.C, "game.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
            for (String[] type : GAME) {
                out.putNextEntry(new ZipEntry(type[0] + ".class"));
                out.write(Files.readAllBytes(new File(src, type[0] + ".class").toPath()));
            }
        }
        return jar;
    }

    /** Starts the converter, chooses c/game.jar and runs "Старт" with these sizes; returns the log. */
    private static String convert(String... sizes) throws Exception {
        Phone.start();
        Phone.choose("c/");
        Phone.choose("game.jar");
        Form start = (Form) Phone.current();
        // Fields 0 to 3 take initial width, initial height, created width and created height, the
        // order the csjiloveu check below expects.
        for (int i = 0; i < 4; i++) ((TextField) start.get(i)).setString(sizes[i]);
        Phone.command("startCommand");
        Form result = (Form) Phone.field("resultForm");
        String log = "";
        // Waits for up to 200 settles, rebuilding the log each time from the result form's items
        // from the third on.
        for (int wait = 0; wait < 200 && !log.contains("Успешно!") && !log.contains("Exception"); wait++) {
            Phone.settle();
            log = "";
            for (int i = 2; i < result.size(); i++) log += ((StringItem) result.get(i)).getText();
        }
        return log;
    }

    @Test
    public void convertsTheArchiveAndTheGameRunsScaled() throws Exception {
        File source = gameJar();
        String log = convert("128", "160", "176", "220");
        assertTrue(log, log.contains("Board.class ОК") && log.contains("Play.class ОК") && log.contains("Успешно!"));
        // Game extends MIDlet, not Canvas, so it is left as it was and logs no ОК.
        assertFalse(log, log.contains("Game.class ОК"));
        File converted = new File(Phone.C, "ScrenSizeFiles/game.jar");
        try (ZipFile zip = new ZipFile(converted); ZipFile original = new ZipFile(source)) {
            // The manifest and Game.class are copied byte for byte.
            assertArrayEquals(bytes(original, "META-INF/MANIFEST.MF"), bytes(zip, "META-INF/MANIFEST.MF"));
            assertArrayEquals(bytes(original, "Game.class"), bytes(zip, "Game.class"));
            // Board's superclass reference now names encode.
            assertTrue(new String(bytes(zip, "Board.class"), "ISO-8859-1").contains("javay/microedition/lcdui/encode"));
            assertTrue(zip.getEntry("javay/microedition/lcdui/game/GameCanvas.class") != null);
            // The four sizes as big-endian ints: 128, 160, 176, 220.
            assertArrayEquals(new byte[] {0, 0, 0, (byte) 128, 0, 0, 0, (byte) 160, 0, 0, 0, (byte) 176, 0, 0, 0, (byte) 220},
                bytes(zip, "csjiloveu"));
        }
        // the converted game, started in the host, shows its 128x160 picture scaled to 176x220 on the host's display
        Phone.start(converted.getPath());
        // top is the y offset of the game's paint area within the display image.
        int top = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayPaintable().y;
        // Both axes scale by 1.375 (176/128 and 220/160): x 87 maps back to 87 * 128 / 176 = 63,
        // the last red column, and x 88 to 64, blue; y 21 maps to 15, red, and y 22 to 16, blue.
        assertEquals(0xFF0000, screen(87, top));
        assertEquals(0xFF0000, screen(87, top + 21));
        assertEquals(0x0000FF, screen(88, top));
        assertEquals(0x0000FF, screen(87, top + 22));
        // (175, top + 175) maps back to (127, 127), inside the blue.
        assertEquals(0x0000FF, screen(175, top + 175));
        // Any key makes Board show Play, which is full screen, so its checks use display
        // coordinates without top; (175, 219) is the last pixel of 176x220.
        Phone.key(-5);
        assertEquals(0x00FF00, screen(0, 0));
        assertEquals(0x00FF00, screen(175, 219));
        // Play's keyPressed redraws in yellow and flushes through encode's scaling.
        Phone.key(-5);
        assertEquals(0xFFFF00, screen(0, 0));
        assertEquals(0xFFFF00, screen(175, 219));
    }

    @Test
    public void anEmptySizeFieldEndsThePakStepWithTheException() throws Exception {
        gameJar();
        // The empty initial height cannot be parsed, which the log shows as NumberFormatException.
        String log = convert("128", "", "176", "220");
        assertTrue(log, log.contains("NumberFormatException"));
        assertFalse(log, log.contains("Успешно!"));
        // the conversion still closes its copy, as a whole archive of what it holds
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Waits for the conversion thread, found by a patchArchive frame in its stack, before
            // opening the archive.
            if (Arrays.toString(thread.getStackTrace()).contains("patchArchive")) thread.join();
        }
        try (ZipFile zip = new ZipFile(new File(Phone.C, "ScrenSizeFiles/game.jar"))) {
            // The copy opens as a zip and holds Board.class.
            assertTrue(zip.getEntry("Board.class") != null);
        }
    }

    private static byte[] bytes(ZipFile zip, String name) throws Exception {
        try (InputStream in = zip.getInputStream(zip.getEntry(name))) {
            return in.readAllBytes();
        }
    }

    /** A pixel of the display image that the host itself paints. */
    private static int screen(int x, int y) {
        int[] pixel = new int[1];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(pixel, 0, 1, x, y, 1, 1);
        // Alpha is masked off so colours compare as 0xRRGGBB.
        return pixel[0] & 0xFFFFFF;
    }
}
