package app.editor;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;

import androidx.biometric.R;

import app.log.AppLog;
import app.notes.text.ThemeUtils;
import app.span.HighlightSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchHighlighter {

  private int spanIndex;

  public boolean hasHighlights(Editable editable) {
    HighlightSpan[] spans = editable.getSpans(0, editable.length(), HighlightSpan.class);
    return spans.length > 0;
  }

  public void clearHighlights(Editable editable) {
    if (TextUtils.isEmpty(editable)) {
      return;
    }

    try {
      int viewStart = 0;
      int viewEnd = editable.length();
      HighlightSpan[] spans = editable.getSpans(viewStart, viewEnd, HighlightSpan.class);
      for (HighlightSpan span : spans) {
        editable.removeSpan(span);
      }
    } catch (Exception e) {
      AppLog.logException(e);
    }
  }

  public int nextHighlight(Editable editable) {
    if (TextUtils.isEmpty(editable)) {
      return spanIndex;
    }

    spanIndex++;
    int selection = spanIndex;

    HighlightSpan[] spans = editable.getSpans(0, editable.length(), HighlightSpan.class);
    // The index moves first and is rolled back when it falls outside the span array; with 3 spans
    // at index 2, next leaves it at 2.
    if (selection >= 0 && spans.length > selection) {
      return editable.getSpanStart(spans[selection]);
    } else {
      spanIndex--;
      return spans.length > spanIndex ? editable.getSpanStart(spans[spanIndex]) : spanIndex;
    }
  }

  public int previousHighlight(Editable editable) {
    if (TextUtils.isEmpty(editable)) {
      return spanIndex;
    }

    spanIndex--;
    int selection = spanIndex;

    HighlightSpan[] spans = editable.getSpans(0, editable.length(), HighlightSpan.class);
    // At index 0 the decrement is undone, so the index never goes below 0.
    if (selection >= 0 && spans.length > selection) {
      return editable.getSpanStart(spans[selection]);
    } else {
      spanIndex++;
      return spans.length > spanIndex ? editable.getSpanStart(spans[spanIndex]) : spanIndex;
    }
  }

  public void highlightMatches(Context context, Editable editable, CharSequence searchText) {
    if (TextUtils.isEmpty(editable) || TextUtils.isEmpty(searchText)) {
      return;
    }

    // Leading and trailing spaces are dropped; a query of only spaces highlights nothing.
    String searchQuery = String.valueOf(searchText).trim();
    if (searchQuery.length() <= 0) {
      return;
    }

    // The query is matched as literal text, so characters such as "." or "(" match themselves;
    // any exception is only logged.
    try {
      // current editable text instance
      CharSequence text = editable;

      // the search query pattern we want to find
      Pattern pattern = Pattern.compile(Pattern.quote(searchQuery), Pattern.CASE_INSENSITIVE);

      // create a matcher for the text with the pattern
      Matcher matcher = pattern.matcher(text);

      // a theme color to highlight text
      int backgroundColor = ThemeUtils.getThemeValue(context, R.attr.colorAccent);
      int foregroundColor = ThemeUtils.getThemeValue(context, com.telvira.android.R.attr.colorOnAccent);

      while (matcher.find()) {
        // start/end indices of the matched substring
        int start = matcher.start();
        int end = matcher.end();

        // highlight the substring unless it is already highlighted
        HighlightSpan[] existingSpans = editable.getSpans(start, end, HighlightSpan.class);
        // A match that overlaps any existing highlight is skipped, so calling this again adds no
        // duplicate spans.
        if (existingSpans.length == 0) {
          // a new highlighting span for matched substring
          Object span = new HighlightSpan(backgroundColor, foregroundColor);
          editable.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
      }
    } catch (Exception e) {
      AppLog.logException(e);
    }
  }

  public int firstHighlight(Editable editable) {
    // Resets navigation to the first span; with no spans this returns 0.
    spanIndex = 0;
    int selection = spanIndex;

    // Return the start of the first highlighting span.
    HighlightSpan[] spans = editable.getSpans(0, editable.length(), HighlightSpan.class);

    if (spans.length > 0) {
      return editable.getSpanStart(spans[selection]);
    }

    return selection;
  }
}
