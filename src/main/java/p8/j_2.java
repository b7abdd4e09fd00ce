/*
 * Static facade over sequence helpers: each method forwards its arguments unchanged to the
 * same-named static method, b to k_2, c and e to m_2, and every other one to o_2. It adds no logic
 * of its own, so laziness, emptiness and null handling are whatever the target methods define.
 * Although j_2 extends o_2, each call names its target class explicitly.
 */
package p8;

import java.util.Iterator;
import java.util.List;

public abstract class j_2 extends o_2 {
    public static g_2 b(j8.p_2 block) {
        return k_2.b(block);
    }

    public static g_2 c(Iterator iterator) {
        return m_2.c(iterator);
    }

    public static Iterable f(g_2 sequence) {
        return o_2.f(sequence);
    }

    public static g_2 g(g_2 sequence, int n) {
        return o_2.g(sequence, n);
    }

    public static g_2 i(g_2 sequence) {
        return o_2.i(sequence);
    }

    public static Object j(g_2 sequence) {
        return o_2.j(sequence);
    }

    /**
     * All nine arguments, including the trailing mask and marker, reach o_2.m unchanged and in the
     * same order.
     */
    public static String m(g_2 sequence, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, j8.l_2 transform, int mask, Object marker) {
        return o_2.m(sequence, separator, prefix, postfix, limit, truncated, transform, mask, marker);
    }

    public static Object n(g_2 sequence) {
        return o_2.n(sequence);
    }

    public static g_2 o(g_2 sequence, j8.l_2 transform) {
        return o_2.o(sequence, transform);
    }

    public static g_2 q(g_2 sequence, j8.l_2 action) {
        return o_2.q(sequence, action);
    }

    public static List s(g_2 sequence) {
        return o_2.s(sequence);
    }

    public static List t(g_2 sequence) {
        return o_2.t(sequence);
    }

    public static g_2 p(g_2 sequence, j8.l_2 predicate) {
        return o_2.p(sequence, predicate);
    }

    /**
     * Unlike its neighbours this goes to m_2, taking a seed value rather than a sequence.
     */
    public static g_2 e(Object seed, j8.l_2 nextFunction) {
        return m_2.e(seed, nextFunction);
    }
}
