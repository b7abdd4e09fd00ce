/*
 * Wraps a ByteBuffer and hands it back with its position reset to 0 on every request. The nested
 * Factory builds one from an object that must be a ByteBuffer.
 */
package app.resource;

import h.e_2;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteBufferResource implements e_2 {
    private final ByteBuffer buffer;

    public ByteBufferResource(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public void b() {

    }

    // Rewinds the buffer before handing it out
    @Override
    public ByteBuffer a() {
        ((Buffer) buffer).position(0);
        // Every caller gets this same buffer object; the rewind resets only its position, not its
        // limit or contents.
        return buffer;
    }

    public static class Factory implements e_2.a_2 {

        @Override
        public Class a() {
            return ByteBuffer.class;
        }

        @Override
        public e_2 b(Object data) {
            // An argument that is not a ByteBuffer throws ClassCastException here.
            return wrap((ByteBuffer) data);
        }

        public e_2 wrap(ByteBuffer buffer) {
            return new ByteBufferResource(buffer);
        }

    }

}
