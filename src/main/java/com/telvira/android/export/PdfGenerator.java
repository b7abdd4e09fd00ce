/*
 * Produces PDF output from notes and hands notes or web pages to the system print service.
 * writePdf creates a PdfDocument, optionally draws a centered header page from extraInfo, then
 * writeNotesByVersion joins every note, each optionally preceded by a dated footer, into one
 * spannable text laid out by a PageLayout at the printable width. updateSpans runs after that
 * layout exists, since attachment and inline code spans take it as input, and the layout reflows
 * when they change. The text is then cut into pages by summing line heights until the printable
 * height is exceeded, skipping pages made only of whitespace; API 31 and up draw the whole layout
 * shifted per page, older versions draw explicit line ranges.
 */
package com.telvira.android.export;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfDocument.PageInfo;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.DynamicLayout;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.telvira.android.R;
import com.telvira.android.edit.style.BaseStyleSpan;
import com.telvira.android.edit.style.ExtendedAttachmentSpan;
import com.telvira.android.edit.style.ExtendedDrawableSpan;
import com.telvira.android.edit.style.ExtendedFileSpan;
import com.telvira.android.edit.style.ExtendedInlineCodeSpan;
import com.telvira.android.entity.NoteEntity;

import app.log.AppLog;
import app.notes.text.EditorSettings;
import app.notes.text.FontManager;
import app.notes.text.NoteActions;
import app.notes.text.NoteStyles;
import app.notes.text.ThemeUtils;
import app.ui.SortField;
import app.util.StringUtil;
import app.util2.DateFormatUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import app.paint.TextPaintUtils;
import app.editable.EditableFactory;
import com.telvira.android.edit.style.BaseLineSpan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public abstract class PdfGenerator {

    /**
     * Returns the given file even if writing failed; try-with-resources closes the stream.
     */
    public static File exportToPdf(Context context, File file, boolean showDrawingCacheToShare, String extraInfo, SortField sortField, NoteEntity... notes) {
        try (FileOutputStream fos = new FileOutputStream(file)) {
            writePdf(context, fos, showDrawingCacheToShare, extraInfo, sortField, notes);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return file;
    }

    public static void writePdf(Context context, OutputStream outputStream, boolean showDrawingCacheToShare, String extraInfo, SortField sortField, NoteEntity... notes) {
        // Page geometry comes from PdfPageConfig; only its font size is overridden, from the
        // editor's text size.
        PdfPageConfig pdfPageConfig = new PdfPageConfig(context);
        pdfPageConfig.setFontSize(EditorSettings.getTextSize(context));

        PdfDocument pdfDocument = new PdfDocument();
        // The header page, when requested, is started first, so it becomes the first page of the
        // document.
        if (showDrawingCacheToShare) {
            drawHeader(context, extraInfo, pdfDocument, pdfPageConfig);
        }
        writeNotesByVersion(context, pdfDocument, pdfPageConfig, sortField, notes);


        try {
            // All pages are finished by now; writeTo serializes them, and close runs even when
            // writing fails, with its own errors ignored.
            pdfDocument.writeTo(outputStream);
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            try {
                pdfDocument.close();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Renders one full page holding extraInfo at 36 dip, a blank line, the printed-on string with
     * the current date, and the website string, all centered in an off-screen TextView inside the
     * page margins.
     */
    public static void drawHeader(Context context, String extraInfo, PdfDocument pdfDocument, PdfPageConfig pdfPageConfig) {
        try {
            SpannableStringBuilder builder = new SpannableStringBuilder(extraInfo);
            builder.setSpan(new AbsoluteSizeSpan(36, true), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(StringUtil.lineSeparator).append(StringUtil.lineSeparator);
            builder.append(String.format(context.getString(R.string.printed_on), DateFormatUtils.formatDate(1, System.currentTimeMillis()))).append(StringUtil.lineSeparator);
            builder.append(context.getString(R.string.official_website));

            // EXACTLY specs make the view exactly one page in size, so the measured size later
            // passed to PageInfo equals the page width and height.
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(pdfPageConfig.getWidth(), View.MeasureSpec.EXACTLY);
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(pdfPageConfig.getHeight(), View.MeasureSpec.EXACTLY);

            TextView textView = new TextView(context);
            textView.setBackgroundColor(ThemeUtils.getThemeValue(context, R.attr.colorSurface));
            textView.setTextColor(ThemeUtils.getThemeValue(context, R.attr.textColorPrimary));
            textView.setGravity(Gravity.CENTER);
            textView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            // The 8 sp size applies to text outside the 36 dip span, that is the date and website
            // lines.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8.0F);
            textView.setText(builder, TextView.BufferType.EDITABLE);
            textView.setPaddingRelative(pdfPageConfig.getMargin(), pdfPageConfig.getMargin(), pdfPageConfig.getMargin(), pdfPageConfig.getMargin());
            textView.measure(widthMeasureSpec, heightMeasureSpec);
            textView.layout(0, 0, pdfPageConfig.getWidth(), pdfPageConfig.getHeight());

            PageInfo pageInfo = new PageInfo.Builder(textView.getMeasuredWidth(), textView.getMeasuredHeight(), 1).create();
            PdfDocument.Page page = pdfDocument.startPage(pageInfo);
            Canvas canvas = page.getCanvas();
            textView.draw(canvas);
            pdfDocument.finishPage(page);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * A negative width is clamped to zero, and half of the editor's line spacing is added as extra
     * spacing to every line.
     */
    public static PageLayout createPageLayout(CharSequence source, int width, TextPaint textPaint) {
        if (width < 0) {
            width = 0;
        }

        float lineSpacingExtra = EditorSettings.getLineSpacing() / 2.0F;

        return new PageLayout(source, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1f, lineSpacingExtra, true);
    }

    /**
     * A DynamicLayout, so it reflows when spans on its text change, which updateSpans relies on
     * after the layout is built.
     */
    static class PageLayout extends DynamicLayout {

        public PageLayout(CharSequence source, TextPaint paint, int width, Alignment align, float spacingMult, float spacingAdd, boolean includePad) {
            super(source, paint, width, align, spacingMult, spacingAdd, includePad);
        }

        /**
         * Draws every line of the layout: on API 34 and up through the public drawText, on older
         * versions through draw with no highlight path or paint and no cursor offset.
         */
        public void drawLayout(Canvas canvas) {
            if (android.os.Build.VERSION.SDK_INT >= 34) {
                drawText(canvas);
            } else {
                draw(canvas, null, null, 0);
            }
        }

        // Draws only the lines firstLine..lastLine, looked up by reflection
        public void drawLines(Canvas canvas, int firstLine, int lastLine) {
            // Shifts the canvas up by the top of firstLine so that line lands at the current
            // origin.
            canvas.translate(0f, -getLineTop(firstLine));
            Class<?> clazz = this.getClass();
            try {
                // drawText(Canvas, int, int) is looked up by name at run time; if the lookup or
                // the call throws, the exception is logged and drawing stops there.
                clazz.getMethod("drawText", Canvas.class, int.class, int.class).invoke(this, canvas, firstLine, lastLine);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

    }


    /**
     * Sends the note to the print service with colour, no margins, A4 and 300 by 300 dpi; the
     * note's identifier is the job name and PdfPrintAdapter supplies the document.
     */
    public static void printNote(Context context, NoteEntity noteEntity) {
        PrintAttributes.Builder builder = new PrintAttributes.Builder();
        builder.setColorMode(PrintAttributes.COLOR_MODE_COLOR);
        builder.setMinMargins(PrintAttributes.Margins.NO_MARGINS);
        builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
        builder.setResolution(new PrintAttributes.Resolution("id", Context.PRINT_SERVICE, 300, 300));

        try {
            // Any failure to reach the print service or start the job is logged, not thrown.
            PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
            printManager.print(noteEntity.getIdentifier(), new PdfPrintAdapter(context, noteEntity), builder.build());
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Uses the same print attributes as printNote, but the document comes from the WebView's own
     * adapter and extraInfo is the job name.
     */
    public static void printWebView(WebView webView, String extraInfo) {
        Context context = webView.getContext();

        PrintAttributes.Builder builder = new PrintAttributes.Builder();
        builder.setColorMode(PrintAttributes.COLOR_MODE_COLOR);
        builder.setMinMargins(PrintAttributes.Margins.NO_MARGINS);
        builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
        builder.setResolution(new PrintAttributes.Resolution("id", Context.PRINT_SERVICE, 300, 300));
        try {
            PrintDocumentAdapter printDocumentAdapter = webView.createPrintDocumentAdapter("WebView");
            PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
            printManager.print(extraInfo, printDocumentAdapter, builder.build());
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Each span is handled inside its own try, so one span's failure is logged and the others are
     * still updated.
     */
    public static void updateSpans(Context context, Layout layout, Typeface typeface, Editable editable, PdfPageConfig pdfPageConfig) {
        int length = editable.length();
        Object[] objects = editable.getSpans(0, length, Object.class);
        for (Object object : objects) {
            try {
                // The refresh calls form an if/else, so a span that is both a BaseLineSpan and a
                // BaseStyleSpan only gets refresh; the type checks that follow run independently
                // of this.
                if (object instanceof BaseLineSpan) {
                    ((BaseLineSpan) object).refresh(context);
                } else if (object instanceof BaseStyleSpan) {
                    BaseStyleSpan span = (BaseStyleSpan) object;
                    span.refreshStyle(context);
                }
                if (object instanceof ExtendedDrawableSpan) {
                    ExtendedDrawableSpan span = (ExtendedDrawableSpan) object;
                    int start = editable.getSpanStart(span);
                    int end = editable.getSpanEnd(span);

                    String source = span.getText();
                    // Loads the image file scaled to the printable area
                    ExtendedDrawableSpan washSpan = new ExtendedDrawableSpan(source) {

                        @Override
                        public Drawable getPlaceholder() {
                            try {
                                // Bounded by the printable width and height; submit().get() blocks
                                // until the image is decoded, and any failure falls back to the
                                // default placeholder.
                                Drawable drawable = Glide.with(context).asDrawable().apply(new RequestOptions().override(pdfPageConfig.getPrintableWidth(), pdfPageConfig.getPrintableHeight())).load(new File(getText())).submit().get();
                                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                                return drawable;
                            } catch (Exception e) {
                                AppLog.logException(e);
                            }
                            return super.getPlaceholder();
                        }
                    };
                    // The replacement is set on the same range before the old span is removed.
                    editable.setSpan(washSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    editable.removeSpan(span);
                } else if (object instanceof ExtendedAttachmentSpan) {
                    ExtendedFileSpan span = (ExtendedAttachmentSpan) object;
                    int start = editable.getSpanStart(span);
                    int end = editable.getSpanEnd(span);

                    span.setLayout(layout);
                    span.setTypeface(typeface);
                    // Empty width is the layout width less twice dp_2, e.g. 500 - 2 * 4 = 492 when
                    // the layout is 500 pixels wide and dp_2 is 4 pixels.
                    span.setEmptyWidth(layout.getWidth() - context.getResources().getDimensionPixelSize(R.dimen.dp_2) * 2);
                    // Setting the span again on its own range makes its flags EXCLUSIVE_EXCLUSIVE
                    // and reports a span change, so the DynamicLayout can reflow with the new
                    // sizes.
                    editable.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (object instanceof ExtendedInlineCodeSpan) {
                    ExtendedInlineCodeSpan span = (ExtendedInlineCodeSpan) object;
                    span.setLayout(layout);
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    public static void writeNotesByVersion(Context context, PdfDocument pdfDocument, PdfPageConfig pdfPageConfig, SortField sortField, NoteEntity... notes) {
        // API 31 (S) and up takes the path that draws through the public Layout API; lower
        // versions use writeNotesLegacy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            writeNotesWithLayout(context, pdfDocument, pdfPageConfig, sortField, notes);
        } else {
            writeNotesLegacy(context, pdfDocument, pdfPageConfig, sortField, notes);
        }
    }

    public static void writeNotesWithLayout(Context ctx, PdfDocument pdfDocument, PdfPageConfig pdfPageConfig, SortField sortField, NoteEntity... notes) {
        // Colours and typeface are read from a context wrapped in ThemePureWhite, not from the
        // caller's theme.
        Context context = ThemeUtils.wrapContext(ctx, R.style.ThemePureWhite);
        try {
            SpannableStringBuilder builder = EditableFactory.getInstance().newEditable();

            for (NoteEntity note : notes) {
                // The footer date follows sortField; for any other sort field no footer is added.
                if (SortField.CREATION == sortField) {
                    NoteFooterDecorator.applyFooter(context, builder, true, note.getCreationDate());
                } else if (SortField.MODIFICATION == sortField) {
                    NoteFooterDecorator.applyFooter(context, builder, true, note.getModificationDate());
                }
                Editable editable = NoteActions.loadEditable(note);
                NoteStyles.fixSpanFlags(editable);
                builder.append(editable);

                // Three separators after each note space the notes apart; the deletion below trims
                // the last two characters, so with one-character separators the final note keeps
                // one.
                builder.append(StringUtil.lineSeparator).append(StringUtil.lineSeparator).append(StringUtil.lineSeparator);
            }
            int length = builder.length();
            // With no notes the builder is empty and nothing is deleted.
            if (length > 0) {
                builder.delete(length - 2, length);
            }

            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextSize(pdfPageConfig.getFontSize());
            textPaint.setTypeface(FontManager.getTypeface(context));
            textPaint.setColor(ThemeUtils.getThemeValue(context, R.attr.textColorPrimary));
            textPaint.linkColor = ThemeUtils.getThemeValue(context, R.attr.colorAccent);

            // The layout is built before updateSpans because attachment and inline code spans need
            // it; their updates then reflow it.
            PageLayout pageLayout = createPageLayout(builder, pdfPageConfig.getPrintableWidth(), textPaint);
            TextPaintUtils.configure(pageLayout.getPaint());
            updateSpans(context, pageLayout, textPaint.getTypeface(), builder, pdfPageConfig);

            // Read after updateSpans, so the count reflects the reflowed text.
            int lineCount = pageLayout.getLineCount();
            AppLog.logMessage("PdfGenerator", "initial layout width is " + pageLayout.getWidth() + ", height is " + pageLayout.getHeight() + ", line count is " + lineCount + ", page content height is " + pdfPageConfig.getPrintableHeight());

            Rect bounds = new Rect();
            int sumHeight = 0;
            int firstLine = 0;
            // Starts a new page once the summed line heights exceed the printable height
            for (int i = 0; i < lineCount; i++) {
                bounds.setEmpty();
                pageLayout.getLineBounds(i, bounds);
                sumHeight += bounds.height();
                if (sumHeight <= pdfPageConfig.getPrintableHeight()) {
                    continue;
                }

                int lastLine;
                // When the very first line alone is taller than the page it still gets a page of
                // its own, so lastLine is 0 rather than -1.
                if (i == 0) {
                    lastLine = 0;
                } else {
                    lastLine = i - 1;
                }

                boolean isEmptyPage = true;
                // The page counts as empty unless some line from firstLine to lastLine holds a
                // non-whitespace character.
                for (int ll = firstLine; ll <= lastLine; ll++) {
                    int start = pageLayout.getLineStart(ll);
                    int end = pageLayout.getLineEnd(ll);
                    CharSequence sequence = builder.subSequence(start, end);
                    for (int j = 0; j < sequence.length(); ++j) {
                        if (!Character.isWhitespace(sequence.charAt(j))) {
                            isEmptyPage = false;
                            break;
                        }
                    }
                }
                // A page of only whitespace is not emitted; its lines are skipped and the next page
                // starts at line i.
                if (isEmptyPage) {
                    AppLog.logMessage("PdfGenerator", "empty page...");
                    firstLine = i;
                    // Line i is carried into the next page, so its height seeds the new sum.
                    sumHeight = bounds.height();
                    continue;
                }

                int firstLineTop = pageLayout.getLineTop(firstLine);
                AppLog.logMessage("PdfGenerator", "first line " + firstLine + " top is " + firstLineTop);

                int lastLineBottom = pageLayout.getLineBottom(lastLine);
                AppLog.logMessage("PdfGenerator", "last line " + lastLine + " bottom is " + lastLineBottom);

                // Height of this page's lines; if it is not positive, the full printable height is
                // used instead.
                int pageContentHeight = lastLineBottom - firstLineTop;
                AppLog.logMessage("PdfGenerator", "page content height is " + pageContentHeight + ", page height is " + pdfPageConfig.getPrintableHeight());
                if (pageContentHeight <= 0) {
                    pageContentHeight = pdfPageConfig.getPrintableHeight();
                }

                // The content rect spans the page width by this page's content height and is moved
                // down by the margin.
                Rect rect = new Rect(0, 0, pdfPageConfig.getWidth(), pageContentHeight);
                rect.offset(0, pdfPageConfig.getMargin());
                PageInfo pageInfo = new PageInfo.Builder(pdfPageConfig.getWidth(), pdfPageConfig.getHeight(), 1).setContentRect(rect).create();
                PdfDocument.Page page = pdfDocument.startPage(pageInfo);
                Canvas canvas = page.getCanvas();
                // Moves right by the margin and up by the first line's top so firstLine starts at
                // the top; drawLayout then draws the whole layout at that offset, not only this
                // page's lines.
                canvas.translate(pdfPageConfig.getMargin(), -firstLineTop + 1f);
                pageLayout.drawLayout(canvas);
                pdfDocument.finishPage(page);

                firstLine = (i == 0 ? 1 : i);
                sumHeight = (i == 0 ? 0 : bounds.height());
            }

            // Lines left after the loop, from firstLine to the last line, form the final page
            // unless they are all whitespace; with no lines at all nothing is drawn.
            int lastEffectLine = lineCount - 1;
            boolean isEmptyPage = true;
            for (int i = firstLine; i < lineCount; i++) {
                int start = pageLayout.getLineStart(i);
                int end = pageLayout.getLineEnd(i);
                CharSequence sequence = builder.subSequence(start, end);
                for (int j = 0; j < sequence.length(); ++j) {
                    if (!Character.isWhitespace(sequence.charAt(j))) {
                        isEmptyPage = false;
                        break;
                    }
                }
            }
            if (isEmptyPage) {
                AppLog.logMessage("PdfGenerator", "last page is empty...");
            } else {
                int firstLineTop = pageLayout.getLineTop(firstLine);
                AppLog.logMessage("PdfGenerator", "first line " + firstLine + " top is " + firstLineTop);

                int lastLineBottom = pageLayout.getLineBottom(lastEffectLine);
                AppLog.logMessage("PdfGenerator", "last line " + lastEffectLine + " bottom is " + lastLineBottom);

                int pageContentHeight = lastLineBottom - firstLineTop;
                AppLog.logMessage("PdfGenerator", "page content height is " + pageContentHeight + ", page height is " + pdfPageConfig.getPrintableHeight());
                if (pageContentHeight <= 0) {
                    pageContentHeight = pdfPageConfig.getPrintableHeight();
                }

                Rect rect = new Rect(0, 0, pdfPageConfig.getWidth(), pageContentHeight);
                rect.offset(0, pdfPageConfig.getMargin());
                PageInfo pageInfo = new PageInfo.Builder(pdfPageConfig.getWidth(), pdfPageConfig.getHeight(), 1).setContentRect(rect).create();
                PdfDocument.Page page = pdfDocument.startPage(pageInfo);
                Canvas canvas = page.getCanvas();
                canvas.translate(pdfPageConfig.getMargin(), -firstLineTop + 1f);
                pageLayout.drawLayout(canvas);
                pdfDocument.finishPage(page);
            }


        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Uses the same joining and paging as writeNotesWithLayout, but with the caller's own context
     * and theme, a TextPaint without the anti-alias flag, and each page drawn as an explicit line
     * range.
     */
    public static void writeNotesLegacy(Context context, PdfDocument pdfDocument, PdfPageConfig pdfPageConfig, SortField sortField, NoteEntity... notes) {
        try {
            SpannableStringBuilder builder = EditableFactory.getInstance().newEditable();

            for (NoteEntity note : notes) {
                if (SortField.CREATION == sortField) {
                    NoteFooterDecorator.applyFooter(context, builder, true, note.getCreationDate());
                } else if (SortField.MODIFICATION == sortField) {
                    NoteFooterDecorator.applyFooter(context, builder, true, note.getModificationDate());
                }
                Editable editable = NoteActions.loadEditable(note);
                NoteStyles.fixSpanFlags(editable);
                builder.append(editable);

                builder.append(StringUtil.lineSeparator).append(StringUtil.lineSeparator).append(StringUtil.lineSeparator);
            }
            int length = builder.length();
            if (length > 0) {
                builder.delete(length - 2, length);
            }

            TextPaint textPaint = new TextPaint();
            textPaint.setTypeface(FontManager.getTypeface(context));
            textPaint.setColor(ThemeUtils.getThemeValue(context, R.attr.textColorPrimary));
            textPaint.setTextSize(pdfPageConfig.getFontSize());
            textPaint.linkColor = ThemeUtils.getThemeValue(context, R.attr.colorAccent);

            PageLayout pageLayout = createPageLayout(builder, pdfPageConfig.getPrintableWidth(), textPaint);
            TextPaintUtils.configure(pageLayout.getPaint());
            updateSpans(context, pageLayout, textPaint.getTypeface(), builder, pdfPageConfig);

            int lineCount = pageLayout.getLineCount();
            AppLog.logMessage("PdfGenerator", "layout width is " + pageLayout.getWidth() + ", height is " + pageLayout.getHeight() + ", line count is " + lineCount + ", page height is " + pdfPageConfig.getPrintableHeight());

            Rect bounds = new Rect();
            int sumHeight = 0;
            int firstLine = 0;
            // Starts a new page once the summed line heights exceed the printable height
            for (int i = 0; i < lineCount; i++) {
                bounds.setEmpty();
                pageLayout.getLineBounds(i, bounds);
                // Logs every line's bounds, one message per line.
                AppLog.logMessage("PdfGenerator", i + " line bounds width is " + bounds.width() + ", bounds height is " + bounds.height() + ", line width is " + pageLayout.getLineWidth(i));
                sumHeight += bounds.height();
                if (sumHeight <= pdfPageConfig.getPrintableHeight()) {
                    continue;
                }

                int lastLine;
                if (i == 0) {
                    lastLine = 0;
                } else {
                    lastLine = i - 1;
                }

                boolean isEmptyPage = true;
                for (int ll = firstLine; ll <= lastLine; ll++) {
                    int start = pageLayout.getLineStart(ll);
                    int end = pageLayout.getLineEnd(ll);
                    CharSequence sequence = builder.subSequence(start, end);
                    for (int j = 0; j < sequence.length(); ++j) {
                        if (!Character.isWhitespace(sequence.charAt(j))) {
                            isEmptyPage = false;
                            break;
                        }
                    }
                }
                if (isEmptyPage) {
                    AppLog.logMessage("PdfGenerator", "empty page...");
                    firstLine = i;
                    sumHeight = bounds.height();
                    continue;
                }

                // Here the content rect covers the whole page, and the page is filled with the
                // theme's surface colour before the text is drawn.
                Rect rect = new Rect(0, 0, pdfPageConfig.getWidth(), pdfPageConfig.getHeight());
                PageInfo pageInfo = new PageInfo.Builder(pdfPageConfig.getWidth(), pdfPageConfig.getHeight(), 1).setContentRect(rect).create();
                PdfDocument.Page page = pdfDocument.startPage(pageInfo);
                Canvas canvas = page.getCanvas();
                canvas.drawColor(ThemeUtils.getThemeValue(context, R.attr.colorSurface));
                canvas.translate(pdfPageConfig.getMargin(), pdfPageConfig.getMargin());
                // Only lines firstLine to lastLine are drawn, offset inside the margins.
                pageLayout.drawLines(canvas, firstLine, lastLine);
                pdfDocument.finishPage(page);

                firstLine = (i == 0 ? 1 : i);
                sumHeight = (i == 0 ? 0 : bounds.height());
            }

            AppLog.logMessage("PdfGenerator", "first line is " + firstLine);

            // As in the main loop, the remaining lines form the last page unless they are all
            // whitespace.
            int lastEffectLine = lineCount - 1;
            boolean isEmptyPage = true;
            for (int i = firstLine; i < lineCount; i++) {
                int start = pageLayout.getLineStart(i);
                int end = pageLayout.getLineEnd(i);
                CharSequence sequence = builder.subSequence(start, end);
                for (int j = 0; j < sequence.length(); ++j) {
                    if (!Character.isWhitespace(sequence.charAt(j))) {
                        isEmptyPage = false;
                        break;
                    }
                }
            }
            if (isEmptyPage) {
                AppLog.logMessage("PdfGenerator", "last page is empty...");
            } else {
                Rect rect = new Rect(0, 0, pdfPageConfig.getWidth(), pdfPageConfig.getHeight());
                PageInfo pageInfo = new PageInfo.Builder(pdfPageConfig.getWidth(), pdfPageConfig.getHeight(), 1).setContentRect(rect).create();
                PdfDocument.Page page = pdfDocument.startPage(pageInfo);
                Canvas canvas = page.getCanvas();
                canvas.drawColor(ThemeUtils.getThemeValue(context, R.attr.colorSurface));
                canvas.translate(pdfPageConfig.getMargin(), pdfPageConfig.getMargin());
                // Draws from firstLine through the final line of the layout.
                pageLayout.drawLines(canvas, firstLine, lastEffectLine);
                pdfDocument.finishPage(page);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

}
