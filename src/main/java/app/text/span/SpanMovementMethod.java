/*
 * Turns taps in a TextView into span actions. onTouchEvent stores the widget and feeds each event
 * to a GestureDetector, and only a completed single tap reaches handleTouch. handleTouch converts
 * the touch to a text offset and hands the first drawable, attachment, checklist or URL span there
 * to its handler. Handlers test the touch against the span's area, then either toggle a checklist
 * or tell every registered SpanListener. One shared instance serves all widgets, so the textView
 * field refers to the widget touched last.
 */
package app.text.span;

import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.URLSpan;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

import com.telvira.android.edit.style.AttachmentSpan;

import app.log.AppLog;

import com.telvira.android.application.BaseApplication;
import com.telvira.android.edit.style.ExtendedAttachmentSpan;
import com.telvira.android.edit.style.ExtendedChecklistSpan;
import com.telvira.android.edit.style.ExtendedDrawableSpan;
import com.telvira.android.edit.style.ExtendedFileSpan;
import com.telvira.android.view.ExtendedEditText;

import java.util.ArrayList;
import java.util.List;

public class SpanMovementMethod extends LinkMovementMethod {

    public interface SpanListener {
        void onSpanChanged(CharacterStyle span, TextView textView, Spannable spannable);
        void onSpanClicked(CharacterStyle span, TextView textView, Spannable spannable);
    }

    /**
     * Created when the class loads, which also builds the GestureDetector with BaseApplication's
     * instance as its context.
     */
    private static SpanMovementMethod INSTANCE = new SpanMovementMethod();

    private GestureDetector gestureDetector;
    /**
     * Kept in adding order, and duplicates are allowed, so a listener added twice is called twice.
     */
    private List listeners;
    /**
     * The widget of the latest onTouchEvent; the handlers read it, so they rely on onTouchEvent
     * having run first.
     */
    private TextView textView;

    private SpanMovementMethod() {
        super();
        listeners = new ArrayList();
        gestureDetector = new GestureDetector(BaseApplication.getInstance(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                // long press is ignored
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                try {
                    // Runs only on the up event of a tap, not on scrolls or long presses. An
                    // exception, such as a failing ExtendedEditText cast in the checklist handler,
                    // is logged and the default false is returned.
                    return handleTouch(textView, textView.getEditableText(), event);
                } catch (Exception e) {
                    AppLog.logException(e);
                    return super.onSingleTapUp(event);
                }
            }
        });
    }

    public static SpanMovementMethod getInstance() {
        return INSTANCE;
    }

    private boolean handleAttachmentTouch(SpanTouchInfo info) {
        // The span is cast as ExtendedAttachmentSpan and used through its ExtendedFileSpan type;
        // the touch point is in layout coordinates, as computed in handleTouch.
        ExtendedFileSpan span = (ExtendedAttachmentSpan) info.getSpan();
        RectF bounds = span.getBounds();
        boolean contains = bounds.contains(info.getTouchX(), info.getTouchY());
        AppLog.logMessage("SpanMovementMethod", "bounds is " + bounds + ", contains file? " + contains);
        // Action 1 is MotionEvent.ACTION_UP; a hit with any other action returns false, unlike in
        // the drawable handler.
        if (contains && 1 == info.getEvent().getAction()) {
            // notify
            for (SpanListener spanListener : (List<SpanListener>) listeners) {
                try {
                    // Each listener runs in its own try, so one that throws does not stop the
                    // rest.
                    spanListener.onSpanClicked(span, textView, info.getSpannable());
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }
            return true;
        }
        return false;
    }

    private boolean handleChecklistTouch(SpanTouchInfo info) {
        ExtendedChecklistSpan span = (ExtendedChecklistSpan) info.getSpan();
        Rect bounds = new Rect();
        info.getLayout().getLineBounds(info.getLine(), bounds);
        // The hit box is a square of size plus padding at the line's top left: for a line at left
        // 0 and top 40, with size 32 and padding 8, it covers 0..40 across and 40..80 down.
        bounds.right = (bounds.left + span.getSize()) + span.getPadding();
        bounds.bottom = (bounds.top + span.getSize()) + span.getPadding();
        boolean contains = bounds.contains(info.getTouchX(), info.getTouchY());
        AppLog.logMessage("SpanMovementMethod", "bounds is " + bounds + ", contains checklist? " + contains);
        if (contains && 1 == info.getEvent().getAction()) {
            if (textView.isCursorVisible()) {
                // With the cursor hidden, the selection is left alone.
                Selection.setSelection(textView.getEditableText(), info.spanStart);
            }
            // Toggles the state and redraws it through the ExtendedEditText drawable callback, so
            // textView must be one; listeners are not told.
            span.setChecked(!span.isChecked());
            span.refreshDrawable(((ExtendedEditText) textView).getDrawableCallback(), textView);
            return true;
        }
        return false;
    }

    private boolean handleDrawableTouch(SpanTouchInfo info) {
        AttachmentSpan span = (ExtendedDrawableSpan) info.getSpan();
        RectF bounds = span.getBounds();
        // get the vertical bounds of dst coordinate
        Rect lineBounds = new Rect();
        info.getLayout().getLineBounds(info.getLine(), lineBounds);
        // Keeps the drawable's horizontal bounds but stretches them to the full line height, so a
        // tap above or below a short image on its line still hits.
        bounds.set(bounds.left, lineBounds.top, bounds.right, lineBounds.bottom);
        boolean contains = bounds.contains(info.getTouchX(), info.getTouchY());
        AppLog.logMessage("SpanMovementMethod", "bounds is " + bounds + ", contains drawable? " + contains);
        // A hit returns true for every action, consuming the touch, but listeners hear only of
        // ACTION_UP.
        if (contains) {
            if (1 == info.getEvent().getAction()) {
                // notify
                for (SpanListener spanListener : (List<SpanListener>) listeners) {
                    try {
                        spanListener.onSpanClicked(span, textView, info.getSpannable());
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }
            return true;
        }
        return false;
    }

    private boolean handleUrlTouch(SpanTouchInfo info) {
        URLSpan span = null;
        if (info.getSpan() instanceof URLSpan) {
            span = (URLSpan) info.getSpan();
            AppLog.logMessage("SpanMovementMethod", "url is " + span.getURL());
        } else {
            return false;
        }
        int offset = info.getOffset();
        // Offsets inside the span or on its boundaries count: for a span 5..10, offsets 5 to 10
        // fire. A touch beside the line's text, which also gives a boundary offset, does not.
        if (offset < info.getSpanStart() || offset > info.getSpanEnd()
                || info.getTouchX() < info.getLayout().getLineLeft(info.getLine())
                || info.getTouchX() > info.getLayout().getLineRight(info.getLine())
                || 1 != info.getEvent().getAction()) {
            return false;
        }

        // notify
        for (SpanListener spanListener : (List<SpanListener>) listeners) {
            try {
                // This class never calls URLSpan.onClick; opening the link is left to the
                // listeners.
                spanListener.onSpanClicked(span, textView, info.getSpannable());
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
        return true;
    }

    private boolean handleTouch(TextView widget, Spannable buffer, MotionEvent event) {
        // Converts view coordinates to layout coordinates by subtracting padding and adding
        // scroll: x 120 with left padding 20 and scroll 0 becomes 100.
        int x = (int) event.getX();
        int y = (int) event.getY();
        x -= widget.getTotalPaddingLeft();
        y -= widget.getTotalPaddingTop();
        x += widget.getScrollX();
        y += widget.getScrollY();
        AppLog.logMessage("SpanMovementMethod", "x is " + x + ", y is " + y);

        Layout layout = widget.getLayout();
        // The line and offset are the nearest ones to the touch, so a touch in empty space still
        // maps to an offset.
        int line = layout.getLineForVertical(y);
        AppLog.logMessage("SpanMovementMethod", "line is " + line);
        int off = layout.getOffsetForHorizontal(line, x);
        AppLog.logMessage("SpanMovementMethod", "offset is " + off);
        // An empty query range at off also returns spans that start or end there, not only those
        // covering it.
        CharacterStyle[] spans = buffer.getSpans(off, off, CharacterStyle.class);
        if (spans.length > 0) {
            // the first span of a handled type decides the result
            for (CharacterStyle span : spans) {
                int start = buffer.getSpanStart(span);
                int end = buffer.getSpanEnd(span);

                SpanTouchInfo spanTouchInfo = new SpanTouchInfo();
                spanTouchInfo.setSpannable(buffer);
                spanTouchInfo.setSpan(span);
                spanTouchInfo.setSpanStart(start);
                spanTouchInfo.setSpanEnd(end);
                spanTouchInfo.setEvent(event);
                spanTouchInfo.setLayout(layout);
                spanTouchInfo.setLine(line);
                spanTouchInfo.setOffset(off);
                spanTouchInfo.setTouchX(x);
                spanTouchInfo.setTouchY(y);

                // Test order decides a span that matches more than one type. A handled type
                // returns at once, even when its handler returns false, and later spans are not
                // tried.
                if (span instanceof ExtendedDrawableSpan) {
                    return handleDrawableTouch(spanTouchInfo);
                } else if (span instanceof ExtendedAttachmentSpan) {
                    return handleAttachmentTouch(spanTouchInfo);
                } else if (span instanceof ExtendedChecklistSpan) {
                    return handleChecklistTouch(spanTouchInfo);
                } else if (span instanceof URLSpan) {
                    return handleUrlTouch(spanTouchInfo);
                }
            }
        }
        // Also reached when no span at the offset is of a handled type.
        return false;
    }

    public void addListener(SpanListener listener) {
        listeners.add(listener);
    }

    /**
     * Calls onSpanChanged on each listener, each in its own try, so one failing listener does not
     * stop the rest.
     */
    public void notifyClicked(CharacterStyle span, TextView textView, Spannable editable) {
        // notify listeners
        for (SpanListener listener : (List<SpanListener>)listeners) {
            try {
                listener.onSpanChanged(span, textView, editable);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    public void removeListener(SpanListener listener) {
        // List.remove drops only the first equal occurrence.
        listeners.remove(listener);
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        this.textView = widget;
        // Every event is passed on, and true comes back only when the detector handles it;
        // LinkMovementMethod's own touch handling never runs because super is not called.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Carries one touch and one candidate span to a handler: the span and its range, the event,
     * layout, line and offset, and the touch point in layout coordinates.
     */
    private class SpanTouchInfo {
        private Spannable spannable;
        private CharacterStyle span;
        private int spanStart;
        private int spanEnd;
        private MotionEvent event;
        private Layout layout;
        private int line;
        private int offset;
        private int touchX;
        private int touchY;

        public CharacterStyle getSpan() {
            return span;
        }

        public Layout getLayout() {
            return layout;
        }

        public int getLine() {
            return line;
        }

        public MotionEvent getEvent() {
            return event;
        }

        public int getOffset() {
            return offset;
        }

        public int getSpanEnd() {
            return spanEnd;
        }

        public int getSpanStart() {
            return spanStart;
        }

        public Spannable getSpannable() {
            return spannable;
        }

        public int getTouchX() {
            return touchX;
        }

        public int getTouchY() {
            return touchY;
        }

        public void setSpan(CharacterStyle span) {
            this.span = span;
        }

        public void setLayout(Layout layout) {
            this.layout = layout;
        }

        public void setLine(int line) {
            this.line = line;
        }

        public void setEvent(MotionEvent event) {
            this.event = event;
        }

        public void setOffset(int offset) {
            this.offset = offset;
        }

        public void setSpanEnd(int spanEnd) {
            this.spanEnd = spanEnd;
        }

        public void setSpanStart(int spanStart) {
            this.spanStart = spanStart;
        }

        public void setSpannable(Spannable spannable) {
            this.spannable = spannable;
        }

        public void setTouchX(int touchX) {
            this.touchX = touchX;
        }

        public void setTouchY(int touchY) {
            this.touchY = touchY;
        }
    }
}
