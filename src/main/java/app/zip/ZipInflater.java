/*
 * Decodes raw DEFLATE data given by setInput into caller buffers, as a state machine kept in mode.
 * inflate first hands out output already in the window, then calls decode, which reads block
 * headers, stored bytes, or Huffman symbols and back-references into the window; readTables builds
 * the two tables of a dynamic block. decode stops at the first read that finds the input short, so
 * the caller can check needsInput, give more data with setInput and call inflate again. finished
 * turns true once the last block has ended and all its output has been taken.
 */
package app.zip;

// Raw DEFLATE (RFC 1951) decoder. Output goes through the 32K window (head: bytes decoded,
// tail: bytes handed out), so inflate can stop at any length and go on with the next call.
public final class ZipInflater {
   /**
    * Base lengths for length codes 0 to 28 (symbols 257 to 285), to which lengthBits extra bits
    * are added; ZipDeflater uses the same table.
    */
   static final int[] LENGTH_BASE = new int[]{3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258};
   /**
    * Base distances for distance codes 0 to 29, to which distanceBits extra bits are added.
    */
   static final int[] DISTANCE_BASE = new int[]{1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
   /**
    * Order in which a dynamic block lists the lengths of the 19 code-length symbols.
    */
   private static final byte[] CODE_ORDER = new byte[]{16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
   private InputBuffer input = new InputBuffer();
   private SlidingWindow output = new SlidingWindow();
   private HuffmanTable literals;
   private HuffmanTable distances;
   private int mode = 0; // 0 block header, 1 stored block, 2 Huffman block, 3 end of stream
   private boolean last;
   /**
    * Bytes still to copy from the current stored block.
    */
   private int storedLeft;

   public final void setInput(byte[] data, int length) {
      InputBuffer in = this.input;
      in.input = data;
      in.length = length;
      // InputBuffer takes two bytes at a time, so an odd first byte goes into the bit buffer.
      if((in.pos = length & 1) != 0) {
         in.bitBuffer = data[0] & 255;
         in.bitCount = 8;
      }
   }

   public final int inflate(byte[] buffer, int offset, int length) {
      SlidingWindow w = this.output;
      int count = 0;

      while(true) {
         int pending;
         // head - tail is decoded output not yet handed out; the copy splits where the window
         // wraps at 32768.
         while((pending = w.head - w.tail) > 0 && count < length) {
            int start = w.tail & 32767;
            // With tail at 32760, 20 bytes pending and room for 100, the first pass copies 8 bytes
            // and the next the other 12 from the window's start.
            int chunk = Math.min(Math.min(pending, 32768 - start), length - count);
            System.arraycopy(w.window, start, buffer, offset + count, chunk);
            w.tail += chunk;
            count += chunk;
         }

         // Returns once the buffer is full or decode added nothing, as when the input is used up
         // or the stream has ended.
         if(count == length || !this.decode()) {
            return count;
         }
      }
   }

   public final boolean needsInput() {
      return this.input.pos == this.input.length;
   }

   public final boolean finished() {
      // True only after the last block has ended and every byte of its output has been handed out.
      return this.mode == 3 && this.output.head == this.output.tail;
   }

   public final void reset() {
      InputBuffer in = this.input;
      // The old input array stays, but with length 0 needsInput is true until the next setInput.
      in.pos = in.length = in.bitBuffer = in.bitCount = 0;
      this.output.head = this.output.tail = 0;
      this.mode = 0;
   }

   public final int getTotalIn() {
      return this.input.length - this.input.available();
   }

   public final int getTotalOut() {
      // tail counts every byte handed out since reset and is only masked when indexing, so it is
      // also the total.
      return this.output.tail;
   }

   // Extra bits that follow a length code (0 to 28) and a distance code (0 to 29).
   static int lengthBits(int code) {
      // Code 9 gives 1 extra bit (lengths 13-14), code 27 gives 5, and code 28 (length 258) none.
      return code < 8 || code == 28?0:(code >> 2) - 1;
   }

   static int distanceBits(int code) {
      // Code 4 gives 1 extra bit (distances 5-6), code 29 gives 13.
      return code < 4?0:(code >> 1) - 1;
   }

   // Reads count bits, or returns -1 when the input has run out.
   private int readBits(int count) {
      int bits;
      // Bits are consumed only when all count of them are available.
      if((bits = this.input.peekBits(count)) >= 0) {
         this.input.skipBits(count);
      }

      return bits;
   }

   // Decodes into the window while the longest match still fits; false if nothing came out.
   private boolean decode() {
      InputBuffer in = this.input;
      SlidingWindow w = this.output;
      byte[] window = w.window;
      int start = w.head;
      int bits;

      // Decoding stops while at least 258 bytes are free, so one match, at most 258 bytes, never
      // overwrites output not yet handed out.
      while(w.head - w.tail <= 32768 - 258) {
         if(this.mode == 0) {
            if((bits = this.readBits(3)) < 0) {
               break;
            }

            this.last = (bits & 1) != 0;
            // BTYPE 0 is a stored block: go to a byte boundary, then read LEN and the 16 bits of
            // NLEN that follow.
            if((bits >>= 1) == 0) {
               in.alignToByte();
               if((this.storedLeft = this.readBits(16)) < 0 || this.readBits(16) < 0) {
                  break;
               }

               this.mode = 1;
            } else {
               // BTYPE 1 uses the fixed tables; any other nonzero type reads dynamic ones.
               if(bits == 1) {
                  this.literals = HuffmanTable.FIXED_LITERAL;
                  this.distances = HuffmanTable.FIXED_DISTANCE;
               } else if(!this.readTables()) {
                  break;
               }

               this.mode = 2;
            }
         } else if(this.mode == 1) {
            if(this.storedLeft == 0) {
               // At the end of a stored block, including an empty one, the next step is another
               // header or, after the final block, mode 3.
               this.mode = this.last?3:0;
            } else {
               int at = w.head & 32767;
               int copied;
               // Copies no more than the block's remainder, the free window space and the bytes up
               // to the wrap point; a result of 0 is taken as input used up.
               if((copied = in.copyBytes(window, at, Math.min(this.storedLeft, Math.min(32768 - (w.head - w.tail), 32768 - at)))) == 0) {
                  break;
               }

               w.head += copied;
               this.storedLeft -= copied;
            }
         } else if(this.mode == 2) {
            int symbol;
            if((symbol = this.literals.decodeSymbol(in)) < 256) {
               if(symbol < 0) {
                  break;
               }

               window[w.head++ & 32767] = (byte)symbol;
            } else if(symbol == 256) {
               this.mode = this.last?3:0;
            } else {
               symbol -= 257;
               int distance;
               // symbol is now a length code, 0 to 28; its extra bits come before the distance
               // code.
               if((bits = this.readBits(lengthBits(symbol))) < 0 || (distance = this.distances.decodeSymbol(in)) < 0) {
                  break;
               }

               int length = LENGTH_BASE[symbol] + bits;
               if((bits = this.readBits(distanceBits(distance))) < 0) {
                  break;
               }

               distance = DISTANCE_BASE[distance] + bits;
               // Copies one byte at a time, so a distance shorter than the length repeats recent
               // output: distance 1 and length 5 write the last byte five more times.
               while(length-- > 0) {
                  window[w.head & 32767] = window[w.head - distance & 32767];
                  ++w.head;
               }
            }
         } else {
            break;
         }
      }

      return w.head != start;
   }

   // Reads the code lengths at the start of a dynamic block and builds its two tables.
   private boolean readTables() {
      int header;
      int bits;
      if((header = this.readBits(14)) < 0) {
         return false;
      }

      // The 14 bits hold HLIT, HDIST and HCLEN, 5, 5 and 4 bits wide: HLIT 29, HDIST 29 and HCLEN
      // 15 give 286 literal lengths, 316 in all and 19 code-length codes.
      int literalCount = (header & 31) + 257;
      int total = literalCount + (header >> 5 & 31) + 1;
      byte[] lengths = new byte[19];

      // Code-length symbols not listed keep length 0.
      for(int i = 0; i < (header >> 10) + 4; ++i) {
         if((bits = this.readBits(3)) < 0) {
            return false;
         }

         lengths[CODE_ORDER[i]] = (byte)bits;
      }

      HuffmanTable codes = new HuffmanTable(lengths, 19);
      lengths = new byte[total];
      int i = 0;

      while(i < total) {
         int symbol;
         if((symbol = codes.decodeSymbol(this.input)) < 16) {
            if(symbol < 0) {
               return false;
            }

            // Symbols 0 to 15 are lengths themselves.
            lengths[i++] = (byte)symbol;
         } else {
            // 16 repeats the previous length 3 to 6 times (2 extra bits), 17 writes 3 to 10 zeros
            // (3 bits) and 18 writes 11 to 138 zeros (7 bits).
            if((bits = this.readBits(symbol == 16?2:(symbol == 17?3:7))) < 0) {
               return false;
            }

            byte value = symbol == 16?lengths[i - 1]:0;
            for(bits += symbol == 18?11:3; bits > 0; --bits) {
               lengths[i++] = value;
            }
         }
      }

      // Literal and distance lengths are read as one run, so a repeat may cross from one set into
      // the other; they are only split here.
      this.literals = new HuffmanTable(lengths, literalCount);
      byte[] distanceLengths = new byte[total - literalCount];
      System.arraycopy(lengths, literalCount, distanceLengths, 0, total - literalCount);
      this.distances = new HuffmanTable(distanceLengths, total - literalCount);
      return true;
   }
}
