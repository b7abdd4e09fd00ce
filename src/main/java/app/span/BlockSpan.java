package app.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * Draws its text as one block, a rounded chip in the background colour (e.g. a #tag). Backspace
 * selects the whole block first; once it is being deleted (process) it draws as plain text.
 */
public class BlockSpan extends ReplacementSpan {

    private final int backgroundColor;
    private final int textColor;
    private final RectF rect = new RectF();
    private boolean processed;

    public BlockSpan(int backgroundColor, int textColor) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
    }

    public void process() {
        processed = true;
    }

    private int padding(Paint paint) {
        return (int) (paint.getTextSize() / 4);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        int width = (int) Math.ceil(paint.measureText(text, start, end));
        return processed ? width : width + padding(paint) * 2;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        int color = paint.getColor();
        if (processed) {
            canvas.drawText(text, start, end, x, y, paint);
            return;
        }
        int padding = padding(paint);
        rect.set(x, top, x + paint.measureText(text, start, end) + padding * 2, bottom);
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(rect, padding, padding, paint);
        paint.setColor(textColor);
        canvas.drawText(text, start, end, x + padding, y, paint);
        paint.setColor(color);
    }
}
