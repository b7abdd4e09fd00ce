package spans;

import android.graphics.Typeface;

/**
 * Typeface spans need the system typefaces loaded before a span made from a Typeface object
 * measures text.
 */
public final class TypefaceCompat {

    private static volatile boolean initialized;

    private TypefaceCompat() {
    }

    public static void ensureInitialized() {
        if (!initialized) {
            // Touching a system typeface loads the font map once.
            Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
            initialized = true;
        }
    }
}
