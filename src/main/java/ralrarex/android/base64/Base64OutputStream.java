/*
 * Streams bytes through a Base64 encoder or decoder on their way to a wrapped output stream. Each
 * write collects input into a block of three raw bytes when encoding, or four Base64 characters
 * when decoding. When the block fills, Base64Codec converts it and the result goes to the wrapped
 * stream. close flushes a final partial block when encoding, then closes the wrapped stream and
 * drops the buffer and stream references, so writes after close fail.
 */
package ralrarex.android.base64;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class Base64OutputStream extends FilterOutputStream {
   private boolean breakLines;
   private byte[] buffer;
   private int bufferLength;
   private boolean encode;
   private int lineLength;
   private int options;
   private byte[] decodabet;
   private int blockSize;
   private boolean passThrough;
   private byte[] outBuffer;

   public Base64OutputStream(OutputStream out, int options) {
      super(out);
      // option bit 8 breaks the output into lines, bit 1 selects encoding instead of decoding
      this.breakLines = (options & 8) != 0;
      this.encode = (options & 1) != 0;
      // Three input bytes become four characters when encoding, and four characters become up to
      // three bytes when decoding.
      this.blockSize = this.encode ? 3 : 4;
      this.buffer = new byte[this.blockSize];
      this.bufferLength = 0;
      this.lineLength = 0;
      this.passThrough = false;
      // Four bytes is enough for either direction: one encoded group, or one decoded block.
      this.outBuffer = new byte[4];
      this.options = options;
      this.decodabet = Base64Codec.getDecodabet(options);
   }

   @Override
   public final void close() throws IOException {
      if(this.bufferLength > 0) {
         if(this.encode) {
            this.out.write(Base64Codec.encode3to4(this.outBuffer, this.buffer, this.bufferLength, this.options));
            this.bufferLength = 0;
         } else {
            throw new IOException("Base64 input not properly padded.");
         }
      }

      super.close();
      this.buffer = null;
      this.out = null;
   }

   @Override
   public final void write(int theByte) throws IOException {
      if(this.passThrough) {
         this.out.write(theByte);
      } else {
         int decoded;
         if(this.encode) {
            this.buffer[this.bufferLength++] = (byte)theByte;
            if(this.bufferLength >= this.blockSize) {
               this.out.write(Base64Codec.encode3to4(this.outBuffer, this.buffer, this.blockSize, this.options));
               this.lineLength += 4;
               // 76 characters is 19 groups of four, and a newline (byte 10) follows each full
               // line.
               if(this.breakLines && this.lineLength >= 76) {
                  this.out.write(10);
                  this.lineLength = 0;
               }

               this.bufferLength = 0;
            }
         } else if(this.decodabet[theByte & 127] > -5) {
            this.buffer[this.bufferLength++] = (byte)theByte;
            if(this.bufferLength >= this.blockSize) {
               decoded = Base64Codec.decode4to3(this.buffer, 0, this.outBuffer, 0, this.options);
               // Only the count returned by decode4to3 is written from outBuffer, not all three
               // bytes.
               this.out.write(this.outBuffer, 0, decoded);
               this.bufferLength = 0;
            }
         } else if(this.decodabet[theByte & 127] != -5) {
            throw new IOException("Invalid character in Base64 data.");
         }
      }

   }

   @Override
   public final void write(byte[] theBytes, int off, int len) throws IOException {
      if(this.passThrough) {
         this.out.write(theBytes, off, len);
      } else {
         for(int i = 0; i < len; ++i) {
            // Each byte goes through the single-byte path, so buffering, line breaks and character
            // checks stay in one place.
            this.write(theBytes[off + i]);
         }
      }

   }
}
