/*
 * Writes a zip archive. putNextEntry writes a local header with flag bit 3 and zero CRC and sizes.
 * write sends bytes out raw or through the deflater while keeping the CRC and size. closeEntry
 * either patches the header in place or appends a data descriptor. finish writes a central
 * directory record for each entry in the entries list, then the end record. Entries are stored
 * until setDeflated selects method 8.
 */
package app.zip;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public final class ZipOutputStream extends DeflaterOutput {
   private Vector entries;
   private CrcChecksum crc;
   private ZipEntry currentEntry;
   /**
    * Compression method for entries begun after it is set: 0 stores, 8 deflates.
    */
   private int method;
   private int size;

   public ZipOutputStream(String path) {
      super(path, new ZipDeflater());
      this.entries = new Vector();
      this.currentEntry = null;
      super.setBufferSize(10240);
      this.crc = new CrcChecksum();
   }

   public final void setBufferSize(int bufferSize) {
      super.setBufferSize(bufferSize);
   }

   public final void setDeflated() {
      this.method = 8;
   }

   public final void setBestLevel() {
      super.deflater.setLevel(9);
   }

   public final void putNextEntry(String name) throws IOException {
      ZipEntry entry;
      (entry = new ZipEntry(name)).flags = 8;
      entry.method = (short)this.method;
      long now = System.currentTimeMillis();
      Calendar calendar = Calendar.getInstance();
      if(now > 0L) {
         calendar.setTime(new Date(now));
      }

      // MS-DOS date/time encoding
      entry.dosTime = calendar.get(Calendar.YEAR) - 1980 << 25 | calendar.get(Calendar.MONTH) + 1 << 21 | calendar.get(Calendar.DATE) << 16 | calendar.get(Calendar.HOUR_OF_DAY) << 11 | calendar.get(Calendar.MINUTE) << 5 | calendar.get(Calendar.SECOND) >> 1;
      this.startEntry(entry);
   }

   private void startEntry(ZipEntry entry) throws IOException {
      if(this.currentEntry != null) {
         this.closeEntry();
      }

      this.currentEntry = entry;
      this.entries.addElement(entry);
      // offset records where the local header starts, for patching and for the central directory.
      entry.offset = this.output.offset;
      this.output.writeIntLE(67324752);
      // Version needed: 10 for stored entries, 20 for deflated ones.
      this.output.writeShortLE(entry.method == 0?10:20);
      byte[] nameBytes = entry.name.getBytes();
      if(nameBytes != null) {
         entry.nameBytes = nameBytes;
         entry.nameLength = nameBytes.length;

         try {
            entry.name = new String(nameBytes);
         } catch (Exception e) {
            ;
         }
      }

      this.writeEntryHeader(entry);
      this.output.write(entry.nameBytes);
      if(entry.extraLength > 0) {
         this.output.write(entry.extra);
      }

      // Each entry starts with a fresh CRC, a reset deflater and a zero uncompressed count.
      this.crc.value = 0;
      super.deflater.reset();
      this.size = 0;
   }

   /**
    * Copies an entry's compressed bytes unchanged. Clearing flag bit 3 makes the header carry the
    * CRC and sizes already in entry. Clearing currentEntry keeps closeEntry from patching the
    * header or adding a descriptor.
    */
   public final void copyRawEntry(ZipEntry entry, ZipInputStream source) throws IOException {
      entry.flags &= ~8;
      this.startEntry(entry);
      byte[] data = source.getEntryData();
      this.output.write(data, 0, data.length);
      this.output.flush();
      this.currentEntry = null;
   }

   public final void write(byte[] buffer) throws IOException {
      this.write(buffer, 0, buffer.length);
   }

   public final void write(int value) throws IOException {
      this.write(new byte[]{(byte)value});
   }

   public final void closeEntry() throws IOException {
      if(this.currentEntry != null) {
         if(this.method == 8) {
            super.finish();
         }

         ZipEntry entry = this.currentEntry;
         entry.size = this.size;
         entry.compressedSize = this.method == 8?super.deflater.totalOut:this.size;
         entry.crc = (int)this.crc.getValue();
         int endOffset = this.output.offset;
         // The patch starts 6 bytes in, past the signature and version, at the flags field.
         int headerOffset = entry.offset + 6;
         int distance;
         boolean rewound;
         // If the local header is still buffered, rewind and patch it; otherwise append a data descriptor.
         if((distance = this.output.offset - headerOffset) <= this.output.count) {
            this.output.count -= distance;
            this.output.offset = headerOffset;
            rewound = true;
         } else {
            rewound = false;
         }

         if(!rewound) {
            this.output.writeIntLE(134695760);
            this.output.writeIntLE(entry.crc);
            this.output.writeIntLE(entry.compressedSize);
            this.output.writeIntLE(entry.size);
         } else {
            // Flags drop to 0 because no descriptor follows; offset and count then move forward
            // again to the end of the data.
            entry.flags = 0;
            this.writeEntryHeader(entry);
            this.output.count += endOffset - this.output.offset;
            this.output.offset = endOffset;
         }

         this.output.flush();
         this.currentEntry = null;
      }
   }

   public final void write(byte[] buffer, int offset, int length) throws IOException {
      if(this.method == 0) {
         this.output.write(buffer, offset, length);
      } else {
         super.write(buffer, offset, length);
      }

      // The CRC and size always count uncompressed bytes.
      this.crc.update(buffer, offset, length);
      this.size += length;
   }

   /**
    * Field run shared by the local header and the central directory record, from flags to extra
    * length.
    */
   private void writeEntryHeader(ZipEntry entry) throws IOException {
      this.output.writeShortLE(entry.flags);
      this.output.writeShortLE(entry.method);
      this.output.writeIntLE(entry.dosTime);
      this.output.writeIntLE(entry.crc);
      this.output.writeIntLE(entry.compressedSize);
      this.output.writeIntLE(entry.size);
      this.output.writeShortLE(entry.nameLength);
      this.output.writeShortLE(entry.extraLength);
   }

   public final void finish() throws IOException {
      if(this.entries != null) {
         if(this.currentEntry != null) {
            this.closeEntry();
         }

         // Each central directory record takes 46 fixed bytes plus name and extra: a 4-byte
         // signature, two 2-byte version fields, 24 bytes from writeEntryHeader, a 2-byte comment
         // length, two 4-byte zero fields and a 4-byte offset.
         int directoryOffset = this.output.offset;
         int directorySize = 0;
         int entryCount = 0;
         Enumeration elements = this.entries.elements();

         while(elements.hasMoreElements()) {
            ZipEntry entry;
            short entryMethod = (entry = (ZipEntry)elements.nextElement()).method;
            this.output.writeIntLE(33639248);
            this.output.writeShortLE(entryMethod == 0?10:20);
            this.output.writeShortLE(0);
            this.writeEntryHeader(entry);
            this.output.writeShortLE(0);
            this.output.writeIntLE(0);
            this.output.writeIntLE(0);
            this.output.writeIntLE(entry.offset);
            this.output.write(entry.nameBytes);
            if(entry.extraLength > 0) {
               this.output.write(entry.extra);
            }

            ++entryCount;
            directorySize += 46 + entry.nameLength + entry.extraLength;
         }

         // End record: signature, zeroed disk numbers, the entry count for this disk and in total,
         // directory size and offset, and an empty comment. Clearing entries makes later finish
         // calls do nothing.
         this.output.writeIntLE(101010256);
         this.output.writeIntLE(0);
         this.output.writeShortLE(entryCount);
         this.output.writeShortLE(entryCount);
         this.output.writeIntLE(directorySize);
         this.output.writeIntLE(directoryOffset);
         this.output.writeShortLE(0);
         this.output.flush();
         this.entries = null;
      }
   }
}
