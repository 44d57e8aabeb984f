package app.zip;

import java.io.IOException;

// Deflates written data into a buffered file; subclasses frame the deflate streams.
public abstract class DeflaterOutput {
   protected ZipDeflater deflater;
   protected BufferedFileOutput output;

   protected DeflaterOutput(String path, ZipDeflater deflater) {
      this.deflater = deflater;
      this.output = new BufferedFileOutput(path);
   }

   public void setBufferSize(int bufferSize) {
      this.output.setBufferSize(bufferSize);
   }

   public void write(byte[] buffer, int offset, int length) throws IOException {
      this.deflater.deflate(buffer, offset, length, this.output);
   }

   // Ends the current deflate stream; deflater.totalOut then holds its compressed size.
   public void finish() throws IOException {
      this.deflater.finish(this.output);
   }

   public final void close() throws IOException {
      this.finish();
      this.output.close();
   }
}
