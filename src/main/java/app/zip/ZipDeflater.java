/*
 * Compresses the bytes of one stream and writes them through a BufferedFileOutput. deflate copies
 * input into the window and calls compress, which finds greedy matches along the head and prev
 * hash chains and emits fixed Huffman symbols into pending; slide keeps the window within 64 KiB.
 * finish encodes the held-back tail, the end-of-block symbol and the last partial byte, after
 * which totalOut holds the bytes written since reset. Since only reset writes the block header,
 * reset must run before each new stream.
 */
package app.zip;

import java.io.IOException;

// Raw DEFLATE encoder: greedy LZ77 over a 32 KiB window with hash chains, each entry written as
// one final block of fixed Huffman codes (RFC 1951).
final class ZipDeflater {
   private static final int[] LENGTH_BASE = ZipInflater.LENGTH_BASE;
   private static final int[] DISTANCE_BASE = ZipInflater.DISTANCE_BASE;
   int totalOut;
   /**
    * Candidates tried per position; setLevel makes it 2 to the power of level, so level 6 gives
    * 64, the default.
    */
   private int maxChain = 64;
   private PendingBuffer pending = new PendingBuffer();
   // Two window halves; positions are char-sized, 0 ends a hash chain.
   private byte[] window = new byte[65536];
   /**
    * head maps a 15-bit hash of three bytes to the latest position with it; prev links each
    * position, taken mod 32768, to the earlier one with the same hash.
    */
   private char[] head = new char[32768];
   private char[] prev = new char[32768];
   private int pos;
   private int end;

   ZipDeflater() {
      this.reset();
   }

   final void setLevel(int level) {
      this.maxChain = 1 << level;
   }

   final void reset() {
      for(int i = 0; i < 32768; ++i) {
         this.head[i] = 0;
      }

      this.pos = this.end = this.totalOut = 0;
      this.pending.alignToByte();
      this.pending.pos = 0;
      // BFINAL = 1, BTYPE = 01 (fixed Huffman codes)
      this.pending.writeBits(3, 3);
   }

   final void deflate(byte[] data, int off, int len, BufferedFileOutput out) throws IOException {
      while(len > 0) {
         // The window is full only when end reaches 65536; sliding frees the lower half, so each
         // later pass copies at most 32768 bytes.
         if(this.end == 65536) {
            this.slide();
         }

         int n = Math.min(len, 65536 - this.end);
         System.arraycopy(data, off, this.window, this.end, n);
         this.end += n;
         off += n;
         len -= n;
         // compress stops with up to 257 bytes still unencoded, so a match search never runs past
         // data that has arrived.
         this.compress(false, out);
      }
   }

   final void finish(BufferedFileOutput out) throws IOException {
      // With finish true, the bytes held back as lookahead are encoded too.
      this.compress(true, out);
      this.writeSymbol(256);
      this.pending.alignToByte();
      this.drain(out);
   }

   // Moves the upper half of the window down; chain positions below it become 0 (chain end).
   private void slide() {
      // compress ran after the last copy, so pos is at least 65536 - 257 here and stays positive
      // after the shift.
      System.arraycopy(this.window, 32768, this.window, 0, 32768);
      this.pos -= 32768;
      this.end -= 32768;

      for(int i = 0; i < 32768; ++i) {
         // A stored position of 40000 becomes 7232; any below 32768 becomes 0, which the match
         // loop takes as the end of a chain.
         this.head[i] = (char)Math.max(this.head[i] - 32768, 0);
         this.prev[i] = (char)Math.max(this.prev[i] - 32768, 0);
      }
   }

   private void insert(int p) {
      byte[] w = this.window;
      // Callers only insert p when p + 2 is below end, so the three bytes hashed are real data.
      int hash = ((w[p] & 255) << 10 ^ (w[p + 1] & 255) << 5 ^ w[p + 2] & 255) & 32767;
      this.prev[p & 32767] = this.head[hash];
      this.head[hash] = (char)p;
   }

   // Encodes the window from pos; unless finishing, keeps 258 bytes of lookahead for the next input.
   private void compress(boolean finish, BufferedFileOutput out) throws IOException {
      byte[] w = this.window;

      while(this.end - this.pos >= 258 || finish && this.pos < this.end) {
         // best starts at 2 so only matches of 3 or more bytes count; distance stays 0 when none
         // is found, which selects a literal.
         int best = 2;
         int distance = 0;
         int max = Math.min(258, this.end - this.pos);
         if(max >= 3) {
            this.insert(this.pos);
            int limit = this.pos - 32768;
            // insert has just put pos at the head of its chain, so the search starts at the
            // earlier entry with the same hash.
            int match = this.prev[this.pos & 32767];

            // The chain ends at 0, at a candidate more than 32768 back, or after maxChain tries.
            for(int chain = this.maxChain; match > limit && match > 0 && chain-- > 0; match = this.prev[match & 32767]) {
               // Checking byte best first skips any candidate that cannot beat the current length.
               if(w[match + best] == w[this.pos + best]) {
                  int n = 0;
                  while(n < max && w[match + n] == w[this.pos + n]) {
                     ++n;
                  }

                  if(n > best) {
                     best = n;
                     distance = this.pos - match;
                     if(n == max) {
                        break;
                     }
                  }
               }
            }
         }

         if(distance == 0) {
            this.writeSymbol(w[this.pos++] & 255);
         } else {
            // Takes the largest length code whose base is not above best: best 20 gives code 12
            // (base 19), symbol 269, and the value 1 in lengthBits(12) = 2 extra bits.
            int code = 28;
            while(LENGTH_BASE[code] > best) {
               --code;
            }

            this.writeSymbol(257 + code);
            this.pending.writeBits(best - LENGTH_BASE[code], ZipInflater.lengthBits(code));
            // Distance 100 gives code 13 (base 97), then 3 in distanceBits(13) = 5 extra bits.
            code = 29;
            while(DISTANCE_BASE[code] > distance) {
               --code;
            }

            this.writeCode(code, 5);
            this.pending.writeBits(distance - DISTANCE_BASE[code], ZipInflater.distanceBits(code));

            // Inserts each further position the match covers, skipping those within 3 bytes of
            // end; with the last increment pos advances by the full match length.
            while(--best > 0) {
               if(++this.pos + 3 <= this.end) {
                  this.insert(this.pos);
               }
            }

            ++this.pos;
         }

         // Hands pending to the file once it passes 65500 bytes instead of holding the whole
         // stream.
         if(this.pending.pos > 65500) {
            this.drain(out);
         }
      }
   }

   private void writeSymbol(int symbol) {
      // Fixed table: literals 0-143 are 8-bit codes from 48, 144-255 are 9-bit codes from 400,
      // 256-279 are 7-bit codes from 0 and 280-287 are 8-bit codes from 192; literal 65 becomes
      // code 113.
      if(symbol < 144) {
         this.writeCode(symbol + 48, 8);
      } else if(symbol < 256) {
         this.writeCode(symbol + 256, 9);
      } else if(symbol < 280) {
         this.writeCode(symbol - 256, 7);
      } else {
         this.writeCode(symbol - 88, 8);
      }
   }

   // Huffman codes are MSB-first, PendingBuffer takes bits LSB-first: reverse the code.
   private void writeCode(int code, int bits) {
      // Shifting the code to the top of 16 bits first leaves its reversed form in the low bits:
      // the 5-bit code 13 (01101) is written as 22 (10110).
      this.pending.writeBits(BitReverser.reverse(code << 16 - bits), bits);
   }

   private void drain(BufferedFileOutput out) throws IOException {
      out.write(this.pending.buf, 0, this.pending.pos);
      this.totalOut += this.pending.pos;
      this.pending.pos = 0;
   }
}
