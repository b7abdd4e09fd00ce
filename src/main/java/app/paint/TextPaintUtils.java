package app.paint;

import android.text.TextPaint;

import com.telvira.android.R;
import com.telvira.android.application.BaseApplication;

import app.notes.text.FontManager;
import app.notes.text.ThemeUtils;

/** Text paints take the app's chosen font; spans measure their margins and icons in one unit. */
public abstract class TextPaintUtils {

    public static void configure(TextPaint paint) {
        paint.setTypeface(FontManager.getTypeface(BaseApplication.getInstance()));
    }

    /** The unit span margins and icons are sized in, 16dp in pixels. */
    public static int getUnitSize() {
        return ThemeUtils.getDimenPixelSize(R.dimen.dp_16);
    }
}
