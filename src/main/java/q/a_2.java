package q;

import e0.i_2;

import j.u_2;

/**
 * A simple resource wrapper that uses a resource that does not require pooling or recycling.
 */
public abstract class a_2 implements u_2 {
    protected final Object b;

    public a_2(Object data) {
        this.b = i_2.d(data);
    }

    @Override
    public Class a() {
        // Runtime class of the held object, not a declared type.
        return b.getClass();
    }

    @Override
    public final Object get() {
        return b;
    }

    @Override
    public final int getSize() {
        // Always 1, whatever the wrapped object is; recycle leaves it untouched.
        return 1;
    }

    @Override
    public void recycle() {
        // Do nothing.
    }
}
