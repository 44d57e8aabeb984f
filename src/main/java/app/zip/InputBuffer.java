/*
 * Reads bits least-significant first from a byte array, refilling a bit accumulator two bytes at a
 * time, and can also copy whole bytes straight out for stored data. available counts unread array
 * bytes plus whole bytes still held in the accumulator.
 */
package app.zip;

public final class InputBuffer {
   byte[] input;
   int pos = 0;
   int length = 0;
   int bitBuffer = 0;
   int bitCount = 0;

   public final int available() {
      return this.length - this.pos + (this.bitCount >> 3);
   }

   public final int peekBits(int count) {
      if(this.bitCount < count) {
         if(this.pos == this.length) {
            return -1;
         }

         // The two bytes go in little-endian, above the bits already held.
         this.bitBuffer |= (this.input[this.pos++] & 255 | (this.input[this.pos++] & 255) << 8) << this.bitCount;
         this.bitCount += 16;
      }

      return this.bitBuffer & (1 << count) - 1;
   }

   public final void skipBits(int count) {
      this.bitBuffer >>>= count;
      this.bitCount -= count;
   }

   /**
    * Drops the bits of a partial byte, so what remains is byte-aligned.
    */
   public final void alignToByte() {
      this.bitBuffer >>= this.bitCount & 7;
      this.bitCount &= -8;
   }

   public final int copyBytes(byte[] dest, int offset, int len) {
      int copied;
      for(copied = 0; this.bitCount > 0 && len > 0; --len) {
         dest[offset++] = (byte)this.bitBuffer;
         this.bitBuffer >>>= 8;
         this.bitCount -= 8;
         ++copied;
      }

      if(len == 0) {
         return copied;
      } else {
         int chunk = Math.min(len, this.length - this.pos);
         System.arraycopy(this.input, this.pos, dest, offset, chunk);
         this.pos += chunk;
         // When an odd number of bytes is left, one moves into the accumulator so later refills
         // still take bytes in pairs.
         if((this.pos - this.length & 1) != 0) {
            this.bitBuffer = this.input[this.pos++] & 255;
            this.bitCount = 8;
         }

         return copied + chunk;
      }
   }
}
