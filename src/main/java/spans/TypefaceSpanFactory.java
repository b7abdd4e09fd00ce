package spans;

import android.graphics.Typeface;
import android.os.Build;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;

/**
 * Makes a span that draws text in a given typeface (Android 9 and later take the Typeface
 * itself; earlier versions fall back to its style).
 */
public final class TypefaceSpanFactory {

    private TypefaceSpanFactory() {
    }

    public static Object createSpan(Typeface typeface) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return new TypefaceSpan(typeface);
        }
        return new StyleSpan(typeface.getStyle());
    }
}
