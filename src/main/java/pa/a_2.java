/*
 * Subclass of va.g_2 holding one boolean, fixed at construction and read back by q().
 */
package pa;

import va.g_2;

public class a_2 extends g_2 {

    private final boolean g;

    public a_2(boolean enabled) {
        this.g = enabled;
    }

    public boolean q() {
        return g;
    }

}
