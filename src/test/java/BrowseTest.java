/*
 * Drives the converter's file browser on a simulated phone through Phone: listing and filtering
 * folders, going up, reloading a folder, the list keys and the commands between screens. files
 * creates the folders and files once for the class, and each test starts the app afresh and
 * presses keys by their codes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class BrowseTest {
    /**
     * The k files made under Phone.C are listed after choosing c/, so Phone.C is the folder shown
     * as c/.
     */
    private static final File GAMES = new File(Phone.C, "games");

    @BeforeClass
    public static void files() throws Exception {
        new File(GAMES, "sub").mkdirs();
        // Of these, only a.jar, b.zip, c_jar and the folder sub are listed, so notes.txt and
        // d.jar.txt must be filtered out.
        for (String name : new String[] {"a.jar", "b.zip", "c_jar", "notes.txt", "d.jar.txt"}) new File(GAMES, name).createNewFile();
        // Twelve more archives in c/ for the reload and paging tests.
        for (int i = 0; i < 12; i++) new File(Phone.C, "k" + i + ".jar").createNewFile();
    }

    private static HashSet<String> rows() {
        HashSet<String> rows = new HashSet<>();
        // Only the set of names is compared, not their order.
        for (int i = 0; i < Phone.list().size(); i++) rows.add(Phone.list().getString(i));
        return rows;
    }

    /** The left soft key opens "Опции"; up moves to the entry wanted; select fires it. */
    private static void menu(int ups) {
        Phone.key(-6);
        for (int i = 0; i < ups; i++) Phone.key(-1);
        Phone.key(-5);
    }

    @Test
    public void entersFoldersListsArchivesAndGoesUpReselectingTheFolderLeft() {
        Phone.start();
        Phone.choose("c/");
        Phone.choose("games/");
        assertEquals(new HashSet<>(Arrays.asList("/...", "a.jar", "b.zip", "c_jar", "sub/")), rows());
        // The parent entry comes first.
        assertEquals("/...", Phone.list().getString(0));
        // Up from the top moves to the last row.
        Phone.key(-1);
        Phone.key(-2); // wraps round to "/..."
        // Selecting the parent goes up to c/ and reselects games/, the folder just left.
        Phone.key(-5);
        assertEquals("games/", Phone.selected());
        menu(0); // "Назад"
        // Back at the root, only the drives c/ and e/ are listed, with c/, the one left, selected.
        assertEquals(new HashSet<>(Arrays.asList("c/", "e/")), rows());
        assertEquals("c/", Phone.selected());
    }

    @Test
    public void forwardReloadsTheFolderReselectingTheLastChosenName() throws Exception {
        Phone.start();
        Phone.choose("c/");
        // Choosing k3.jar opens its start form; backCommand returns to the list with k3.jar
        // remembered as the last choice.
        Phone.choose("k3.jar");
        Phone.command("backCommand");
        // Moves the selection off k3.jar, so the check below shows the reselection comes from the
        // remembered name.
        Phone.key(-2);
        int size = Phone.list().size();
        // Made after the listing, so the count only grows by one if the reload reads the folder
        // again.
        new File(Phone.C, "k99.jar").createNewFile();
        menu(1); // "Вперёд"
        assertEquals(size + 1, Phone.list().size());
        assertEquals("k3.jar", Phone.selected());
    }

    @Test
    public void listKeysMoveWrapPageAndHideTheBars() {
        Phone.start();
        Phone.choose("c/");
        Phone.paint();
        Choice list = Phone.list();
        // Read after a paint, from the list's private field.
        int page = (Integer) Phone.field(list, "pageSize");
        Phone.key(-1);
        assertEquals(list.size() - 1, list.getSelectedIndex());
        Phone.key(-2);
        assertEquals(0, list.getSelectedIndex());
        // -4 moves a page down and -3 a page up.
        Phone.key(-4);
        assertEquals(page, list.getSelectedIndex());
        Phone.key(-4); // the last page is shown: back to the top
        assertEquals(0, list.getSelectedIndex());
        Phone.key(-3); // from the top to the last page
        assertEquals(list.size() - page, list.getSelectedIndex());
        assertNotEquals(0, pixel());
        // Key 48 toggles the bars: with them hidden the top-left pixel is black.
        Phone.key(48);
        assertEquals(0, pixel());
        Phone.key(48);
        assertNotEquals(0, pixel());
        int size = list.size();
        list.delete(size); // no such row: nothing is deleted
        assertEquals(size, list.size());
    }
    private static int pixel() {
        int[] rgb = new int[1];
        // Alpha is masked off, so only the colour is compared.
        Phone.paint().getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void anArchiveOpensTheStartFormWhoseCommandsMoveBetweenTheScreens() {
        Phone.start();
        Phone.choose("c/");
        Phone.choose("k3.jar");
        Object start = Phone.current();
        assertSame(Phone.field("startForm"), start);
        // The start form's first four fields hold these sizes by default.
        String[] sizes = {"176", "220", "240", "320"};
        for (int i = 0; i < 4; i++) assertEquals(sizes[i], ((TextField) ((javax.microedition.lcdui.Form) start).get(i)).getString());
        // resultCommand opens resultForm; each backCommand then steps one screen back, to
        // startForm and then fileList.
        Phone.command("resultCommand");
        assertSame(Phone.field("resultForm"), Phone.current());
        Phone.command("backCommand");
        assertSame(start, Phone.current());
        Phone.command("backCommand");
        assertSame(Phone.field("fileList"), Phone.current());
    }
}
