/*
 * Holds a 32 KiB byte window with head and tail positions.
 */
package app.zip;

final class SlidingWindow {
   byte[] window = new byte[32768];
   int head = 0;
   int tail = 0;
}
