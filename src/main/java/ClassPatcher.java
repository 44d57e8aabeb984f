/*
 * Rewrites strings in the constant pool of a compiled Java class. It walks the pool from the
 * constant_pool_count at byte 8 and replaces each CONSTANT_Utf8 entry whose whole content equals
 * the old string. When the old and new strings have the same byte length, the entry is overwritten
 * in the caller's array. Otherwise the class is rebuilt in the shared outputBuffer with a new
 * length prefix. patchClass returns the patched bytes or null, and callers read wasPatched right
 * after it, since the flag lives in shared static state.
 */
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public final class ClassPatcher {
    /**
     * Collects the rebuilt class when a replacement changes length, as runs of untouched bytes
     * between patched entries. It is reset after a returned result and after a failure, so it is
     * empty again once each call ends.
     */
    private static final ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
    /**
     * Start offsets of matches within one Utf8 entry. It doubles whenever it fills, and since it
     * is kept between calls it only grows.
     */
    private static int[] offset = new int[0x4000];
    /**
     * Set once the current walk replaced an entry; cleared at the start of each walk and on
     * failure.
     */
    private static boolean patched = false;

    /**
     * Returns the patched class, or null when no entry matched or the pool could not be read. In
     * the same-size case classData itself is edited and returned.
     */
    private static byte[] patchBytes(byte[] classData, byte[] oldUtf8, byte[] newUtf8) {
        boolean sameSize = (oldUtf8.length == newUtf8.length);
        int srcLen = classData.length;
        // Input shorter than the search string or than 10 bytes is returned as is.
        if (srcLen < oldUtf8.length || srcLen < 10) return classData;
        int oldLen = oldUtf8.length;
        patched = false;
        int lastPos = 0;
        try {
            // Bytes 0 to 7 are the magic number and the minor and major versions, so the 2-byte
            // pool count starts at offset 8.
            int i = 8;
            // walk the constant pool and rewrite matching CONSTANT_Utf8 entries
            int constantCount = ((classData[i++] & 0xff) << 8) | (classData[i++] & 0xff);
            int entLen = 0;
            for (int idx = 1; idx < constantCount; idx++) {
                switch (classData[i]) {
                    case 1:
                        i++;
                        entLen = ((classData[i++] & 0xff) << 8) | (classData[i++] & 0xff);
                        if (entLen >= oldLen) {
                            if (sameSize) {
                                if (entLen == oldLen) {
                                    boolean found = false;
                                    int pos = i;
                                    // Because entLen equals oldLen, maxPos is pos + 1 and only
                                    // scan = pos is tried, so the entry must equal oldUtf8 byte
                                    // for byte. Writing newUtf8 over it leaves the length prefix
                                    // valid because the sizes match.
                                    int maxPos = pos + entLen - oldLen + 1;
                                    for (int scan = pos; scan < maxPos; scan++) {
                                        int scanIdx = 0;
                                        while (scanIdx < oldLen) {
                                            if (classData[scan + scanIdx] != oldUtf8[scanIdx]) break;
                                            scanIdx++;
                                        }
                                        if (!(scanIdx < oldLen)) {
                                            found = true;
                                            System.arraycopy(newUtf8, 0, classData, scan, oldLen);
                                        }
                                    }
                                    if (found) patched = true;
                                }
                            } else if (entLen == oldLen) {
                                // Size-changing case: the matching entry is rebuilt, and the class
                                // is copied piece by piece into outputBuffer instead of being
                                // edited in place.
                                int pos = i;
                                int hits = 0;
                                if (entLen >= oldLen) {
                                    int maxPos = pos + entLen - oldLen + 1;
                                    int cap = offset.length;
                                    for (int scan = pos; scan < maxPos; scan++) {
                                        int scanIdx = 0;
                                        while (scanIdx < oldLen) {
                                            if (classData[scan + scanIdx] != oldUtf8[scanIdx]) break;
                                            scanIdx++;
                                        }
                                        if (!(scanIdx < oldLen)) {
                                            offset[hits++] = scan;
                                            scan += oldLen - 1;
                                            if (hits == cap) {
                                                int[] grown = new int[cap << 1];
                                                System.arraycopy(offset, 0, grown, 0, cap);
                                                offset = grown;
                                                cap = grown.length;
                                            }
                                        }
                                    }
                                }
                                byte[] result = null;
                                if (hits > 0) {
                                    int newStrLen = newUtf8.length;
                                    // Each hit changes the length by the size difference. For
                                    // example, an 8-byte entry with one 8-byte hit replaced by 5
                                    // new bytes gives 8 + (5 - 8) * 1 = 5 bytes.
                                    byte[] buf = new byte[entLen + (newStrLen - oldLen) * hits];
                                    int bufPos = 0;
                                    int scanPos = pos;
                                    for (int h = 0; h < hits; h++) {
                                        int hitPos = offset[h];
                                        if (hitPos > scanPos) {
                                            int len = hitPos - scanPos;
                                            System.arraycopy(classData, scanPos, buf, bufPos, len);
                                            bufPos += len;
                                        }
                                        System.arraycopy(newUtf8, 0, buf, bufPos, newStrLen);
                                        bufPos += newStrLen;
                                        scanPos = hitPos + oldLen;
                                    }
                                    if (scanPos < pos + entLen) {
                                        System.arraycopy(classData, scanPos, buf, bufPos, pos + entLen - scanPos);
                                    }
                                    result = buf;
                                }
                                if (result != null) {
                                    // i - 2 is the offset of the old length field. This copies
                                    // everything since the last rebuilt entry, including this
                                    // entry's tag byte, and the new length then takes the old
                                    // one's place.
                                    outputBuffer.write(classData, lastPos, i - 2 - lastPos);
                                    int newLength = result.length;
                                    // write(int) keeps only the low 8 bits, so these two calls
                                    // emit the length big-endian: 300 becomes 1 then 44.
                                    outputBuffer.write(newLength >> 8);
                                    outputBuffer.write(newLength);
                                    outputBuffer.write(result);
                                    lastPos = i + entLen;
                                    patched = true;
                                }
                            }
                        }
                        // Advances past the content of every Utf8 entry, patched or not, because i
                        // still indexes the original array.
                        i += entLen;
                        break;
                    case 5:
                    case 6:
                        // long and double take two constant pool slots
                        idx++;
                        i += 9;
                        break;
                    // Class, String, MethodType, Module and Package: tag plus a 2-byte index.
                    case 7:
                    case 8:
                    case 16:
                    case 19:
                    case 20:
                        i += 3;
                        break;
                    // MethodHandle: tag, a 1-byte kind and a 2-byte index.
                    case 15:
                        i += 4;
                        break;
                    // Every other tag is taken as tag plus 4 bytes: Integer, Float, the field,
                    // method and interface method refs, NameAndType, Dynamic and InvokeDynamic.
                    default:
                        i += 5;
                        break;
                }
            }
        } catch (Exception e) {
            // Reading past the end of a truncated class throws, and the result is null,
            // patched is cleared and bytes already copied for a rebuilt class are dropped.
            outputBuffer.reset();
            patched = false;
            return null;
        }
        // In the rebuilt case, the bytes after the last replaced entry are appended and the buffer
        // becomes the result. In the same-size case, classData already holds the edits.
        if (patched) {
            if (!sameSize) {
                outputBuffer.write(classData, lastPos, classData.length - lastPos);
                classData = outputBuffer.toByteArray();
                outputBuffer.reset();
            }
            return classData;
        }
        return null;
    }

    /**
     * Encodes both strings as UTF-8 before the search. Returns null if that encoding is
     * unavailable, as well as whenever patchBytes does.
     */
    public static byte[] patchClass(byte[] classData, String oldStr, String newStr) {
        try {
            return patchBytes(classData, oldStr.getBytes("utf-8"), newStr.getBytes("utf-8"));
        } catch (UnsupportedEncodingException ignored) {
        }
        return null;
    }

    /**
     * Reports the flag left by the last constant-pool walk, so it only describes the patchClass
     * call just before it.
     */
    public static boolean wasPatched() {
        return patched;
    }
}
