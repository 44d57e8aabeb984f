/*
 * Checks that exiting keeps the opened folder and an edited width for a second start over the same
 * emulated file system.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class SettingsTest {
    @Test
    public void exitSavesTheFolderAndSizesForTheNextStart() throws Exception {
        new File(Phone.C, "games").mkdir();
        Phone.start();
        Phone.key(-5); // enter c/
        ((TextField) Phone.field("createWidthField")).setString("480");
        Phone.key(-7); // "Выход"
        Phone.start();
        // After the restart the list shows the inside of c/, not the roots: a row leading up, then
        // the folder made first.
        assertEquals("/...", Phone.list().getString(0));
        assertEquals("games/", Phone.list().getString(1));
        assertEquals("480", ((TextField) Phone.field("createWidthField")).getString());
        assertEquals("220", ((TextField) Phone.field("initialHeightField")).getString());
    }
}
