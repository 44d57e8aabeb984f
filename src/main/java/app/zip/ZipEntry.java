/*
 * Carries one archive entry's header fields, which the zip streams fill. The constructor stores a
 * non-null name with its default-charset bytes and their length; a null name leaves all three
 * unset.
 */
package app.zip;

public final class ZipEntry {
   public String name;
   public int compressedSize;
   public int size;
   public int crc;
   public short method;
   public int dosTime;
   public int nameLength;
   byte[] nameBytes = null;
   public int extraLength;
   byte[] extra = null;
   public int flags;
   public int offset;

   public ZipEntry(String name) {
      if(name != null) {
         try {
            this.name = name;
            this.nameLength = (this.nameBytes = this.name.getBytes()).length;
         } catch (Exception e) {
            System.out.println("no");
         }
      }

   }

   public final String toString() {
      return this.name;
   }
}
