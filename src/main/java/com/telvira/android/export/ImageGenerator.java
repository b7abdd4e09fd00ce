/*
 * Renders a note as a JPEG image. createNoteView builds an off-screen TextView styled from the
 * context's theme and fills it through setNoteText, which loads the note into an editable buffer
 * and has prepareSpans rewrite its spans for off-screen drawing. The view is then measured and
 * laid out at the editor width. drawViewToBitmap paints that view into an ARGB bitmap, and
 * writeNoteImage or exportNoteToImage compress it at quality 90 into a stream or file. The write
 * and export methods log failures through AppLog instead of throwing, so a caller can get back a
 * file or stream that is empty.
 */
package com.telvira.android.export;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.telvira.android.R;
import com.telvira.android.edit.style.ExtendedAttachmentSpan;
import com.telvira.android.edit.style.ExtendedDrawableSpan;
import com.telvira.android.edit.style.ExtendedInlineCodeSpan;
import com.telvira.android.entity.NoteEntity;

import app.log.AppLog;
import app.notes.text.EditorSettings;
import app.notes.text.NoteActions;
import app.notes.text.ThemeUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import app.glide.GlideOptionsGenerator;
import app.paint.TextPaintUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public abstract class ImageGenerator {

    /**
     * Uses the view's measured size, so the view must already have been measured; a zero width or
     * height makes Bitmap.createBitmap throw, and since that call sits outside the try the
     * exception reaches the caller.
     */
    public static Bitmap drawViewToBitmap(View view) {
        Bitmap bitmap;
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        boolean hasAlpha = true;
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setHasAlpha(hasAlpha);

        try {
            Canvas canvas = new Canvas(bitmap);
            // Clears every pixel to transparent first, so any area the view leaves unpainted stays
            // transparent.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // Lays the view out at the origin with its measured size so it draws from the bitmap's
            // top-left corner.
            view.layout(0, 0, width, height);
            view.draw(canvas);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return bitmap;
    }

    /**
     * Flushes but does not close the stream, which the caller owns; any failure, including a
     * bitmap creation error, is logged and nothing further is written.
     */
    public static void writeViewAsJpeg(View view, OutputStream os) {
        try {
            drawViewToBitmap(view).compress(Bitmap.CompressFormat.JPEG, 90, os);
            os.flush();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Returns a laid-out view sized to the note: width at most EditorSettings.getEditorWidth(),
     * height whatever the text needs.
     */
    public static TextView createNoteView(Context context, NoteEntity note) {
        TextView textView = new TextView(context);
        textView.setPaddingRelative(context.getResources().getDimensionPixelSize(R.dimen.dp_20), context.getResources().getDimensionPixelSize(R.dimen.dp_18), context.getResources().getDimensionPixelSize(R.dimen.dp_20), context.getResources().getDimensionPixelSize(R.dimen.dp_18));
        textView.setBackgroundColor(ThemeUtils.getThemeValue(context, R.attr.colorSurface));
        textView.setLinkTextColor(ThemeUtils.getThemeValue(context, R.attr.colorAccent));
        textView.setTextColor(ThemeUtils.getThemeValue(context, R.attr.textColorPrimary));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeUtils.getThemeDimenPixelSize(context, R.attr.font_medium));
        // Adds dp_2 pixels of extra spacing to each line and keeps the current multiplier.
        textView.setLineSpacing(context.getResources().getDimensionPixelSize(R.dimen.dp_2), textView.getLineSpacingMultiplier());
        TextPaintUtils.configure(textView.getPaint());

        // A failure while loading the text is logged, and the view is still measured and returned,
        // possibly without text.
        try {
            setNoteText(textView, note);
        } catch (Exception e) {
            AppLog.logException(e);
        }

        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(EditorSettings.getEditorWidth(), View.MeasureSpec.AT_MOST);
        // UNSPECIFIED height lets the view grow to the full height of its text.
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        textView.measure(widthMeasureSpec, heightMeasureSpec);
        // After layout the view has a text Layout; inline code spans are given it here because
        // prepareSpans runs before measuring, when the view may not have one yet.
        textView.layout(0, 0, textView.getMeasuredWidth(), textView.getMeasuredHeight());
        CharSequence text = textView.getText();
        if (text instanceof Spanned) {
            for (ExtendedInlineCodeSpan span : ((Spanned) text).getSpans(0, text.length(), ExtendedInlineCodeSpan.class)) {
                span.setLayout(textView.getLayout());
            }
        }
        return textView;
    }

    /**
     * Image spans are swapped for ones that load their file, attachment spans are deleted together
     * with the text they cover, and inline code spans receive the view's layout.
     */
    public static void prepareSpans(Context context, TextView textView) {
        Editable note = textView.getEditableText();

        // getEditableText returns null unless the view holds an editable buffer; TextUtils.isEmpty
        // treats null and empty alike, so both return early.
        if (TextUtils.isEmpty(note)) {
            return;
        }

        int length = note.length();
        // The array is a snapshot, so deleting text below does not disturb the loop; each span's
        // bounds are read afresh after any earlier deletion.
        Object[] spans = note.getSpans(0, length, Object.class);
        int start;
        int end;
        for (Object object : spans) {
            if (object instanceof ExtendedDrawableSpan) {
                ExtendedDrawableSpan span = (ExtendedDrawableSpan) object;
                start = note.getSpanStart(span);
                end = note.getSpanEnd(span);
                String source = span.getText();
                // The old span is removed before its replacement is set on the same start and end.
                note.removeSpan(span);
                // Replaces the span with one that loads the image file scaled to the page width
                ExtendedDrawableSpan washSpan = new ExtendedDrawableSpan(source) {

                    @Override
                    public Drawable getPlaceholder() {
                        try {
                            PdfPageConfig pdfPageConfig = new PdfPageConfig(context);
                            // Target size is the PDF page width by the largest texture size, so
                            // images are bounded by the page width.
                            RequestOptions options = new RequestOptions().override(pdfPageConfig.getWidth(), GlideOptionsGenerator.getMaxTextureSize());
                            // submit().get() blocks until Glide delivers the drawable; any failure
                            // is logged and the default placeholder is returned instead.
                            Drawable drawable = Glide.with(context).asDrawable().apply(options).load(new File(text)).submit().get();
                            // Bounds equal the intrinsic size so the span draws the image at the
                            // size Glide produced.
                            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                            return drawable;
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                        return super.getPlaceholder();
                    }
                };
                note.setSpan(washSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (object instanceof ExtendedAttachmentSpan) {
                ExtendedAttachmentSpan span = (ExtendedAttachmentSpan) object;
                start = note.getSpanStart(span);
                end = note.getSpanEnd(span);
                note.delete(start, end);
            } else if (object instanceof ExtendedInlineCodeSpan) {
                ExtendedInlineCodeSpan span = (ExtendedInlineCodeSpan) object;
                span.setLayout(textView.getLayout());
            }
        }
    }


    /**
     * Returns the given file even when writing fails; try-with-resources closes the stream either
     * way.
     */
    public static File exportNoteToImage(Context context, NoteEntity entity, File file) {
        try (FileOutputStream fos = new FileOutputStream(file)) {
            writeNoteImage(context, entity, fos);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return file;
    }

    /**
     * Flushes but does not close outputStream; because the whole pipeline sits in one try, a
     * zero-sized view is logged here rather than thrown.
     */
    public static void writeNoteImage(Context context, NoteEntity note, OutputStream outputStream) {
        try {
            Bitmap bitmap = drawViewToBitmap(createNoteView(context, note));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            outputStream.flush();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * When the loaded text has content it is installed as an EDITABLE buffer, which is what lets
     * prepareSpans reach it through getEditableText.
     */
    public static void setNoteText(TextView textView, NoteEntity note) {
        Editable editable = NoteActions.loadEditable(note);

        if (TextUtils.isEmpty(editable)) {
            // Appending an empty string adds no text but upgrades the view to an editable buffer;
            // prepareSpans is skipped since there are no spans to fix.
            textView.append("");
        } else {
            textView.setText(editable, TextView.BufferType.EDITABLE);
            prepareSpans(textView.getContext(), textView);
        }
    }

}
