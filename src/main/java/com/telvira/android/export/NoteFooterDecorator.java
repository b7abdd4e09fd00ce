/*
 * Adds a styled footer block to an editable note text, at its end or at its start. The block holds
 * a date-time line in the secondary text colour, a smaller line in the tertiary colour, and a
 * horizontal rule drawn on a zero-width space, each followed by a line separator; both text lines
 * are aligned to the opposite side. Before the block is inserted, inclusive leading-margin spans
 * on the first paragraph are made exclusive. applyFooter is the entry point and logs any exception
 * rather than passing it on.
 */
package com.telvira.android.export;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import com.telvira.android.R;
import com.telvira.android.attachment.AttachmentDetector;
import com.telvira.android.edit.style.ExtendedHorizontalRuleSpan;
import com.telvira.android.edit.style.ExtendedLeadingMarginSpan;

import app.log.AppLog;
import app.notes.text.ThemeUtils;
import app.premium.PremiumHelper;
import app.text.span.Paragraph;
import app.util.StringUtil;
import app.util2.DateFormatUtils;

public abstract class NoteFooterDecorator {

    /**
     * touchBottom true appends the footer after the existing text; false inserts it at offset 0,
     * ahead of the first paragraph.
     */
    public static void applyFooter(Context context, Editable editable, boolean touchBottom, long timestamp) {
        try {
            buildFooter(context, editable, touchBottom, timestamp);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private static void buildFooter(Context context, Editable editable, boolean appendToBottom, long timestamp) {
        String versionDateTime = DateFormatUtils.formatDate(1, timestamp);
        SpannableStringBuilder spannableString = new SpannableStringBuilder(versionDateTime);
        // A relative size of 1 keeps the date line at the surrounding text size, while the second
        // line is shrunk to 0.85.
        spannableString.setSpan(new RelativeSizeSpan(1), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.NORMAL), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(ThemeUtils.getThemeValue(context, R.attr.textColorSecondary)), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.append(StringUtil.lineSeparator);
        int start = spannableString.length();
        // Premium users get the full weekday name for the timestamp from the "EEEE" pattern;
        // everyone else gets the fixed "notes.example" text.
        String suffix = PremiumHelper.isPremium() ? DateFormatUtils.formatWithPattern(timestamp, "EEEE") : "notes.example";
        spannableString.append(suffix);
        spannableString.setSpan(new RelativeSizeSpan(0.85f), start, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(ThemeUtils.getThemeValue(context, R.attr.textColorTertiary)), start, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // This alignment span starts at 0, so it covers both the date line and the second line.
        spannableString.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.append(StringUtil.lineSeparator);
        start = spannableString.length();
        // The zero-width space gives the rule span one character to attach to without adding
        // visible text.
        spannableString.append(AttachmentDetector.ZERO_WIDTH_SPACE);
        spannableString.setSpan(new ExtendedHorizontalRuleSpan(), start, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.append(StringUtil.lineSeparator);
        try {
            // Leading margin spans of the first paragraph are made exclusive so they do not grow over the footer
            Paragraph paragraph = Paragraph.computeParagraph(editable, 0);
            for (ExtendedLeadingMarginSpan span : editable.getSpans(paragraph.getStart(), paragraph.getEnd(), ExtendedLeadingMarginSpan.class)) {
                int flag = editable.getSpanFlags(span);
                // Only flags with an inclusive start are changed; the span is removed and set
                // again over the same start and end, so only its flag differs.
                if (Spanned.SPAN_INCLUSIVE_EXCLUSIVE == flag || Spanned.SPAN_INCLUSIVE_INCLUSIVE == flag) {
                    int spanStart = editable.getSpanStart(span);
                    int spanEnd = editable.getSpanEnd(span);
                    editable.removeSpan(span);
                    editable.setSpan(span, spanStart , spanEnd , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        // The span flags are changed before this insertion, because text inserted at offset 0
        // would otherwise be taken into spans that include their start.
        if (appendToBottom) {
            editable.append(spannableString);
        } else {
            editable.insert(0, spannableString);
        }
    }

}
