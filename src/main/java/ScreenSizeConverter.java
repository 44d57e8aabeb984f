/*
 * A MIDlet that browses the file system for .jar, .zip and _jar archives and writes a converted
 * copy of the chosen one into a ScrenSizeFiles folder beside it. Choosing an archive opens the
 * start form, whose Start command starts a ConvertTask thread that calls patchArchive.
 * patchArchive copies every entry, renaming chosen constant-pool strings in .class entries through
 * ClassPatcher. It then adds the classes from the bundled /pak archive and a csjiloveu entry
 * holding the four sizes. currentPath, currentSelection and currentName carry browsing state
 * between these steps, and SettingsStore keeps the sizes and path between runs.
 */
import app.zip.ZipEntry;
import app.zip.ZipInputStream;
import app.zip.ZipOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

import ui.choice.ChoiceList;

public class ScreenSizeConverter extends MIDlet implements CommandListener {
    private ChoiceList fileList;
    private Ticker ticker;
    /**
     * File name of the chosen archive; patchArchive joins it to currentPath for both the input and
     * the output path.
     */
    private String currentSelection;
    /**
     * Row name to highlight after the next listing when pendingSelect is set: either the chosen
     * entry or the folder just left.
     */
    private String currentName;
    private StringBuffer currentPath;
    /**
     * Each icon is null when its resource can't be created.
     */
    private Image fileIcon = loadImage("/zi.");
    private Image folderIcon = loadImage("/folder");
    private Image driveIcon = loadImage("/driver");
    private Form startForm = new Form("Старт");
    private Form resultForm = new Form("Результат");
    private Gauge processGauge;
    private Gauge memoryGauge;
    /**
     * Each size field starts from its SettingsStore record, records 1 to 4, and accepts digits
     * only.
     */
    private TextField initialWidthField = new TextField("Начальная ширина", SettingsStore.initialWidth(), 512, TextField.NUMERIC);
    private TextField initialHeightField = new TextField("Начальная высота", SettingsStore.initialHeight(), 512, TextField.NUMERIC);
    private TextField createWidthField = new TextField("Создать ширину", SettingsStore.createWidth(), 512, TextField.NUMERIC);
    private TextField createHeightField = new TextField("Создать высоту", SettingsStore.createHeight(), 512, TextField.NUMERIC);
    private Command backCommand = new Command("Назад", Command.BACK, 2);
    private Command exitCommand = new Command("Выход", Command.EXIT, 99);
    private Command startCommand = new Command("Старт", Command.OK, 1);
    private Command resultCommand = new Command("Результат", Command.SCREEN, 39);
    private Command forwardCommand = new Command("Вперёд", Command.SCREEN, 3);
    /**
     * Set when construction finishes; commandAction uses it to look up the Display.
     */
    private static ScreenSizeConverter instance;
    /**
     * One-shot request for loadDirectory to select the row named currentName. loadDirectory clears
     * it after every listing.
     */
    private boolean pendingSelect;

    public ScreenSizeConverter() {
        processGauge = new Gauge("Процесс: ", false, 100, 1);
        memoryGauge = new Gauge("Память:", false, 100, 1);
        resultForm.append(processGauge);
        resultForm.append(memoryGauge);
        resultForm.addCommand(backCommand);
        resultForm.setCommandListener(this);
        ticker = new Ticker(SettingsStore.lastPath());
        fileList = new ChoiceList("Screen_Size_Converter");
        fileList.setTicker(ticker);
        startForm.append(initialWidthField);
        startForm.append(initialHeightField);
        startForm.append(createWidthField);
        startForm.append(createHeightField);
        startForm.addCommand(startCommand);
        startForm.addCommand(backCommand);
        startForm.addCommand(resultCommand);
        startForm.setCommandListener(this);
        fileList.addCommand(backCommand);
        fileList.addCommand(exitCommand);
        fileList.addCommand(forwardCommand);
        fileList.setCommandListener(this);
        pendingSelect = false;
        // Browsing resumes from the path saved at the last exit. pendingSelect is false, so this
        // first listing selects row 0.
        currentPath = new StringBuffer(SettingsStore.lastPath());
        currentName = "Старт";
        loadDirectory(currentPath.toString());
        instance = this;
        Display.getDisplay(this).setCurrent(fileList);
    }

    /**
     * Returns null instead of throwing when the image resource can't be created.
     */
    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    /**
     * Saves the four size fields and the current path into SettingsStore records 1 to 5.
     */
    public void destroyApp(boolean unconditional) {
        SettingsStore.saveSettings(initialWidthField.getString(), initialHeightField.getString(), createWidthField.getString(), createHeightField.getString(), currentPath.toString());
    }

    public void commandAction(Command cmd, Displayable screen) {
        if (screen == startForm) {
            if (cmd == backCommand) {
                Display.getDisplay(instance).setCurrent(fileList);
                return;
            }
            if (cmd == startCommand) {
                // deleteAll also removes the gauges, so they are added back; messages from the
                // previous run are cleared.
                resultForm.deleteAll();
                resultForm.append(processGauge);
                resultForm.append(memoryGauge);
                Display.getDisplay(instance).setCurrent(resultForm);
                // The conversion runs on a separate thread, so commandAction returns at once.
                new Thread(new ConvertTask(this)).start();
                return;
            }
            if (cmd == resultCommand) {
                // Shows the previous results without starting a new run.
                Display.getDisplay(instance).setCurrent(resultForm);
                return;
            }
        } else if (screen == fileList) {
            if (cmd == ChoiceList.SELECT_COMMAND) {
                int idx = fileList.getSelectedIndex();
                currentName = fileList.getString(idx);
                // Folders and roots such as E:/ end in '/', so they are entered. This test comes
                // before idx == 0 because in the roots listing row 0 is a root. The /... row ends
                // in '.' and falls through to the next test.
                if (fileList.getString(idx).endsWith("/")) {
                    currentPath.append(fileList.getString(idx));
                    loadDirectory(currentPath.toString());
                    ticker.setString(currentPath.toString());
                    return;
                }
                // In a folder listing, row 0 is the /... row, which leads up.
                if (idx == 0) {
                    navigateUp();
                    return;
                }
                // Any other row is an archive; its name is kept for patchArchive.
                Display.getDisplay(instance).setCurrent(startForm);
                currentSelection = fileList.getString(idx);
                return;
            }
            if (cmd == exitCommand) {
                // Same save as destroyApp, since notifyDestroyed does not call destroyApp.
                SettingsStore.saveSettings(initialWidthField.getString(), initialHeightField.getString(), createWidthField.getString(), createHeightField.getString(), currentPath.toString());
                notifyDestroyed();
                return;
            }
            if (cmd == backCommand) {
                navigateUp();
                return;
            }
            if (cmd == forwardCommand) {
                // Re-lists the current folder and keeps the highlight on currentName.
                pendingSelect = true;
                loadDirectory(currentPath.toString());
                return;
            }
        } else if (screen == resultForm) {
            // Any command on the result form, only Back here, returns to the start form.
            Display.getDisplay(instance).setCurrent(startForm);
        }
    }

    private void navigateUp() {
        StringBuffer savedPath = new StringBuffer(currentPath.toString());
        if (currentPath.toString().endsWith("//")) return;
        // remember the folder being left so it can be reselected in the parent listing
        currentName = currentPath.delete(currentPath.length() - 1, currentPath.length()).delete(0, currentPath.toString().lastIndexOf('/') + 1).toString().concat("/");
        currentPath.delete(0, currentPath.length()).append(savedPath.toString());
        // Drops the trailing '/' and then the last folder name, keeping the '/' before it.
        currentPath.delete(currentPath.length() - 1, currentPath.length()).delete(currentPath.toString().lastIndexOf('/') + 1, currentPath.length());
        if (currentPath.toString().endsWith("//")) {
            ticker.setString(currentPath.toString());
            pendingSelect = true;
            loadDirectory("file:///");
        } else {
            ticker.setString(currentPath.toString());
            pendingSelect = true;
            loadDirectory(currentPath.toString());
        }
    }

    private void loadDirectory(String path) {
        int selectIndex = 0;
        int count = 0;
        try {
            Enumeration files;
            if (!path.equals("file:///")) {
                FileConnection fc = (FileConnection) Connector.open(path);
                try {
                    files = fc.list();
                } finally {
                    fc.close();
                }
                fileList.deleteAll();
                fileList.append("/...", null);
            } else {
                files = FileSystemRegistry.listRoots();
                fileList.deleteAll();
                // no "/..." row here, so the first root gets index 0
                count = -1;
            }
            while (files.hasMoreElements()) {
                String name = files.nextElement().toString();
                // count is undone for skipped names, so it counts only rows added; it equals the
                // new row's index.
                count++;
                if (name.endsWith(".jar") || name.endsWith(".zip") || name.endsWith("_jar")) {
                    fileList.append(name, fileIcon);
                } else if (name.endsWith(":/")) {
                    fileList.append(name, driveIcon);
                } else if (name.endsWith("/")) {
                    fileList.append(name, folderIcon);
                } else {
                    count--;
                }
                // Only matches when a caller set pendingSelect. It is cleared below, so each
                // request applies to one load.
                if (pendingSelect && name.equals(currentName)) {
                    selectIndex = count;
                }
            }
        } catch (Exception e) {
        }
        // A failed open or listing is ignored. The list keeps whatever it holds at that point, and
        // the selection falls back to row 0 unless a match was already seen.
        fileList.setSelectedIndex(selectIndex, true);
        pendingSelect = false;
        System.gc();
    }

    /**
     * Runs on the ConvertTask thread. Reads currentPath + currentSelection and writes an archive
     * of the same name under ScrenSizeFiles/ in the same folder. Progress goes to the gauges and
     * to text appended to resultForm.
     */
    static void patchArchive(ScreenSizeConverter self) {
        ZipInputStream zip = null;
        ZipInputStream pakZip = null;
        ZipOutputStream out = null;
        try {
            zip = new ZipInputStream(self.currentPath.toString().concat(self.currentSelection));
            self.resultForm.append(self.currentPath.toString().concat(self.currentSelection));
            zip.useLargeBuffer();
            // Failures while creating this folder or deleting an old output are only reported.
            // Whether the run goes on depends on opening the ZipOutputStream below.
            String outDir = self.currentPath.toString().concat("ScrenSizeFiles/");
            try {
                FileConnection fc = (FileConnection) Connector.open(outDir);
                if (!fc.exists()) fc.mkdir();
                fc.close();
            } catch (Exception e) {
                self.resultForm.append(e.toString().concat(String.valueOf(e.getMessage())));
            }
            String outPath = self.currentPath.toString().concat("ScrenSizeFiles/").concat(self.currentSelection);
            try {
                FileConnection fc = (FileConnection) Connector.open(outPath);
                // An output left by an earlier run is deleted, so the archive is written fresh.
                if (fc.exists()) fc.delete();
                fc.close();
            } catch (Exception e) {
                self.resultForm.append(e.toString().concat(String.valueOf(e.getMessage())));
            }
            out = new ZipOutputStream(self.currentPath.toString().concat("ScrenSizeFiles/").concat(self.currentSelection));
            out.setBufferSize(40960);
            out.setBestLevel();
            out.setDeflated();
            ZipEntry entry = null;
            self.processGauge.setMaxValue(100);
            int gaugeVal = 0;
            int patchedCount = 0;
            int totalCount = 0;
            // references redirected to the replacement classes bundled in /pak
            String[] oldNames = {"javax/microedition/lcdui/game/GameCanvas", "javax/microedition/lcdui/Canvas", "paint"};
            String[] newNames = {"javay/microedition/lcdui/game/GameCanvas", "javay/microedition/lcdui/encode", "pai_m"};
            while ((entry = zip.getNextEntry()) != null) {
                // The memory gauge's maximum is the total heap and its value the free part,
                // refreshed for each entry.
                self.memoryGauge.setMaxValue((int) Runtime.getRuntime().totalMemory());
                self.memoryGauge.setValue((int) Runtime.getRuntime().freeMemory());
                totalCount++;
                byte[] data = zip.readEntryBytes();
                if (entry.name.endsWith(".class")) {
                    // The process gauge counts classes and wraps from 99 back to 0, so it shows
                    // activity rather than how much is done.
                    self.processGauge.setValue(gaugeVal++);
                    if (gaugeVal == 100) gaugeVal = 0;
                    boolean modified = false;
                    byte[] backup = new byte[data.length];
                    // The three renames run in order on the same bytes. Each old/new pair has
                    // equal UTF-8 length (40, 31 and 5 bytes), so ClassPatcher edits data in place
                    // and returns null when nothing matched. In that case the backup taken before
                    // the pass restores data. Only Utf8 entries equal to a whole old string
                    // change: a method name paint matches, but a descriptor that contains a class
                    // name does not.
                    for (int i = 0; i < oldNames.length; i++) {
                        System.arraycopy(data, 0, backup, 0, data.length);
                        data = ClassPatcher.patchClass(data, oldNames[i], newNames[i]);
                        if (!ClassPatcher.wasPatched()) {
                            data = new byte[backup.length];
                            System.arraycopy(backup, 0, data, 0, backup.length);
                        } else {
                            modified = true;
                        }
                    }
                    out.putNextEntry(entry.name);
                    out.write(data);
                    out.closeEntry();
                    if (modified) {
                        self.resultForm.append(entry.name.concat(" ОК\n"));
                        patchedCount++;
                    }
                } else {
                    out.copyRawEntry(entry, zip);
                }
            }
            zip.close();
            self.processGauge.setValue(100);
            // totalCount counts every entry, class or not, while patchedCount counts classes
            // changed by at least one rename.
            self.resultForm.append("Заменено " + patchedCount + "/" + totalCount + "Всего проверено" + self.currentPath.toString() + "ScrenSizeFiles/" + self.currentSelection);
            System.gc();
            try {
                self.resultForm.append("\nПакет... ");
                // Reads the zip bundled as the /pak resource. Its .class entries are added to the
                // output, and entries other than those and csjiloveu are skipped.
                pakZip = new ZipInputStream(self.getClass().getResourceAsStream("/pak"));
                ZipEntry pakEntry = null;
                while ((pakEntry = pakZip.getNextEntry()) != null) {
                    if (pakEntry.name.endsWith(".class")) {
                        out.copyRawEntry(pakEntry, pakZip);
                        self.resultForm.append(pakEntry.name.concat(" ОК\n"));
                    } else if (pakEntry.name.equals("csjiloveu")) {
                        // screen sizes read by the bundled classes at runtime
                        out.putNextEntry("csjiloveu");
                        // Writes four big-endian ints, 16 bytes in all: initial width, initial
                        // height, create width, create height. An empty or non-numeric field makes
                        // parseInt throw; the catch below reports it and finally closes out.
                        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(byteStream);
                        dos.writeInt(Integer.parseInt(self.initialWidthField.getString()));
                        dos.writeInt(Integer.parseInt(self.initialHeightField.getString()));
                        dos.writeInt(Integer.parseInt(self.createWidthField.getString()));
                        dos.writeInt(Integer.parseInt(self.createHeightField.getString()));
                        out.write(byteStream.toByteArray());
                        byteStream.close();
                        dos.close();
                        out.closeEntry();
                        self.resultForm.append(" ОК\n");
                    }
                }
                pakZip.close();
                out.close();
                self.resultForm.append("\nУспешно! ");
            } catch (Exception e) {
                self.resultForm.append(new StringBuffer().append(e).append(e.getMessage()).toString());
            }
        } catch (Exception e) {
            self.resultForm.append(e.toString().concat(String.valueOf(e.getMessage())));
        } finally {
            // After a failure the archives are still open: out is closed as a whole archive of
            // what was written. After a success closing them again does nothing.
            try {
                if (zip != null) zip.close();
                if (pakZip != null) pakZip.close();
                if (out != null) out.close();
            } catch (Exception e) {
            }
        }
        System.gc();
    }
}
