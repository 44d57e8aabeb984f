/*
 * Keeps five UTF-8 strings in the record store named my. Records 1 to 4 hold the initial width,
 * initial height, create width and create height, and record 5 holds the last browsed path. The
 * static block seeds defaults, each getter reopens the store to read one record, and saveSettings
 * overwrites all five. Each method closes the store again, and failures are swallowed.
 */
import javax.microedition.rms.RecordStore;

public final class SettingsStore {
    private static RecordStore store;

    static {
        try {
            store = RecordStore.openRecordStore("my", true);
            // Seeds only an empty store, so saved values survive restarts. A new store numbers
            // records from 1, which gives the ids the getters use.
            if (store.getNumRecords() == 0) {
                store.addRecord(toBytes("176"), 0, toBytes("176").length);
                store.addRecord(toBytes("220"), 0, toBytes("220").length);
                store.addRecord(toBytes("240"), 0, toBytes("240").length);
                store.addRecord(toBytes("320"), 0, toBytes("320").length);
                store.addRecord(toBytes("file:///"), 0, toBytes("file:///").length);
            }
            store.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens without creating the store. If the store is missing, the exception is swallowed and
     * nothing is saved.
     */
    public static void saveSettings(String initialWidth, String initialHeight, String createWidth, String createHeight, String lastPath) {
        try {
            store = RecordStore.openRecordStore("my", false);
            store.setRecord(1, toBytes(initialWidth), 0, toBytes(initialWidth).length);
            store.setRecord(2, toBytes(initialHeight), 0, toBytes(initialHeight).length);
            store.setRecord(3, toBytes(createWidth), 0, toBytes(createWidth).length);
            store.setRecord(4, toBytes(createHeight), 0, toBytes(createHeight).length);
            store.setRecord(5, toBytes(lastPath), 0, toBytes(lastPath).length);
            store.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns null only if UTF-8 is unsupported.
     */
    private static byte[] toBytes(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (Exception ignored) {
        }
        return null;
    }

    private static String toText(byte[] bytes) {
        try {
            return new String(bytes, "UTF-8");
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Returns null when the store or the record can't be read, for example when seeding failed.
     */
    private static String readRecord(int i) {
        try {
            store = RecordStore.openRecordStore("my", true);
            byte[] bytes = store.getRecord(i);
            String value = toText(bytes);
            store.closeRecordStore();
            return value;
        } catch (Exception e) {
            return null;
        }
    }

    public static String createHeight() {
        return readRecord(4);
    }

    public static String createWidth() {
        return readRecord(3);
    }

    public static String initialHeight() {
        return readRecord(2);
    }

    public static String initialWidth() {
        return readRecord(1);
    }

    public static String lastPath() {
        return readRecord(5);
    }
}
