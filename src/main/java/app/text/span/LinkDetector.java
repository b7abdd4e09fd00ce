/*
 * Marks URLs in text as clickable. Every match of FileNameResolver.URL_PATTERN gets a URLSpan over
 * the matched range, unless getSpans already reports a URLSpan there, so a second run over the
 * same text adds none. A failure on one match is logged, and the scan moves on to the next match.
 */
package app.text.span;

import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;

import app.log.AppLog;

import app.util.FileNameResolver;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class LinkDetector {

    public static void linkify(Spannable editableText) {
        if (TextUtils.isEmpty(editableText)) {
            return;
        }

        Pattern pattern = FileNameResolver.URL_PATTERN;
        Matcher matcher = pattern.matcher(editableText);
        while (matcher.find()) {
            int start = matcher.start(0);
            int end = matcher.end(0);
            AppLog.logMessage("LinkDetector", "find a url, start is "
                    + start + ", end is " + end + ", length is " + editableText.length());

            try {
                CharSequence url = editableText.subSequence(start, end);
                AppLog.logMessage("LinkDetector", "url is " + url);

                URLSpan[] urlSpans = editableText.getSpans(start, end, URLSpan.class);
                if (urlSpans.length == 0) {
                    // Exclusive-exclusive flags keep text typed right at either edge out of the
                    // link.
                    editableText.setSpan(new URLSpan(url.toString()),
                            start,
                            end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }
}
