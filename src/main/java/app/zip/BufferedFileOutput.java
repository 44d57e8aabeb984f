package app.zip;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

// Buffered file writer: bytes leave the buffer only on flush() or when a write would not fit,
// so ZipOutputStream can rewind offset and count to patch a header that is still buffered.
final class BufferedFileOutput {
   int offset;
   int count;
   private byte[] buf = new byte[0];
   private String path;
   private FileConnection connection;
   private OutputStream out;

   BufferedFileOutput(String path) {
      this.path = path;
   }

   final void setBufferSize(int size) {
      byte[] grown = new byte[Math.max(size, this.count)];
      System.arraycopy(this.buf, 0, grown, 0, this.count);
      this.buf = grown;
   }

   final void write(byte[] data) throws IOException {
      this.write(data, 0, data.length);
   }

   final void write(byte[] data, int off, int len) throws IOException {
      if(this.count + len > this.buf.length) {
         this.flush();
      }

      if(len > this.buf.length) {
         this.out.write(data, off, len);
      } else {
         System.arraycopy(data, off, this.buf, this.count, len);
         this.count += len;
      }

      this.offset += len;
   }

   final void writeIntLE(int value) throws IOException {
      this.writeShortLE(value);
      this.writeShortLE(value >> 16);
   }

   final void writeShortLE(int value) throws IOException {
      this.write(new byte[]{(byte)value, (byte)(value >> 8)}, 0, 2);
   }

   // The file is opened on the first flush, so open errors surface as IOException from a write.
   final void flush() throws IOException {
      if(this.out == null) {
         this.connection = (FileConnection)Connector.open(this.path);
         if(!this.connection.exists()) {
            this.connection.create();
         }

         this.out = this.connection.openOutputStream();
      }

      this.out.write(this.buf, 0, this.count);
      this.out.flush();
      this.count = 0;
   }

   final void close() throws IOException {
      if(this.out != null) {
         this.flush();
         this.out.close();
         this.connection.close();
         this.out = null;
      }
   }
}
