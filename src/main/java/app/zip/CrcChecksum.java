/*
 * Computes the zip CRC-32 a chunk at a time: update folds bytes in through a table filled once at
 * class load, and getValue returns the sum unsigned.
 */
package app.zip;

// CRC-32 of the zip format (reflected polynomial 0xEDB88320).
final class CrcChecksum {
   private static final int[] TABLE = new int[256];
   int value;

   static {
      for(int n = 0; n < 256; ++n) {
         int c = n;
         for(int k = 0; k < 8; ++k) {
            c = (c & 1) != 0?0xEDB88320 ^ c >>> 1:c >>> 1;
         }

         TABLE[n] = c;
      }
   }

   public final void update(byte[] data, int offset, int length) {
      // value holds the finished, inverted CRC, so a value of 0 starts a new sum.
      int c = ~this.value;
      while(--length >= 0) {
         c = TABLE[(c ^ data[offset++]) & 255] ^ c >>> 8;
      }

      this.value = ~c;
   }

   public final long getValue() {
      return this.value & 0xFFFFFFFFL;
   }
}
