/*
 * Reads characters through the base reader source and can also copy a span of them into a
 * SegmentedCharBuffer. startText begins copying at a buffer index. readInto and readMore copy the
 * span read so far before calling the base class, then restart it at index 0. finishText copies up
 * to a given end and stops copying. With collecting on, line breaks become \n. A \r at the end of
 * a chunk is kept in pendingCr so that a \n starting the next chunk is dropped.
 */
package app.parser.input;

import java.io.IOException;
import java.io.Reader;

import app.config.ParserConfig;
import app.text.SegmentedCharBuffer;

public final class ReaderInputSource extends ReaderInputBase {
    SegmentedCharBuffer textBuffer = null;
    int segmentStart = 0;
    boolean collecting = false;
    boolean pendingCr = false;

    public ReaderInputSource(ParserConfig config, String name, SourceRef sourceRef, Reader reader, boolean recycleBuffer) {
        super(config, null, null, name, sourceRef, reader, recycleBuffer);
    }

    private void appendToText(int pos, int end) {
        if (this.collecting) {
            // 将 \r\n 和单独的 \r 统一为 \n
            char[] input = this.buffer;
            char[] output = this.textBuffer.getCurrentSegment();
            int outPtr = this.textBuffer.getCurrentSegmentSize();
            int ptr = pos;
            // A \r that ended the previous chunk was already written as \n. If this chunk starts
            // with \n, that \n is skipped so the pair yields one \n. For example, chunks "a\r" and
            // "\nb" are copied as "a\n" and "b".
            if (this.pendingCr) {
                this.pendingCr = false;
                if (input[pos] == '\n') {
                    ptr = pos + 1;
                } else {
                    ptr = pos;
                }
            }

            while(ptr < end) {
                pos = ptr + 1;
                char c = input[ptr];
                // Both \r\n and a lone \r become one \n. For example, "x\r\ny\rz" is copied as
                // "x\ny\nz".
                if (c == '\r') {
                    if (pos < end) {
                        ptr = pos;
                        if (input[pos] == '\n') {
                            ptr = pos + 1;
                        }
                    } else {
                        this.pendingCr = true;
                        ptr = pos;
                    }

                    c = '\n';
                } else {
                    ptr = pos;
                }

                pos = outPtr + 1;
                output[outPtr] = c;
                // When the segment fills, finishCurrentSegment supplies a new one and writing
                // continues at index 0.
                if (pos >= output.length) {
                    output = this.textBuffer.finishCurrentSegment();
                    outPtr = 0;
                } else {
                    outPtr = pos;
                }
            }

            this.textBuffer.setCurrentLength(outPtr);
        } else {
            // Without collecting, characters are appended exactly as read, line breaks included.
            this.textBuffer.append(this.buffer, pos, end - pos);
        }
    }

    @Override
    public int readInto(InputData data) throws IOException {
        if (this.textBuffer != null) {
            int end = this.bufferEnd;
            int start = this.segmentStart;
            if (end > start) {
                this.appendToText(start, end);
            }

            // The pending span is copied before super.readInto runs, and the next span is taken
            // from index 0.
            this.segmentStart = 0;
        }

        return super.readInto(data);
    }

    @Override
    public boolean readMore(InputData data, int minAmount) throws IOException {
        // Copies only up to data.inputPtr, the part the caller has already consumed, before the
        // base class reads more.
        if (this.textBuffer != null && this.bufferEnd - data.inputPtr > 0) {
            int ptr = data.inputPtr;
            int start = this.segmentStart;
            if (ptr > start) {
                this.appendToText(start, ptr);
            }

            this.segmentStart = 0;
        }

        return super.readMore(data, minAmount);
    }

    public void finishText(int end) {
        if (this.textBuffer != null) {
            int start = this.segmentStart;
            if (end > start) {
                this.appendToText(start, end);
            }

            // Clearing textBuffer stops any further copying in readInto and readMore until
            // startText is called again.
            this.textBuffer = null;
        }

    }

    public void startText(SegmentedCharBuffer buffer, int start, boolean collect) {
        this.textBuffer = buffer;
        this.segmentStart = start;
        this.collecting = collect;
        this.pendingCr = false;
    }
}
