package app.span;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

/**
 * Marks a search match: the text is drawn in the second colour on the first.
 */
public class HighlightSpan extends CharacterStyle implements UpdateAppearance {

    private final int backgroundColor;
    private final int textColor;

    public HighlightSpan(int backgroundColor, int textColor) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.bgColor = backgroundColor;
        tp.setColor(textColor);
    }
}
