import static org.junit.Assert.assertEquals;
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
        try (InputStream in = ClassPatcherTest.class.getResourceAsStream("ClassPatcherTest$Sample.class")) {
            return in.readAllBytes();
        }
    }

    private static int count(byte[] data, String text) {
        int hits = 0;
        for (int i = 0; (i = new String(data, java.nio.charset.StandardCharsets.ISO_8859_1).indexOf(text, i) + 1) > 0;) hits++;
        return hits;
    }

    @Test
    public void anEqualLengthNameIsPatchedInPlace() throws Exception {
        byte[] data = sample();
        assertSame(data, ClassPatcher.patchClass(data, "javax/microedition/lcdui/Canvas", "javay/microedition/lcdui/encode"));
        assertTrue(ClassPatcher.wasPatched());
        assertEquals(1, count(data, "javay/microedition/lcdui/encode"));
        assertEquals(0, count(data, "javax/microedition/lcdui/Canvas;"));
    }

    @Test
    public void aLongerNameRebuildsTheEntryLengthsAndTheClassStillLoads() throws Exception {
        byte[] data = sample();
        byte[] patched = ClassPatcher.patchClass(data, "paint", "paintItNow");
        assertEquals(data.length + 5, patched.length);
        Class<?> type = new ClassLoader(getClass().getClassLoader()) {
            Class<?> define() {
                return defineClass(null, patched, 0, patched.length);
            }
        }.define();
        assertEquals("paintItNow", type.getDeclaredMethod("paintItNow", Graphics.class).getName());
    }

    @Test
    public void nullWhenNothingMatchesOrTheClassIsCutShort() throws Exception {
        assertNull(ClassPatcher.patchClass(sample(), "repaint", "repai_m"));
        assertNull(ClassPatcher.patchClass(Arrays.copyOf(sample(), 60), "paint", "pai_m"));
    }
}
