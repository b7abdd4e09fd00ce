/*
 * Gathers statistics over two-byte characters: d() maps each to an order through the subclass b(),
 * counts every order of zero or more, and counts as frequent those whose entry c[order] is below
 * 512. Calls with a length other than 2 are ignored. a() turns the counts into a confidence, c()
 * reports more than 1024 counted, and e() resets both counters.
 */
package pb;

public abstract class b {

    private int a;

    private int b;

    protected int[] c;

    protected float d;

    public b() {
        e();
    }

    protected abstract int b(byte[] buf, int start);

    public boolean c() {
        return b > 1024;
    }

    // Share of frequent characters among those seen, scaled by the expected ratio.
    public float a() {
        int total = b;
        if (total <= 0)
            return 0.01f;
        int hit = a;
        if (hit <= 4)
            return 0.01f;
        if (total != hit) {
            // For example 100 counted, 60 frequent and d of 3 give 60 / (40 * 3) = 0.5.
            float confidence = hit / ((total - hit) * d);
            if (confidence < 0.99f)
                return confidence;
        }
        return 0.99f;
    }

    public void d(byte[] buf, int start, int len) {
        int order;
        if (len == 2)
            order = b(buf, start);
        else
            order = -1;
        if (order >= 0) {
            b++;
            if (order < c.length) {
                if (512 > c[order])
                    a++;
            }
        }
    }

    public final void e() {
        b = 0;
        a = 0;
    }
}
