import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;

import org.junit.Test;

public class StartTest {
    @Test
    public void opensOnTheRootsWithItsSoftLabels() {
        Phone.start();
        Choice list = Phone.list();
        assertEquals("Screen_Size_Converter", Phone.field(list, "title"));
        assertEquals(2, list.size());
        assertEquals("c/", list.getString(0));
        assertEquals("e/", list.getString(1));
        // command 0 is on the right soft key; with more than two the left one opens "Опции"
        java.util.Vector commands = (java.util.Vector) Phone.field(list, "commands");
        assertEquals("Выход", ((Command) commands.elementAt(0)).getLabel());
        assertEquals(3, commands.size());
    }
}
