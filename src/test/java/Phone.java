import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts a MIDlet JAR in MicroEmulator's headless host in this JVM, with user.home in a temporary folder. */
final class Phone {
    static final File HOME = home();
    /** The root c/ of the emulated file system. */
    static final File C = new File(HOME, ".microemulator/filesystem/c");

    private static File home() {
        try {
            File home = Files.createTempDirectory("phone").toFile();
            System.setProperty("user.home", home.getPath());
            new File(home, ".microemulator/filesystem/c").mkdirs();
            new File(home, ".microemulator/filesystem/e").mkdirs();
            return home;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void start(String jar) {
        Headless.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem", "--rms", "file", jar});
        settle();
    }

    static void start() {
        start(System.getProperty("midlet.jar"));
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static Choice list() {
        return (Choice) current();
    }

    static void key(int code) {
        display().keyPressed(code);
        display().keyReleased(code);
        settle();
    }

    /** Moves down the list to the row named, and selects it. */
    static void choose(String name) {
        for (int i = 0; i < 50 && !name.equals(selected()); i++) key(-2);
        key(-5);
    }

    static String selected() {
        return list().getString(list().getSelectedIndex());
    }

    /** Fires a command of the MIDlet's, named by its field, on the current screen. */
    static void command(String name) {
        display().commandAction((javax.microedition.lcdui.Command) field(name), current());
        settle();
    }

    /** Paints the current screen as the device would, and returns the picture. */
    static Image paint() {
        Image image = Image.createImage(176, 220);
        display().paint(image.getGraphics());
        return image;
    }

    /** A field of the running MIDlet, or of another object of its. */
    static Object field(String name) {
        return field(MIDletBridge.getMIDletAccess().midlet, name);
    }

    static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the host's event thread has handled what is queued, new screens included. */
    static void settle() {
        try {
            Thread.sleep(100);
            CountDownLatch done = new CountDownLatch(1);
            display().getDisplay().callSerially(done::countDown);
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
