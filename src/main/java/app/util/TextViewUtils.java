/*
 * Sets text on a TextView once layout has run and cuts it to a maximum number of lines, adding
 * "..." only when the last kept line is nearly full.
 */
package app.util;

import android.text.Layout;
import android.text.TextUtils;
import android.view.ViewTreeObserver;
import android.widget.TextView;

public abstract class TextViewUtils {

    public static void setEllipsizedText(final TextView textView, final CharSequence text, final TextView.BufferType bufferType, final int maxLines) {
        textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                textView.setText(text);
                if (textView.getLineCount() > maxLines) {
                    Layout layout = textView.getLayout();
                    float lineWidth = layout.getLineWidth(maxLines - 1);
                    // More than three text sizes of free space on the last kept line means a plain
                    // cut is enough; for example, with 40px text, 150px free exceeds 120px, so no
                    // ellipsis is added. Otherwise one character is dropped to make room for
                    // "...".
                    if (((layout.getParagraphRight(maxLines - 1) - lineWidth) > textView.getTextSize() * 3)) {
                        textView.setText(textView.getText().subSequence(0, layout.getLineEnd(maxLines - 1)), bufferType);
                    } else {
                        textView.setText(TextUtils.concat(textView.getText().subSequence(0, layout.getLineEnd(maxLines - 1) - 1), "..."), bufferType);
                    }
                }
                // Removing the listener after the first pass keeps the setText calls above from
                // triggering the trimming again.
                textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }
}
