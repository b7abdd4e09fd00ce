/*
 * Base for parser input sources. It holds a char buffer plus the read position and line
 * bookkeeping, and turns them into InputLocation values. getCurrentLocation derives offset, line
 * and column from that state. createLocation links in the parent source's current location when a
 * parent exists. saveState and restoreState copy these fields to and from an InputData.
 */
package app.parser.input;

import java.net.URL;

/**
 * parser input 实现的基类。
 */
public abstract class AbstractParserInput extends ParserInputSource {
    protected char[] buffer;
    protected int bufferEnd;

    SourceRef sourceRef;
    final String systemId;
    long offset = 0L;
    int lineNumber = 1;
    int columnStart = 0;
    int position = 0;
    transient InputLocation parentLocation = null;

    protected AbstractParserInput(ParserInputSource parent, String sourceName, String systemId, SourceRef sourceRef) {
        super(parent, sourceName);
        this.sourceRef = sourceRef;
        this.systemId = systemId;
    }

    @Override
    protected final InputLocation getCurrentLocation() {
        // Points at the last char read. The char offset is offset plus position minus one, and the
        // column is position minus columnStart plus one. Example: offset 100, position 5 and
        // columnStart 2 give char offset 104 and column 4.
        return this.createLocation(this.offset + (long) this.position - 1L, this.lineNumber, this.position - this.columnStart + 1);
    }

    @Override
    public final InputLocation createLocation(long charOffset, int lineNum, int colNum) {
        ParserInputSource parent = this.parent;
        InputLocation parentLoc;
        if (parent == null) {
            parentLoc = null;
        } else {
            // parentLocation is filled only on first use, while the location returned comes from a
            // fresh parent.getCurrentLocation() call each time.
            if (this.parentLocation == null) {
                this.parentLocation = parent.getCurrentLocation();
            }
            parentLoc = this.parent.getCurrentLocation();
        }
        return new InputLocation(parentLoc, this.getSystemId(), this.getSourceName(), charOffset, lineNum, colNum);
    }

    @Override
    public URL getSourceUrl() {
        return this.sourceRef == null ? null : this.sourceRef.getUrl();
    }

    @Override
    public String getSourceName() {
        return this.sourceRef == null ? null : this.sourceRef.toString();
    }

    @Override
    public void saveState(InputData target) {
        target.inputBuffer = this.buffer;
        target.inputEnd = this.bufferEnd;
        target.inputPtr = this.position;
        target.bufferOffset = this.offset;
        target.row = this.lineNumber;
        target.rowStart = this.columnStart;
    }

    @Override
    public void restoreState(InputData source) {
        // Unlike saveState, this leaves buffer and bufferEnd as they are and restores only the
        // pointer and line fields.
        this.position = source.inputPtr;
        this.offset = source.bufferOffset;
        this.lineNumber = source.row;
        this.columnStart = source.rowStart;
    }

    public String getSystemId() {
        return systemId;
    }
}
