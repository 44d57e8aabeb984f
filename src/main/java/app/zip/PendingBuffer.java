/*
 * Collects output in a 64 KiB array. writeBits packs bits least-significant first into an
 * accumulator and emits them 16 at a time, little-endian. writeShort writes whole shorts
 * little-endian and writeShortMSB writes them big-endian, both at pos.
 */
package app.zip;

final class PendingBuffer {
   byte[] buf = new byte[65536];
   int pos;
   int fpos, bitBuffer, bitCount;

   public PendingBuffer() {}

   public final void writeShortMSB(int value) {
      this.buf[this.pos++] = (byte)(value >> 8);
      this.buf[this.pos++] = (byte)value;
   }

   public final boolean isFlushed() {
      return this.pos == 0;
   }

   public final void writeShort(int value) {
      this.buf[this.pos++] = (byte)value;
      this.buf[this.pos++] = (byte)(value >> 8);
   }

   public final void alignToByte() {
      // Leftover bits go out as one or two zero-padded bytes.
      if(this.bitCount > 0) {
         this.buf[this.pos++] = (byte)this.bitBuffer;
         if(this.bitCount > 8) {
            this.buf[this.pos++] = (byte)(this.bitBuffer >> 8);
         }
      }

      this.bitBuffer = this.bitCount = 0;
   }

   public final void writeBits(int bits, int count) {
      this.bitBuffer |= bits << this.bitCount;
      this.bitCount += count;
      // Example: 12 bits held plus 7 more makes 19, so 16 are written and 3 stay.
      if(this.bitCount >= 16) {
         this.buf[this.pos++] = (byte)this.bitBuffer;
         this.buf[this.pos++] = (byte)(this.bitBuffer >> 8);
         this.bitBuffer = this.bitBuffer >> 16 & 0xffff;
         this.bitCount -= 16;
      }

   }
}
