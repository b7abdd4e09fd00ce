/*
 * Keeps newly typed text at one relative size while the watcher is enabled. Each insertion is
 * widened over neighbouring RelativeSizeSpan runs, those spans are removed, and one
 * ExtendedRelativeHeaderSpan with the current size is set over the whole range.
 */
package editor.span;

import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;

import app.log.AppLog;

import com.telvira.android.edit.style.ExtendedRelativeHeaderSpan;

public class RelativeSizeWatcher extends SpanWatcher {
    /**
     * Multiplier used for spans created after it is set; changing it through setSize leaves spans
     * already in the text alone.
     */
    private float size;

    public RelativeSizeWatcher(float size) {
        this.size = size;
    }

    public void setSize(float size) {
        this.size = size;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (enabled) {
            // Deletions (count 0) are skipped, as is any edit made before afterTextChanged has
            // stored the text.
            if (count <= 0 || TextUtils.isEmpty(text)) {
                return;
            }
            try {
                RelativeSizeSpan[] spans;
                int leftEdge = expandLeft(start, RelativeSizeSpan.class, 0);
                int end = start + count;
                int rightEdge = expandRight(end, RelativeSizeSpan.class, 0);
                // The widened edges are used only when they fall inside the text; otherwise the
                // inserted range itself is restyled.
                if (leftEdge >= 0 && rightEdge <= text.length()) {
                    start = leftEdge;
                    end = rightEdge;
                }
                spans = text.getSpans(start, end, RelativeSizeSpan.class);
                AppLog.logMessage("RelativeSizeWatcher", "left edge is " + start + ", right edge is " + end + ", spans length " + spans.length);
                for (RelativeSizeSpan span : spans) {
                    text.removeSpan(span);
                }
                text.setSpan(new ExtendedRelativeHeaderSpan(size), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }
}
