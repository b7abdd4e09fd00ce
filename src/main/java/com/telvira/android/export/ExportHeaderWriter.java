/*
 * Builds a three-line header in a separate SpannableStringBuilder and inserts it at offset 0 of
 * the given Editable. The lines are a bold, enlarged date, a smaller tertiary-coloured line, and a
 * horizontal rule. Before the insert, leading-margin spans on the first paragraph whose start is
 * inclusive are re-set as exclusive, so they do not take in the header. Exceptions are logged
 * rather than thrown.
 */
package com.telvira.android.export;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import app.appearance.ThemeColors;
import app.log.AppLog;
import app.text.span.Paragraph;
import app.util2.DateFormatUtils;

import com.telvira.android.R;
import app.settings.AppSettings;
import com.telvira.android.attachment.AttachmentDetector;
import com.telvira.android.edit.style.ExtendedHorizontalRuleSpan;
import com.telvira.android.edit.style.ExtendedLeadingMarginSpan;
import app.util.StringUtil;

public class ExportHeaderWriter {
    
    /**
     * Any exception from building or inserting is logged and swallowed, so callers get no signal
     * that the header is missing.
     */
    public static void insertHeader(Editable editable, boolean hasWebsite) {
        try {
            insertHeaderSpans(editable, hasWebsite);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private static void insertHeaderSpans(Editable editable, boolean hasWebsite) {
        SpannableStringBuilder builder = new SpannableStringBuilder();

        // Date; right-aligned
        String date = DateFormatUtils.formatDate(System.currentTimeMillis(), AppSettings.getDateFormat());
        builder.append(date);
        // The size, bold and alignment spans cover only 0 to the date's length. The line separator
        // is appended afterwards, so it falls outside these exclusive spans.
        builder.setSpan(new RelativeSizeSpan(1.2f), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new StyleSpan(Typeface.BOLD), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(StringUtil.lineSeparator);

        // Website or date line; right-aligned, small, tertiary colour
        int brandStart = builder.length();
        String brand = hasWebsite ? "notesapp.example" : DateFormatUtils.formatDate(System.currentTimeMillis(), "");
        builder.append(brand);
        builder.setSpan(new RelativeSizeSpan(0.7f), brandStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(ThemeColors.resolveColor(R.attr.textColorTertiary)), brandStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(StringUtil.lineSeparator);

        // Horizontal rule
        int ruleStart = builder.length();
        // The framework rejects a zero-length SPAN_EXCLUSIVE_EXCLUSIVE span, so the rule span is
        // anchored on a single zero-width space that takes no visible room.
        builder.append(AttachmentDetector.ZERO_WIDTH_SPACE);
        builder.setSpan(new ExtendedHorizontalRuleSpan(), ruleStart, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(StringUtil.lineSeparator);

        // Make the first paragraph's leading margin spans exclusive so they don't spread over the inserted header
        try {
            // Only the paragraph at offset 0 is examined, because only spans starting there can
            // grow over text inserted at 0.
            Paragraph paragraph = Paragraph.findParagraph(editable, 0);
            ExtendedLeadingMarginSpan[] spans = editable.getSpans(paragraph.getStart(), paragraph.getEnd(), ExtendedLeadingMarginSpan.class);
            for (ExtendedLeadingMarginSpan span: spans) {
                int flags = editable.getSpanFlags(span);
                // With an inclusive start, text inserted at the span's start becomes part of the
                // span. Spans whose start is already exclusive are left as they are.
                if (Spannable.SPAN_INCLUSIVE_EXCLUSIVE == flags || Spannable.SPAN_INCLUSIVE_INCLUSIVE == flags) {
                    int start = editable.getSpanStart(span);
                    int end = editable.getSpanEnd(span);
                    // Span flags cannot be changed in place, so the span is removed and set again
                    // on the same range with exclusive flags.
                    editable.removeSpan(span);
                    editable.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        } catch (Exception e) {
            // A failure while adjusting flags is logged, and the header is still inserted below.
            AppLog.logException(e);
        }

        // Insert the built string at the beginning of the editable
        editable.insert(0, builder);
    }
    
}
