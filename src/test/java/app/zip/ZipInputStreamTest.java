package app.zip;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.CRC32;

import org.junit.Test;

public class ZipInputStreamTest {
    // e0 stored; e1 fixed block of odd compressed size; e2 random bytes (stored block); e3 100000
    // bytes of random letters with runs copied from 32000 back (dynamic blocks, long distances)
    private static byte[][] contents() {
        Random random = new Random(7);
        byte[] noise = new byte[3001];
        random.nextBytes(noise);
        byte[] big = new byte[100000];
        for (int i = 0; i < big.length; i++) {
            big[i] = i >= 32000 && i / 500 % 3 == 0 ? big[i - 32000] : (byte) ('a' + random.nextInt(20));
        }
        return new byte[][] {"stored as is".getBytes(), "fixed codes, fixed codes".getBytes(), noise, big};
    }

    // java.util.zip writes a data descriptor (flag 8) after each deflated entry
    private static byte[] zip(byte[][] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(bytes);
        for (int i = 0; i < data.length; i++) {
            java.util.zip.ZipEntry entry = new java.util.zip.ZipEntry("e" + i);
            if (i == 0) {
                CRC32 crc = new CRC32();
                crc.update(data[0]);
                entry.setMethod(0);
                entry.setSize(data[0].length);
                entry.setCrc(crc.getValue());
            }
            out.putNextEntry(entry);
            out.write(data[i]);
        }
        out.close();
        return bytes.toByteArray();
    }

    @Test
    public void readsEveryEntry() throws IOException {
        byte[][] data = contents();
        byte[] archive = zip(data);
        // the second stream hands out at most 1000 bytes a read, as a stream may
        InputStream[] streams = {new ByteArrayInputStream(archive), new ByteArrayInputStream(archive) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1000));
            }
        }};
        for (InputStream stream : streams) {
            ZipInputStream zip = new ZipInputStream(stream);
            int parities = 0;
            for (int i = 0; i < data.length; i++) {
                ZipEntry entry = zip.getNextEntry();
                assertEquals("e" + i, entry.name);
                assertArrayEquals(data[i], zip.readEntryBytes());
                if (i > 0) {
                    parities |= 1 << (entry.compressedSize & 1);
                } else {
                    byte[] stored = new byte[100];
                    assertEquals(data[0].length, zip.read(stored, 0, 100));
                    assertArrayEquals(data[0], Arrays.copyOf(stored, data[0].length));
                }
                // past the end of the entry; for e0 this read checks the CRC, readEntryBytes did
                // so for the others
                assertEquals(-1, zip.read(new byte[1], 0, 1));
            }
            assertNull(zip.getNextEntry());
            assertEquals("odd and even compressed sizes", 3, parities);
        }
    }

    @Test(expected = IOException.class)
    public void wrongCrcFailsAtEndOfEntry() throws IOException {
        byte[] archive = zip(contents());
        int i = 0;
        while (archive[i] != 'P' || archive[i + 1] != 'K' || archive[i + 2] != 7) {
            i++;
        }
        archive[i + 4]++; // CRC in the first data descriptor (e1)
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive));
        zip.getNextEntry();
        zip.getNextEntry();
        zip.readEntryBytes(); // reads on to the end of e1, where the CRC is checked
    }
}
