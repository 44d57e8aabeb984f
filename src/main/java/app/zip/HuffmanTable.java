/*
 * Builds canonical Huffman decoding tables from per-symbol code lengths and decodes one symbol at
 * a time from an InputBuffer. A non-negative entry packs the symbol above a 4-bit code length. A
 * negative entry in the 512-slot primary table holds the negated start of a sub-table above that
 * sub-table's width. The static tables hold the fixed literal/length and distance codes of the
 * deflate format.
 */
package app.zip;

public final class HuffmanTable {
   private short[] table;
   public static HuffmanTable FIXED_LITERAL;
   public static HuffmanTable FIXED_DISTANCE;

   static {
      byte[] literalLengths = new byte[288];
      int index = 0;

      while(index < 144) {
         literalLengths[index++] = 8;
      }

      while(index < 256) {
         literalLengths[index++] = 9;
      }

      while(index < 280) {
         literalLengths[index++] = 7;
      }

      while(index < 288) {
         literalLengths[index++] = 8;
      }

      FIXED_LITERAL = new HuffmanTable(literalLengths, 288);
      byte[] distanceLengths = new byte[32];
      index = 0;

      while(index < 32) {
         distanceLengths[index++] = 5;
      }

      FIXED_DISTANCE = new HuffmanTable(distanceLengths, 32);
   }

   public HuffmanTable(byte[] codeLengths, int count) {
      this.buildTable(codeLengths, count);
   }

   // Builds a 9-bit primary lookup table; codes longer than 9 bits go to sub-tables after index 512.
   private void buildTable(byte[] codeLengths, int count) {
      int[] blCount = new int[16];
      int[] nextCode = new int[16];

      int term;
      byte length;
      for(int i = 0; i < count; ++i) {
         if((length = codeLengths[i]) > 0) {
            ++blCount[length];
         }
      }

      int code = 0;
      int tableSize = 512;

      // Codes are left-aligned in 16 bits, so a length-b code takes 1 << (16 - b) of 65536 slots.
      // For lengths 10 and up, masking with 130944 clears the low 7 bits, and each 9-bit prefix
      // spanned adds 1 << (bits - 9) sub-table slots.
      for(int bits = 1; bits <= 15; ++bits) {
         nextCode[bits] = code;
         code += blCount[bits] << 16 - bits;
         if(bits >= 10) {
            term = code & 130944;
            int start = nextCode[bits] & 130944;
            tableSize += term - start >> 16 - bits;
         }
      }

      // Only a complete code adds up to exactly 65536; over-full or under-full lengths, including
      // all zeros, throw.
      if(code != 65536) {
         throw new RuntimeException("Code lengths don\'t add up properly.");
      } else {
         this.table = new short[tableSize];
         int subTableStart = 512;

         int rangeCode;
         int bits;
         // Sub-tables are handed out from the longest length down. A prefix shared by two lengths
         // keeps the sub-table sized for the longer one, because the shorter length's loop stops
         // before that prefix.
         for(bits = 15; bits >= 10; --bits) {
            rangeCode = code & 130944;
            code -= blCount[bits] << 16 - bits;

            for(int prefix = code & 130944; prefix < rangeCode; prefix += 128) {
               this.table[BitReverser.reverse(prefix)] = (short)(-subTableStart << 4 | bits);
               subTableStart += 1 << bits - 9;
            }
         }

         for(int symbol = 0; symbol < count; ++symbol) {
            if((bits = codeLengths[symbol]) != 0) {
               rangeCode = nextCode[bits];
               int reversed = BitReverser.reverse(rangeCode);
               short entry;
               // A short code fills every primary slot whose low bits match it: a 7-bit code
               // repeats at steps of 128, giving four slots.
               if(bits <= 9) {
                  do {
                     this.table[reversed] = (short)(symbol << 4 | bits);
                  } while((reversed += 1 << bits) < 512);
               } else {
                  // A long code's sub-table comes from the primary entry at its low 9 bits; its
                  // higher bits select the slot within that sub-table.
                  entry = this.table[reversed & 511];
                  int subTableEnd = 1 << (entry & 15);

                  do {
                     this.table[-(entry >> 4) | reversed >> 9] = (short)(symbol << 4 | bits);
                  } while((reversed += 1 << bits) < subTableEnd);
               }

               term = 1 << 16 - bits;
               nextCode[bits] = rangeCode + term;
            }
         }

      }
   }

   /**
    * Returns the next symbol and consumes its bits, or -1 when the buffered bits can't complete a
    * code. Near the end of input it peeks only the bits left and accepts an entry no longer than
    * they are.
    */
   public final int decodeSymbol(InputBuffer input) {
      short entry;
      int lookup;
      if((lookup = input.peekBits(9)) >= 0) {
         short first;
         if((first = this.table[lookup]) >= 0) {
            input.skipBits(first & 15);
            return first >> 4;
         }

         int subTable = -(first >> 4);
         if((lookup = input.peekBits(first & 15)) >= 0) {
            first = this.table[subTable | lookup >> 9];
            input.skipBits(first & 15);
            return first >> 4;
         }

         int bitsLeft = input.bitCount;
         lookup = input.peekBits(bitsLeft);
         if(((entry = this.table[subTable | lookup >> 9]) & 15) <= bitsLeft) {
            input.skipBits(entry & 15);
            return entry >> 4;
         }
      } else {
         int bitsLeft = input.bitCount;
         lookup = input.peekBits(bitsLeft);
         if((entry = this.table[lookup]) >= 0 && (entry & 15) <= bitsLeft) {
            input.skipBits(entry & 15);
            return entry >> 4;
         }
      }

      return -1;
   }
}
