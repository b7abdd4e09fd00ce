/*
 * Static helpers that edit or read spans and text in Android Editable and Spanned objects. They
 * swap metric-affecting spans for a header span, insert plain text or a link at the cursor,
 * extract or delete the text a span covers, and open a URL span. Each helper wraps its work in a
 * try/catch that logs through AppLog, so bad offsets or detached spans end with the exception
 * logged instead of thrown. openLink uses getSpanText to pass a span's visible text along with
 * certain URLs.
 */
package com.telvira.android.component;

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

import com.telvira.android.edit.style.ExtendedRelativeHeaderSpan;
import com.telvira.android.edit.style.ExtendedURLSpan;
import app.util.IntentUtils;

import app.log.AppLog;

public class EditableUtils {

    public static void replaceSpans(Editable editable, ExtendedRelativeHeaderSpan span, int start, int end, int flags) {
        // A null or empty editable is left untouched.
        if (!TextUtils.isEmpty(editable)) {
            try {
                // getSpans returns every metric-affecting span that overlaps the range, including
                // ones that only partly overlap, and each is removed whole before the header span
                // is set.
                MetricAffectingSpan[] spans = editable.getSpans(start, end, MetricAffectingSpan.class);
                for (MetricAffectingSpan metricAffectingSpan : spans) {
                    editable.removeSpan(metricAffectingSpan);
                }
                editable.setSpan(span, start, end, flags);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    public static void removeMetricSpans(Editable editable, int start, int end) {
        if (!TextUtils.isEmpty(editable)) {
            try {
                // This is the same removal as in replaceSpans, but no replacement span is added.
                MetricAffectingSpan[] spans = editable.getSpans(start, end, MetricAffectingSpan.class);
                for (MetricAffectingSpan metricAffectingSpan : spans) {
                    editable.removeSpan(metricAffectingSpan);
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    public static CharSequence getSpanText(Spanned spanned, CharacterStyle span) {
        try {
            // A span that is not attached gives -1 for both start and end, so the check below
            // fails and "" is returned.
            int start = spanned.getSpanStart(span);
            int end = spanned.getSpanEnd(span);
            // Zero-length spans also fall through to the empty result.
            if (end > start) {
                return spanned.subSequence(start, end);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return "";
    }

    public static void insertText(Editable editable, String text) {
        if (!TextUtils.isEmpty(text)) {
            AppLog.logMessage("EditableHandler", "text is " + text);
            try {
                int start = Selection.getSelectionStart(editable);
                // With no selection, getSelectionStart gives -1, so the text is inserted at offset
                // 0.
                if (start < 0) {
                    start = 0;
                }
                editable.insert(start, text);
                // The caret moves past the inserted text, so inserting "abc" at 5 leaves it at 8.
                Selection.setSelection(editable, start + text.length());
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    public static void insertLink(Editable editable, String text, String url) {
        if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(url)) {
            AppLog.logMessage("EditableHandler", "url is " + url);
            try {
                int start = Selection.getSelectionStart(editable);
                if (start < 0) {
                    start = 0;
                }
                // Unlike insertText, this leaves the cursor where it was. The link span covers
                // exactly the inserted text, and the exclusive flags keep text typed at either
                // edge out of the link.
                editable.insert(start, text);
                editable.setSpan(new ExtendedURLSpan(url), start, start + text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    public static void openLink(Context context, Spannable spannable, URLSpan span) {
        try {
            String url = span.getURL();
            // URLs with this prefix go to a generic ACTION_VIEW intent that carries the span's
            // visible text as EXTRA_TEXT; all other URLs go through IntentUtils.openUrl.
            if (url.startsWith("cocoa")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.putExtra(Intent.EXTRA_TEXT, getSpanText(spannable, span));
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
            } else {
                IntentUtils.openUrl(context, url);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public static void deleteSpan(Spannable spannable, CharacterStyle span) {
        try {
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            SpannableStringBuilder builder = SpannableStringBuilder.valueOf(spannable);
            // The covered text is removed and the caret is placed where the span began. For a
            // detached span the offsets are -1, so delete throws and the exception is logged.
            builder.delete(start, end);
            Selection.setSelection(builder, start);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

}
