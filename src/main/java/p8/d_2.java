/*
 * Stateless singleton: a(int) ignores its argument and returns itself, and iterator() returns the
 * shared x_2.b.
 */
package p8;

import java.util.Iterator;

import z7.x_2;

final class d_2 implements g_2, c_2 {
    public static final d_2 a = new d_2();

    private d_2() {
    }

    @Override
    public d_2 a(int n) {
        return a;
    }

    @Override
    public Iterator iterator() {
        return x_2.b;
    }
}
