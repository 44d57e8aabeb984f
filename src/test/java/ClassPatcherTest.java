/*
 * Checks ClassPatcher.patchClass, which replaces a name in a class file's constant pool. A name of
 * equal length is written into the array given, a longer one yields a new, larger array that still
 * loads, and null comes back when nothing matches or the data ends early. Sample, a Canvas with
 * one paint method, supplies real class bytes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class ClassPatcherTest {
    static class Sample extends Canvas {
        protected void paint(Graphics g) {
            g.drawLine(0, 0, 1, 1);
        }
    }

    private static byte[] sample() throws Exception {
        // Sample's compiled bytes, read as a resource beside this class.
        try (InputStream in = ClassPatcherTest.class.getResourceAsStream("ClassPatcherTest$Sample.class")) {
            return in.readAllBytes();
        }
    }

    private static int count(byte[] data, String text) {
        int hits = 0;
        // Reads the bytes as ISO-8859-1, one char per byte; indexOf + 1 is 0 once no further hit
        // is found, which ends the loop.
        for (int i = 0; (i = new String(data, java.nio.charset.StandardCharsets.ISO_8859_1).indexOf(text, i) + 1) > 0;) hits++;
        return hits;
    }

    @Test
    public void anEqualLengthNameIsPatchedInPlace() throws Exception {
        byte[] data = sample();
        // Equal length: patchClass returns the very array it was given, changed in place.
        assertSame(data, ClassPatcher.patchClass(data, "javax/microedition/lcdui/Canvas", "javay/microedition/lcdui/encode"));
        assertTrue(ClassPatcher.wasPatched());
        assertEquals(1, count(data, "javay/microedition/lcdui/encode"));
        // With the ; only descriptor uses of the name are counted, and none are left.
        assertEquals(0, count(data, "javax/microedition/lcdui/Canvas;"));
    }

    @Test
    public void aLongerNameRebuildsTheEntryLengthsAndTheClassStillLoads() throws Exception {
        byte[] data = sample();
        byte[] patched = ClassPatcher.patchClass(data, "paint", "paintItNow");
        // paintItNow is five bytes longer, so the class grows by exactly 5 with one such entry.
        assertEquals(data.length + 5, patched.length);
        // Defining the patched bytes as a class shows the rebuilt constant pool still parses.
        Class<?> type = new ClassLoader(getClass().getClassLoader()) {
            Class<?> define() {
                return defineClass(null, patched, 0, patched.length);
            }
        }.define();
        assertEquals("paintItNow", type.getDeclaredMethod("paintItNow", Graphics.class).getName());
    }

    @Test
    public void aNameAfterMethodHandleAndMethodTypeEntriesIsFound() {
        // constant pool: a MethodHandle, a MethodType, then the Utf8 "paint"
        byte[] data = {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE, 0, 0, 0, 52, 0, 4,
            15, 6, 0, 3, 16, 0, 3, 1, 0, 5, 'p', 'a', 'i', 'n', 't', 0, 0};
        assertSame(data, ClassPatcher.patchClass(data, "paint", "pai_m"));
        // The name is only found if the two entries before it are skipped by their own sizes; it
        // sits at offset 20.
        assertEquals("pai_m", new String(data, 20, 5));
    }

    @Test
    public void nullWhenNothingMatchesOrTheClassIsCutShort() throws Exception {
        // No entry of Sample is repaint, so null comes back.
        assertNull(ClassPatcher.patchClass(sample(), "repaint", "repai_m"));
        assertNull(ClassPatcher.patchClass(Arrays.copyOf(sample(), 60), "paint", "pai_m"));
        // cut just after the entry "paint", once its rebuilt copy has begun: nothing of it is kept
        byte[] data = sample();
        // The 8 bytes are the tag, the two length bytes and the five of paint, so the copy ends
        // right after that entry.
        int end = new String(data, "ISO-8859-1").indexOf("\1\0\5paint") + 8;
        assertNull(ClassPatcher.patchClass(Arrays.copyOf(data, end), "paint", "paintItNow"));
        // A null result also leaves wasPatched false.
        assertFalse(ClassPatcher.wasPatched());
        // The same call on the whole class still succeeds, so the cut-short call left nothing
        // behind.
        assertEquals(data.length + 5, ClassPatcher.patchClass(data, "paint", "paintItNow").length);
    }
}
