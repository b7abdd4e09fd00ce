/*
 * Registers two hooks: a() adds a factory that builds a new qa.a_2 for each context passed to it,
 * and b() adds a fresh qa.c_2. Instances come only from c().
 */
package pa;

import bb.g_2;
import bb.h_2;
import bb.i_2;

import qa.c_2;

import wa.e_2;

public class b implements e_2.b, i_2.c_2 {

    private b() {
    }

    public static aa.a_2 c() {
        return new b();
    }

    @Override
    public void a(i_2.b builder) {
        builder.l(new h_2() {
            @Override
            public ab.a_2 a(g_2 context) {
                return new qa.a_2(context);
            }
        });
    }

    @Override
    public void b(e_2.a_2 builder) {
        builder.l(new c_2());
    }
}
