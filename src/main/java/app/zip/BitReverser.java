package app.zip;

final class BitReverser {
   // Reverses the order of the low 16 bits.
   static int reverse(int value) {
      value = (value & 0x5555) << 1 | value >> 1 & 0x5555;
      value = (value & 0x3333) << 2 | value >> 2 & 0x3333;
      value = (value & 0x0F0F) << 4 | value >> 4 & 0x0F0F;
      return (value & 0x00FF) << 8 | value >> 8 & 0x00FF;
   }
}
