/*
 * Reads a zip archive entry by entry from its local headers. getNextEntry parses each header from
 * a byte buffer that grows as needed and loads the entry's whole compressed data into entryData;
 * for deflated entries it also hands that data to the inflater. read then serves stored bytes or
 * inflated output, keeping a CRC and checking sizes and CRC when the entry ends. Reaching the
 * central directory closes the stream and ends iteration.
 */
package app.zip;

import java.io.IOException;
import java.io.InputStream;

public final class ZipInputStream extends BaseZipInputStream {
   private CrcChecksum crc = new CrcChecksum();
   private ZipEntry entry = null;
   private int size;
   private int compressedSize;
   private int method;
   private int flags;
   private byte[] entryData = null;
   private int bufferSize = 10240;
   /**
    * Count of unread bytes at the end of buf; the next byte to read sits at buf.length -
    * available.
    */
   private int available = this.bufferSize;
   private byte[] buf = null;
   /**
    * Read offset into entryData for stored entries.
    */
   private int position;

   public ZipInputStream(String path) {
      super(path, new ZipInflater());
   }

   public ZipInputStream(InputStream stream) {
      super(stream, new ZipInflater());
   }

   /**
    * Only buffers allocated or grown after this call use the larger size.
    */
   public final void useLargeBuffer() {
      this.bufferSize = 40960;
   }

   private int readInt() throws IOException {
      byte[] bytes;
      // Little-endian; the top byte needs no mask because shifting it by 24 drops its
      // sign-extension bits.
      return ((bytes = this.readBytes(4))[0] & 255) + ((bytes[1] & 255) << 8) + ((bytes[2] & 255) << 16) + (bytes[3] << 24);
   }

   private int readShort() throws IOException {
      byte[] bytes;
      return ((bytes = this.readBytes(2))[0] & 255) + ((bytes[1] & 255) << 8);
   }

   /**
    * Returns a new copy of the next count bytes. When fewer are buffered, the leftover bytes move
    * to the front of a new array with bufferSize more, and the call repeats. With 3 left, count 10
    * and bufferSize 10240, the new array holds 10243 bytes and the 10 come from its start. A
    * negative count, as from a size field of 2^31 or more, throws.
    */
   private byte[] readBytes(int count) throws IOException {
      if(count < 0) {
         throw new IOException("Invalid entry size: " + count);
      }

      if(this.buf == null) {
         this.buf = new byte[this.bufferSize];
         this.fillBuffer(this.buf, 0);
         this.available = this.bufferSize;
      }

      int start = this.buf.length - this.available;
      byte[] result;
      if(this.available >= count) {
         result = new byte[count];
         System.arraycopy(this.buf, start, result, 0, count);
         this.available -= count;
      } else {
         byte[] grown;
         System.arraycopy(this.buf, start, grown = new byte[this.bufferSize + this.available], 0, this.available);
         if(this.fillBuffer(grown, this.available) < 0) {
            throw new IOException("Unexpected end of zip data");
         }
         this.buf = grown;
         this.available = this.buf.length;
         result = this.readBytes(count);
      }

      return result;
   }

   /**
    * Requires bufferSize free bytes after offset; returns the count read, or -1 when none came.
    */
   private int fillBuffer(byte[] target, int offset) throws IOException {
      if(target.length < offset + this.bufferSize) {
         throw new IOException("Algorithm Loopholes");
      } else {
         // A stream may hand out fewer bytes than asked, so reading goes on until the buffer
         // is full or the stream ends.
         int total = 0;
         int count;
         while(total < this.bufferSize && (count = this.in.read(target, offset + total, this.bufferSize - total)) > 0) {
            total += count;
         }

         return total == 0 ? -1 : total;
      }
   }

   /**
    * Dropping the previous entry needs no skipping, since its data was already read whole into
    * entryData; only the size, the CRC and the inflater state are reset.
    */
   public final ZipEntry getNextEntry() throws IOException {
      if(this.entry != null) {
         if(this.crc == null) {
            throw new IOException("Input stream closed");
         }

         if(this.entry != null) {
            this.size = 0;
            this.crc.value = 0;
            if(this.method == 8) {
               this.inflater.reset();
            }

            this.entry = null;
         }
      }

      int signature;
      // The central directory signature means no local entries remain.
      if((signature = this.readInt()) == 33639248) {
         this.close();
         return null;
      } else if(signature != 67324752) {
         throw new IOException("Wrong header: \n" + Integer.toHexString(signature));
      } else {
         this.readShort();
         this.flags = this.readShort();
         this.method = this.readShort();
         int dosTime = this.readInt();
         int crc = this.readInt();
         this.compressedSize = this.readInt();
         this.size = this.readInt();
         int nameLength = this.readShort();
         int extraLength = this.readShort();
         byte[] nameBytes = this.readBytes(nameLength);
         this.entry = new ZipEntry(null);
         this.position = 0;
         String name = new String(nameBytes);
         this.entry.name = name;
         this.entry.method = (short)this.method;
         this.entry.flags = this.flags;
         // With flag bit 3 set, the header's CRC and sizes are not used; they come from the data
         // descriptor below.
         if((this.flags & 8) == 0) {
            this.entry.crc = crc;
            this.entry.compressedSize = this.compressedSize;
            this.entry.size = this.size;
         }

         this.entry.dosTime = dosTime;
         if(extraLength > 0) {
            byte[] extra = this.readBytes(extraLength);
            if(extra == null) {
               this.entry.extra = null;
               this.entry.extraLength = 0;
            } else {
               this.entry.extra = extra;
               this.entry.extraLength = extra.length;
            }
         }

         // Sizes and CRC follow the data: search for the next header to locate the data descriptor.
         if((this.flags & 8) != 0) {
            System.out.println("0x08 Flag");
            byte[] localHeader = new byte[]{80, 75, 3, 4};
            byte[] centralHeader = new byte[]{80, 75, 1, 2};
            // Entry data starts at the first unread byte. The buffer grows by bufferSize until the
            // next local header signature turns up or the stream ends, and savedAvailable grows
            // with it so it still points at that start.
            int searchStart = this.buf.length - this.available;
            int savedAvailable = this.available;
            int readCount = 0;
            int found;

            byte[] grown;
            while((found = indexOf(this.buf, searchStart, localHeader)) == -1) {
               int oldLength = this.buf.length;
               System.arraycopy(this.buf, 0, grown = new byte[oldLength + this.bufferSize], 0, oldLength);
               readCount = this.fillBuffer(grown, oldLength);
               this.buf = grown;
               savedAvailable += this.bufferSize;
               if(readCount == -1) {
                  System.out.println("in");
                  break;
               }
            }

            // After the last entry the next signature is the central directory's, so that one is
            // tried once the stream is exhausted.
            if(readCount == -1 && (found = indexOf(this.buf, searchStart, centralHeader)) == -1) {
               throw new IOException("Incomprehensif zip structure" + found);
            }

            if(found == -1) {
               throw new IOException("Incomprehensif zip structure" + found);
            }

            // Places the read position 12 bytes before the found signature, where the descriptor's
            // CRC, compressed size and size sit.
            this.available = this.buf.length - found + 12;
            this.entry.crc = this.readInt();
            this.entry.compressedSize = this.compressedSize = this.readInt();
            this.entry.size = this.size = this.readInt();
            this.available = savedAvailable;
            this.entryData = this.readBytes(this.compressedSize);
            System.out.println(this.size);
            // The descriptor may open with its own signature. If the 4 bytes read after the data
            // are that signature, 12 more are skipped (16 in all); otherwise they were the CRC and
            // 8 more are skipped (12 in all).
            if(this.readInt() == 134695760) {
               this.available -= 12;
            } else {
               this.available -= 8;
            }

            // Keeps only the unread bytes, so buf starts at the next header and earlier entries'
            // bytes are dropped.
            System.arraycopy(this.buf, this.buf.length - this.available, grown = new byte[this.available], 0, this.available);
            this.buf = grown;
            this.available = this.buf.length;
         } else {
            this.entryData = this.readBytes(this.compressedSize);
         }

         // Deflated data is handed over whole; stored data is served from entryData by read.
         if(this.method == 8) {
            this.inflater.setInput(this.entryData, this.compressedSize);
         }

         return this.entry;
      }
   }

   public final byte[] getEntryData() {
      return this.entryData;
   }

   /**
    * Stored entries return entryData itself. Deflated entries of 1 to 524288 bytes are inflated
    * whole, and a zero or larger size gives an empty array.
    */
   public final byte[] readEntryBytes() throws IOException {
      if(this.method == 0) {
         return this.entryData;
      } else {
         int entrySize;
         if((entrySize = this.entry.size) <= 524288 && entrySize >= 1) {
            byte[] result = new byte[entrySize];

            // The second read meets the end of the entry, where the sizes and the CRC are checked.
            if(this.read(result, 0, entrySize) < entrySize || this.read(result, 0, 1) != -1) {
               throw new IOException("Byte do not match");
            }

            return result;
         } else {
            return new byte[0];
         }
      }
   }

   /**
    * Scans forward from start and returns the first index where pattern matches, or -1.
    */
   private static int indexOf(byte[] data, int start, byte[] pattern) {
      int result = -1;
      int patternLength = pattern.length;
      int dataLength = data.length;
      if(dataLength - start >= patternLength) {
         while(start < dataLength - patternLength) {
            for(int i = 0; i < patternLength; ++i) {
               if(data[start + i] != pattern[i]) {
                  ++start;
                  break;
               }

               if(i == patternLength - 1) {
                  result = start;
                  break;
               }
            }

            if(result != -1) {
               break;
            }
         }
      }

      return result;
   }

   public final int read(byte[] buffer, int offset, int length) throws IOException {
      if(length == 0) {
         return 0;
      } else if(this.crc == null) {
         throw new IOException("Input stream closed");
      } else if(this.entry == null) {
         return -1;
      } else {
         int checksum = 0;
         boolean entryDone = false;
         switch(this.method) {
         case 0:
            // Stored data is copied from entryData; once it is all read, the entry ends.
            if((length = Math.min(length, this.entryData.length - this.position)) == 0) {
               length = -1;
               entryDone = true;
            } else {
               System.arraycopy(this.entryData, this.position, buffer, offset, length);
               this.position += length;
            }
            break;
         case 8:
            // A negative count means the inflater has stopped. It must have finished, and its
            // input and output totals must equal the sizes from the header or descriptor.
            if((length = super.read(buffer, offset, length)) < 0) {
               if(!super.inflater.finished()) {
                  throw new IOException("Document damage");
               }

               if(super.inflater.getTotalIn() == this.compressedSize && super.inflater.getTotalOut() == this.size) {
                  entryDone = true;
                  super.inflater.reset();
               } else {
                  throw new IOException("Byte do not match");
               }
            }
         }

         if(length > 0) {
            this.crc.update(buffer, offset, length);
         }

         // The CRC is compared only at the end of the entry; clearing entry then makes further
         // reads return -1 until getNextEntry.
         if(entryDone) {
            checksum = (int)this.crc.getValue();
            if(checksum != this.entry.crc) {
               throw new IOException("CRC不符合");
            }

            this.crc.value = 0;
            this.entry = null;
         }

         return length;
      }
   }

   /**
    * A null crc marks the stream closed; read and getNextEntry test it.
    */
   public final void close() throws IOException {
      super.close();
      this.crc = null;
      this.entry = null;
   }
}
