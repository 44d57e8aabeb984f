/*
 * Builds a JAR with the app's ZipOutputStream through MicroEmulator's file connection, mixing
 * deflated entries with one raw entry copied from an archive made by java.util.zip. It then reads
 * every entry back with both java.util.zip.ZipFile and java.util.zip.ZipInputStream, comparing
 * names, order, bytes and sizes.
 */
package app.zip;

import static org.junit.Assert.*;

import java.io.*;
import java.util.*;
import java.util.zip.ZipFile;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class ZipOutputStreamTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    // MicroEmulator's JSR-75 serves file:///c/ from <user.home>/.microemulator/filesystem/c/
    @BeforeClass
    public static void fileSystem() {
        System.setProperty("user.home", tmp.getRoot().getPath());
        new org.microemu.cldc.file.FileSystem().registerImplementation(new HashMap());
    }

    @Test
    public void deflatesAndCopiesEntriesThatJavaUtilZipReadsBack() throws Exception {
        StringBuilder text = new StringBuilder();
        // The numbers repeat every 97 lines, so the text compresses well; the loop stops at 60000
        // characters or just past.
        for (int i = 0; text.length() < 60000; i++) text.append("line ").append(i % 97).append('\n');
        byte[] dna = new byte[300000];
        Random random = new Random(1);
        // Four letters at random carry about 2 bits a byte, so 300000 bytes deflate to roughly
        // 75000, still more than the 40960-byte buffer.
        for (int i = 0; i < dna.length; i++) dna[i] = (byte) "ACGT".charAt(random.nextInt(4));
        File jar = tmp.newFile("in.jar");
        try (java.util.zip.ZipOutputStream jout = new java.util.zip.ZipOutputStream(new FileOutputStream(jar))) {
            jout.putNextEntry(new java.util.zip.ZipEntry("res.txt"));
            // java.util.zip deflates by default, so this entry ends with a data descriptor, which
            // the flag check below confirms.
            jout.write(dna, 0, 5000);
        }
        ZipInputStream in = new ZipInputStream(new FileInputStream(jar));
        ZipEntry raw = in.getNextEntry();
        assertEquals(8, raw.flags & 8);

        // Insertion order is kept, which the read-back loop relies on when it matches stream
        // entries one by one.
        Map<String, byte[]> expected = new LinkedHashMap<>();
        expected.put("Small.class", "hello hello hello hello".getBytes());
        expected.put("Text.class", text.toString().getBytes());
        expected.put("res.txt", Arrays.copyOf(dna, 5000));
        // compressed beyond the 40 KiB buffer: the local header is gone, a data descriptor follows
        expected.put("Dna.class", dna);
        ZipOutputStream out = new ZipOutputStream("file:///c/out.jar");
        out.setBufferSize(40960);
        out.setBestLevel();
        out.setDeflated();
        for (Map.Entry<String, byte[]> e : expected.entrySet()) {
            // in sits just past the res.txt local header, so its compressed bytes are copied
            // without being inflated again.
            if (e.getKey().equals(raw.name)) {
                out.copyRawEntry(raw, in);
            } else {
                out.putNextEntry(e.getKey());
                // the first byte goes through write(int)
                out.write(e.getValue()[0]);
                out.write(e.getValue(), 1, e.getValue().length - 1);
                out.closeEntry();
            }
        }
        out.close();

        File file = new File(tmp.getRoot(), ".microemulator/filesystem/c/out.jar");
        try (ZipFile zip = new ZipFile(file);
             java.util.zip.ZipInputStream zin = new java.util.zip.ZipInputStream(new FileInputStream(file))) {
            for (Map.Entry<String, byte[]> e : expected.entrySet()) {
                assertEquals(e.getKey(), zin.getNextEntry().getName());
                assertArrayEquals(e.getValue(), read(zin, e.getValue().length));
                java.util.zip.ZipEntry entry = zip.getEntry(e.getKey());
                assertArrayEquals(e.getValue(), read(zip.getInputStream(entry), e.getValue().length));
                // Every entry, the raw copy included, must be smaller compressed, so none came out
                // stored.
                assertTrue(entry.getCompressedSize() < entry.getSize());
            }
            assertNull(zin.getNextEntry());
        }
    }

    /**
     * readFully fails on a short stream and the -1 check fails on a long one, so the size must
     * match exactly.
     */
    private static byte[] read(InputStream in, int size) throws IOException {
        byte[] bytes = new byte[size];
        new DataInputStream(in).readFully(bytes);
        assertEquals(-1, in.read());
        return bytes;
    }
}
