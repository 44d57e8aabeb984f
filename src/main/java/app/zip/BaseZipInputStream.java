/*
 * Supplies the input side of zip reading: it opens a byte source and serves decompressed bytes
 * from a ZipInflater that subclasses feed. A path beginning with "/" is loaded as a classpath
 * resource. Any other path is opened as a FileConnection through Connector, and that handle is
 * kept so close can release it along with the stream.
 */
package app.zip;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class BaseZipInputStream extends InputStream {
   protected ZipInflater inflater;
   protected InputStream in;
   private FileConnection connection;

   protected BaseZipInputStream(String path, ZipInflater inflater) {
      InputStream stream = null;
      if(path.startsWith("/")) {
         stream = "class".getClass().getResourceAsStream(path);
      } else {
         // Any failure to open is swallowed and leaves in null.
         try {
            stream = (this.connection = (FileConnection)Connector.open(path)).openInputStream();
         } catch (Exception e) {
            ;
         }
      }

      this.in = stream;
      this.inflater = inflater;
   }

   protected BaseZipInputStream(InputStream stream, ZipInflater inflater) {
      this.in = stream;
      this.inflater = inflater;
   }

   public synchronized void close() throws IOException {
      if(this.in != null) {
         this.in.close();
         this.in = null;
      }

      if(this.connection != null) {
         this.connection.close();
         this.connection = null;
      }

   }

   /**
    * Returns the first positive count from the inflater, or -1 once the inflater needs more input
    * or has finished; a zero length returns 0 at once.
    */
   public int read(byte[] buffer, int offset, int length) throws IOException {
      if(length == 0) {
         return 0;
      } else {
         int count;
         do {
            if((count = this.inflater.inflate(buffer, offset, length)) > 0) {
               return count;
            }
         } while(!(this.inflater.needsInput() | this.inflater.finished()));

         return -1;
      }
   }

   public int read() {
      return 0;
   }
}
