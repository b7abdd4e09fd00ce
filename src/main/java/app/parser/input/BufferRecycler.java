/*
 * All getters and release methods are synchronized, so a taken buffer goes to one caller until it
 * is released again. A release overwrites whatever is in the slot: releasing twice keeps only the
 * last buffer, and releasing null empties the slot. When a getter returns null, the caller has to
 * allocate its own buffer.
 */
package app.parser.input;

/**
 * 按用途各缓存一个缓冲区。
 *
 * 取出时清空对应槽位，长度不足时返回 null。
 */
public final class BufferRecycler {
    private volatile char[] tokenBuffer = null;
    private volatile char[] concatBuffer = null;
    private volatile char[] nameBuffer = null;
    private volatile byte[] byteBuffer = null;

    public synchronized byte[] getByteBuffer(int minSize) {
        byte[] result = this.byteBuffer;
        // A buffer that is too small stays in the slot. For example, a cached 1000-byte array is
        // kept when 2000 bytes are requested.
        if (result != null && result.length >= minSize) {
            this.byteBuffer = null;
            return result;
        } else {
            return null;
        }
    }

    public synchronized char[] getNameBuffer(int minSize) {
        char[] result = this.nameBuffer;
        if (result != null && result.length >= minSize) {
            this.nameBuffer = null;
            return result;
        } else {
            return null;
        }
    }

    public synchronized char[] getConcatBuffer(int minSize) {
        char[] result = this.concatBuffer;
        if (result != null && result.length >= minSize) {
            this.concatBuffer = null;
            return result;
        } else {
            return null;
        }
    }

    public synchronized char[] getTokenBuffer(int minSize) {
        char[] result = this.tokenBuffer;
        if (result != null && result.length >= minSize) {
            this.tokenBuffer = null;
            return result;
        } else {
            return null;
        }
    }

    /**
     * No size check is made, so a smaller buffer can replace a larger one that is still cached.
     */
    public synchronized void releaseByteBuffer(byte[] buffer) {
        this.byteBuffer = buffer;
    }

    public synchronized void releaseNameBuffer(char[] buffer) {
        this.nameBuffer = buffer;
    }

    public synchronized void releaseConcatBuffer(char[] buffer) {
        this.concatBuffer = buffer;
    }

    public synchronized void releaseTokenBuffer(char[] buffer) {
        this.tokenBuffer = buffer;
    }
}
