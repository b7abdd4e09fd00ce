/*
 * Abstract base whose g feeds a sequence's iterator to the subclass-defined f.
 */
package p8;

import java.util.Iterator;

import y7.t_2;

public abstract class i_2 {
    public abstract Object f(Iterator iterator, b8.d_2 continuation);

    public final Object g(g_2 sequence, b8.d_2 continuation) {
        Object result = f(sequence.iterator(), continuation);
        // Only a result equal to c8.b.c() passes through; any other result becomes t_2.a.
        return result == c8.b.c() ? result : t_2.a;
    }

    public abstract Object d(Object value, b8.d_2 continuation);
}
