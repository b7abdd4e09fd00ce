/*
 * Decodes a byte stream as 7-bit ASCII into a char array, refilling through readBytes when the
 * buffered bytes run out. A byte above 0x7f aborts with a CharConversionException. 0x7f itself is
 * reported through reportInvalidChar only when setFeature has turned on checkAscii. baseOffset
 * counts the bytes of earlier buffers, so error positions refer to the whole stream.
 */
package app.parser.input;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.InputStream;

import app.config.ParserConfig;

public final class AsciiInputReader extends ByteSourceReader {
   boolean checkAscii = false;
   int baseOffset = 0;

   public AsciiInputReader(ParserConfig config, InputStream in, byte[] buffer, int start, int length, boolean recycleBuffer) {
      super(config, in, buffer, start, length, recycleBuffer);
   }

   @Override
   public int read(char[] dest, int offset, int length) throws IOException {
      if (offset < 0 || offset + length > dest.length) {
         this.reportBounds(dest, offset, length);
      }

      if (this.inputBuffer == null) {
         return -1;
      } else if (length < 1) {
         return 0;
      } else {
         int end = this.inputEnd;
         int available = end - this.inputPtr;
         if (available <= 0) {
            // The end of the used buffer is added before refilling. For example, after one full
            // 4000-byte buffer, a bad byte at index 10 reports pos 4010.
            this.baseOffset = this.baseOffset + end;
            available = this.readBytes();
            if (available <= 0) {
               // A zero-byte read is reported separately from end of stream. Both cases free the
               // buffers and return -1.
               if (available == 0) {
                  this.reportZeroRead();
               }

               this.freeBuffers();
               return -1;
            }
         }

         // Copies at most the bytes already buffered, so the returned count can be smaller than
         // length.
         if (length > available) {
            length = available;
         }

         int ptr = this.inputPtr;
         int last = ptr + length;

         while (ptr < last) {
            char c = (char) this.inputBuffer[ptr++];
            // 负字节转为 char 后大于 0x7f，0x7f 本身只在开启检查时报告
            if (c >= '\u007f') {
               // inputPtr is moved to the offending byte before reporting, so the position in the
               // message points at it.
               this.inputPtr = ptr - 1;
               if (c > '\u007f') {
                  this.throwInvalidAscii(c);
               } else if (this.checkAscii) {
                  int pos = this.baseOffset + this.inputPtr;
                  this.reportInvalidChar(c, pos, pos);
               }
            }

            dest[offset++] = c;
         }

         this.inputPtr = last;
         return length;
      }
   }

   private void throwInvalidAscii(char c) throws CharConversionException {
      throw new CharConversionException("Invalid ascii byte; value above 7-bit ascii range (" + (int) c + "; at pos #" + (this.baseOffset + this.inputPtr) + ")");
   }

   @Override
   public void setFeature(int type) {
      // Only feature code 272 turns the 0x7f check on; any other code turns it off.
      this.checkAscii = type == 272;
   }
}
