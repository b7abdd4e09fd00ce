/*
 * Holds a byte array from i_2.d and exposes it with its type and length. get returns the stored
 * array itself, and recycle does nothing.
 */
package app.resource;

import e0.i_2;

import j.u_2;

public class ByteArrayResource implements u_2 {

    private final byte[] data;

    public ByteArrayResource(byte[] data) {
        this.data = (byte[]) i_2.d(data);
    }

    @Override
    public Class a() {
        return byte[].class;
    }

    @Override
    public byte[] get() {
        return data;
    }

    @Override
    public int getSize() {
        return data.length;
    }

    @Override
    public void recycle() {

    }

}
