/*
 * Serves a char array already in memory as a single parser input chunk. readInto hands the whole
 * remaining range to the InputData in one call and marks it consumed, so any later call returns
 * -1. initInputLocation seeds offset, line and column from the given SourceLocation, so positions
 * match where the text came from.
 */
package app.parser.input;

import app.location.SourceLocation;

public final class CharArrayInputSource extends AbstractParserInput {
   final SourceLocation locator;
   int bufferStart;

   protected CharArrayInputSource(ParserInputSource parent, String name, char[] chars, int start, int length, SourceLocation locator, SourceRef sourceRef) {
      super(parent, name, locator.getSystemId(), sourceRef);
      this.buffer = chars;
      this.bufferStart = start;
      this.bufferEnd = start + length;
      this.locator = locator;
   }

   @Override
   public void close() {
      this.buffer = null;
   }

   @Override
   public void closeFully() {
      this.close();
   }

   @Override
   protected void initInputLocation(InputData data) {
      data.bufferOffset = this.locator.getCharOffset();
      data.row = this.locator.getLineNumber();
      // Stored negated and shifted by one: locator column 5 gives rowStart -4, so columns counted
      // from rowStart are offset by the locator's column.
      data.rowStart = -this.locator.getColumnNumber() + 1;
   }

   @Override
   public boolean isFromInternalSource() {
      return true;
   }

   @Override
   public int readInto(InputData data) {
      char[] chars = this.buffer;
      if (chars == null) {
         return -1;
      } else {
         int count = this.bufferEnd - this.bufferStart;
         if (count < 1) {
            return -1;
         } else {
            data.inputBuffer = chars;
            data.inputPtr = this.bufferStart;
            data.inputEnd = this.bufferEnd;
            this.bufferStart = this.bufferEnd;
            return count;
         }
      }
   }

   @Override
   public boolean readMore(InputData data, int minAmount) {
      // Hands over data only when the caller has used up its buffer and at least minAmount chars
      // remain. After the first readInto nothing remains, so this returns false.
      return data.inputPtr >= data.inputEnd && this.bufferEnd - this.bufferStart >= minAmount ? this.readInto(data) > 0 : false;
   }
}
