/*
 * Static helpers that edit spans and text in an Editable or Spannable while sparing
 * AttachmentSpan. Block and style removal skip or stop at attachments, and insertion avoids
 * placing text inside a paragraph that holds one. Each helper catches any exception and only logs
 * it, so a failed edit leaves the text in whatever state it had reached.
 */
package app.editor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.MetricAffectingSpan;
import android.text.style.URLSpan;

import app.log.AppLog;

import app.text.span.Paragraph;

import app.util.IntentUtils;
import app.util.StringUtil;

import com.telvira.android.edit.style.AttachmentSpan;

import com.telvira.android.edit.style.ExtendedRelativeHeaderSpan;
import com.telvira.android.edit.style.ExtendedURLSpan;

import org.apache.commons.lang3.StringUtils;

public abstract class SpanUtils {

    /**
     * Clears other size-affecting spans in start..end and sets the header span over that range; an
     * empty editable is left alone.
     */
    public static void setBlockSpan(Editable editable, ExtendedRelativeHeaderSpan span, int start, int end, int flags) {
        if (TextUtils.isEmpty(editable)) {
            return;
        }
        try {
            // Stops at the first AttachmentSpan in range without setting the new span. Spans removed
            // before reaching it stay removed.
            MetricAffectingSpan[] spans = editable.getSpans(start, end, MetricAffectingSpan.class);
            for (MetricAffectingSpan s : spans) {
                if (s instanceof AttachmentSpan) {
                    return;
                }
                editable.removeSpan(s);
            }
            // flags are passed through unchanged, so the caller picks how the span grows with
            // edits at its edges.
            editable.setSpan(span, start, end, flags);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * A span not attached to the text gives start and end of -1, so the end > start test fails and
     * "" is returned; an empty span range also gives "".
     */
    public static CharSequence getSpanText(Spanned spanned, CharacterStyle span) {
        try {
            int start = spanned.getSpanStart(span);
            int end = spanned.getSpanEnd(span);
            if (end > start) {
                return spanned.subSequence(start, end);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return "";
    }

    public static void insertText(Editable editable, String string) {
        if (TextUtils.isEmpty(string)) {
            return;
        }
        try {
            int selectionStart = Selection.getSelectionStart(editable);
            // No selection reads as -1; it is clamped to 0 so the text goes at the start.
            selectionStart = (selectionStart < 0 ? 0 : selectionStart);
            Paragraph lp = Paragraph.computeParagraph(editable, selectionStart);
            AttachmentSpan[] spans = editable.getSpans(lp.getStart(), lp.getEnd(), AttachmentSpan.class);
            // A paragraph holding an AttachmentSpan is written only before or after it, separated by
            // a line separator. If the cursor is inside that paragraph, nothing is inserted.
            // Example: cursor at paragraph start 10 with "abc" moves the cursor to 13, before the
            // separator.
            if (spans.length > 0) {
                if (selectionStart == lp.getStart()) {
                    // The separator after the text keeps the attachment paragraph intact.
                    editable.insert(selectionStart, TextUtils.concat(string, StringUtil.lineSeparator));
                    Selection.setSelection(editable, selectionStart + string.length());
                } else if (selectionStart == lp.getEnd()) {
                    // At paragraph end the text follows a new separator; the cursor is not moved
                    // here.
                    editable.insert(selectionStart, TextUtils.concat(StringUtil.lineSeparator, string));
                }
            } else {
                editable.insert(selectionStart, string);
                Selection.setSelection(editable, selectionStart + string.length());
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Inserts key as visible text carrying an ExtendedURLSpan to value, and does nothing if either
     * is empty. Attachment paragraphs get the same start and end rule as insertText.
     */
    public static void insertLink(Editable editable, String key, String value) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }
        try {
            int selectionStart = Selection.getSelectionStart(editable);
            selectionStart = (selectionStart < 0 ? 0 : selectionStart);
            Paragraph lp = Paragraph.computeParagraph(editable, selectionStart);
            AttachmentSpan[] spans = editable.getSpans(lp.getStart(), lp.getEnd(), AttachmentSpan.class);
            if (spans.length > 0) {
                SpannableStringBuilder stringBuilder = new SpannableStringBuilder(key);
                stringBuilder.setSpan(new ExtendedURLSpan(value), 0, stringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (selectionStart == lp.getStart()) {
                    editable.insert(selectionStart, TextUtils.concat(stringBuilder, StringUtil.lineSeparator));
                    // Example: key "docs" at paragraph start 5 leaves the cursor at 9, just before
                    // the separator.
                    Selection.setSelection(editable, selectionStart + stringBuilder.length());
                } else if (selectionStart == lp.getEnd()) {
                    editable.insert(selectionStart, TextUtils.concat(StringUtil.lineSeparator, stringBuilder));
                }
            } else {
                editable.insert(selectionStart, key);
                // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge out of the link.
                editable.setSpan(new ExtendedURLSpan(value), selectionStart, selectionStart + key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public static void openLink(Context context, Spannable spannable, URLSpan urlSpan) {
        try {
            String url = urlSpan.getURL();
            // Case-insensitive scheme prefix check. Such links go straight to an ACTION_VIEW
            // intent carrying the linked text as EXTRA_TEXT, and all other URLs go through
            // IntentUtils.openUrl.
            if (StringUtils.startsWithIgnoreCase(url, "cocoa")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.putExtra(Intent.EXTRA_TEXT, getSpanText(spannable, urlSpan));
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
            } else {
                IntentUtils.openUrl(context, url);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Unlike setBlockSpan, this skips attachments and keeps going, removing every other
     * size-affecting span in range.
     */
    public static void removeSpans(Editable editable, int start, int end) {
        if (TextUtils.isEmpty(editable)) {
            return;
        }
        try {
            MetricAffectingSpan[] spans = editable.getSpans(start, end, MetricAffectingSpan.class);
            for (MetricAffectingSpan metricAffectingSpan : spans) {
                if (!(metricAffectingSpan instanceof AttachmentSpan)) {
                    editable.removeSpan(metricAffectingSpan);
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public static void deleteSpan(Spannable spannable, CharacterStyle span) {
        try {
            // An unattached span gives -1 here, which makes delete throw; the exception is logged.
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            // valueOf returns the same object only when it is already a SpannableStringBuilder;
            // otherwise the deletion and selection happen on a copy the caller never sees.
            SpannableStringBuilder spannableStringBuilder = SpannableStringBuilder.valueOf(spannable);
            spannableStringBuilder.delete(start, end);
            Selection.setSelection(spannableStringBuilder, start);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public static void removeCharacterStyles(Spannable spannable, int start, int end) {
        try {
            // Broader than removeSpans: every character style except AttachmentSpan goes, not just
            // size-affecting ones.
            for (CharacterStyle span : spannable.getSpans(start, end, CharacterStyle.class)) {
                if (!(span instanceof AttachmentSpan)) {
                    spannable.removeSpan(span);
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
