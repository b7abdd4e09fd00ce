/*
 * Converts spanned editor text into Markdown text. spansToMarkdown copies the input and
 * re-attaches its font spans as inclusive. It then walks a snapshot of the copy's character styles
 * once, removing each recognized span and inserting the matching Markdown syntax at that span's
 * current bounds. insertLineMarker places the markers that belong at a line start. A failure on
 * one span is logged and that span gets no markup; at the end all spans and zero-width spaces are
 * stripped. notesToMarkdown runs this for each note and joins the results, while escapeJs escapes
 * text for ECMAScript string literals.
 */
package app.markdown;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import com.telvira.android.attachment.AttachmentDetector;
import com.telvira.android.edit.style.ExtendedAttachmentSpan;
import com.telvira.android.edit.style.ExtendedChecklistSpan;
import com.telvira.android.edit.style.ExtendedCodeBlockSpan;
import com.telvira.android.edit.style.ExtendedDrawableSpan;
import com.telvira.android.edit.style.ExtendedFileSpan;
import com.telvira.android.edit.style.ExtendedHorizontalRuleSpan;
import com.telvira.android.edit.style.ExtendedInlineCodeSpan;
import com.telvira.android.edit.style.ExtendedListSpan;
import com.telvira.android.edit.style.ExtendedNumberedListSpan;
import com.telvira.android.edit.style.ExtendedQuoteBlockSpan;
import com.telvira.android.edit.style.ExtendedRelativeHeaderSpan;
import com.telvira.android.edit.style.ExtendedURLSpan;
import com.telvira.android.entity.NoteEntity;

import app.log.AppLog;
import app.notes.text.NoteActions;
import app.util.StringUtil;

import java.io.File;

import org.apache.commons.text.StringEscapeUtils;

/**
 * markdown 生成类
 */
public abstract class MarkdownGenerator {

  /**
   * Escapes the text with the commons-text ECMAScript rules; if escaping throws, the exception is
   * logged and the input is returned unchanged.
   */
  public static String escapeJs(String content) {
    String escapedString = null;
    try {
      escapedString = StringEscapeUtils.escapeEcmaScript(content);
    } catch (Exception e) {
      AppLog.logException(e);
      escapedString = content;
    }
    return escapedString;
  }


  /**
   * 编辑文本转文本
   */
  public static Editable toMarkdown(Editable editable) {
    // Passes true for useShortPath, so images and attachments are written relative to an assets
    // folder rather than as absolute file paths.
    return spansToMarkdown(true, editable);
  }


  /**
   * Works on a copy, so the caller's editable keeps its spans. useShortPath picks assets-relative
   * links for images and attachments instead of absolute paths with each space written as %20.
   */
  private static Editable spansToMarkdown(boolean useShortPath, Editable editable){

    // A null or empty input is returned as is, so a null input gives back null.
    if (TextUtils.isEmpty(editable)) {
      return editable;
    }

    SpannableStringBuilder dup = new SpannableStringBuilder(editable);

    //修复
    int length = dup.length();
    // 先循环修复span
    MetricAffectingSpan[] fontSpans = dup.getSpans(0, length, MetricAffectingSpan.class);
    // Re-attaches font spans as inclusive-inclusive, so markers later inserted at their edges
    // widen the span instead of landing outside it; line-start markers are kept outside them.
    for (MetricAffectingSpan span : fontSpans) {
      int spanStart = dup.getSpanStart(span);
      int spanEnd = dup.getSpanEnd(span);
      // getSpanStart and getSpanEnd return -1 for a span that is no longer attached, so such spans
      // are skipped.
      if (spanStart < 0 || spanEnd < 0) {
        continue;
      }
      try {
        dup.removeSpan(span);
        dup.setSpan(span, spanStart, spanEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
      } catch (Exception e) {
        AppLog.logException(e);
      }
    }

    // 替换
    CharacterStyle[] spans = dup.getSpans(0, dup.length(), CharacterStyle.class);
    // The array is a snapshot taken once before any edit. Each span's start and end are read again
    // inside the loop because every earlier insert shifts the positions of the spans after it.
    String value = "";
    try {
      for (CharacterStyle span : spans) {
        if (span instanceof ExtendedRelativeHeaderSpan) {
          RelativeSizeSpan relativeSizeSpan = (ExtendedRelativeHeaderSpan) span;
          int spanStart = dup.getSpanStart(relativeSizeSpan);
          if (spanStart < 0) {
            continue;
          }
          try {
            dup.removeSpan(relativeSizeSpan);
            // Only these three exact size factors become heading markers; for example, 1.5f yields
            // "## ". A header span with any other size is still removed but gets no marker, so its
            // text stays plain.
            if (1.75f == relativeSizeSpan.getSizeChange()) {
              value = "# ";
              insertLineMarker(dup, spanStart, value);
            } else if (1.5f == relativeSizeSpan.getSizeChange()) {
              value = "## ";
              insertLineMarker(dup, spanStart, value);
            } else if (1.25f == relativeSizeSpan.getSizeChange()) {
              value = "### ";
              insertLineMarker(dup, spanStart, value);
            }
          } catch (Exception e) {
            AppLog.logException(e);
          }

        } else if (span instanceof ExtendedListSpan) {
          int spanStart = dup.getSpanStart(span);
          if (spanStart < 0) {
            continue;
          }
          try {
            dup.removeSpan(span);
            value = "- ";
            insertLineMarker(dup, spanStart, value);
          } catch (Exception e) {
            AppLog.logException(e);
          }
        } else if (span instanceof ExtendedNumberedListSpan) {
          ExtendedNumberedListSpan numberedSpan = (ExtendedNumberedListSpan) span;
          int spanStart = dup.getSpanStart(span);
          if (spanStart < 0) {
            continue;
          }
          try {
            dup.removeSpan(span);
            // The number comes from the span itself, so a span numbered 3 gives "3. " whatever its
            // place in the list.
            value = numberedSpan.getNumber() + ". ";
            insertLineMarker(dup, spanStart, value);
          } catch (Exception e) {
            AppLog.logException(e);
          }
        } else if (span instanceof ExtendedChecklistSpan) {
          ExtendedChecklistSpan checklistSpan = (ExtendedChecklistSpan) span;
          int spanStart = dup.getSpanStart(span);
          if (spanStart < 0) {
            continue;
          }
          try {
            dup.removeSpan(span);
            value = checklistSpan.isChecked() ? "- [x] " : "- [ ] ";
            insertLineMarker(dup, spanStart, value);
          } catch (Exception e) {
            AppLog.logException(e);
          }
        } else if (span instanceof ExtendedQuoteBlockSpan) {
          int spanStart = dup.getSpanStart(span);
          if (spanStart < 0) {
            continue;
          }
          try {
            dup.removeSpan(span);
            value = "> ";
            insertLineMarker(dup, spanStart, value);
          } catch (Exception e) {
            AppLog.logException(e);
          }
        } else if (span instanceof ExtendedInlineCodeSpan) {
          int spanStart = dup.getSpanStart(span);
          int spanEnd = dup.getSpanEnd(span);
          if (spanStart < 0 || spanEnd < 0) {
            continue;
          }
          try {
            dup.removeSpan(span);
            // The closing mark goes in at the end before the opening mark goes in at the start.
            // Inserting at the start first would shift the text by one and leave spanEnd one
            // character short. For example, code over [4,9) gets a backtick at 9 and then one at
            // 4, wrapping all five characters.
            dup.insert(spanEnd, "`");
            dup.insert(spanStart, "`");
          } catch (Exception e) {
            AppLog.logException(e);
          }
        } else if (span instanceof ExtendedCodeBlockSpan) {
          int spanStart = dup.getSpanStart(span);
          int spanEnd = dup.getSpanEnd(span);
          if (spanStart < 0 || spanEnd < 0) {
            continue;
          }
          try {
            dup.removeSpan(span);
            value = StringUtil.lineSeparator;
            // Each fence is put on its own line by a line separator between the fence and the
            // code. The end is again written first so spanStart stays valid.
            dup.insert(spanEnd, value + "```");
            dup.insert(spanStart, "```" + value);
          } catch (Exception e) {
            AppLog.logException(e);
          }
        } else if (span instanceof ExtendedHorizontalRuleSpan) {
          int spanStart = dup.getSpanStart(span);
          if (spanStart < 0) {
            continue;
          }
          try {
            dup.removeSpan(span);
            value = "- - -";
            insertLineMarker(dup, spanStart, value);
          } catch (Exception e) {
            AppLog.logException(e);
          }
        } else if (span instanceof ExtendedDrawableSpan) {
          ExtendedDrawableSpan imageSpan = (ExtendedDrawableSpan) span;
          int spanStart = dup.getSpanStart(span);
          if (spanStart < 0) {
            continue;
          }
          try {
            dup.removeSpan(imageSpan);
            // A missing label becomes empty alt text. With useShortPath, an image at
            // /data/img/cat.png labelled "cat" becomes "![cat](assets/cat.png)"; otherwise the
            // absolute path is used, with spaces written as %20.
            value = imageSpan.getLabel();
            if (TextUtils.isEmpty(value)) {
              value = "";
            }
            File file = new File(imageSpan.getText());
            if (!useShortPath) {
              value = "![" + value + "](" + file.getAbsolutePath().replaceAll(" ", "%20") + ")";
              dup.insert(spanStart, value);
            } else {
              value = "![" + value + "](assets/" + file.getName() + ")";
              dup.insert(spanStart, value);
            }
          } catch (Exception e) {
            AppLog.logException(e);
          }
        } else if (span instanceof ExtendedAttachmentSpan) {
          ExtendedFileSpan attachmentSpan = (ExtendedAttachmentSpan) span;
          int spanStart = dup.getSpanStart(span);
          if (spanStart < 0) {
            continue;
          }
          try {
            dup.removeSpan(attachmentSpan);
            File file = new File(attachmentSpan.getPath());
            // The short form keeps only the file name in square brackets, for example
            // "[assets/report.pdf]". The long form uses image syntax labelled File, with the
            // absolute path and spaces written as %20.
            if (useShortPath) {
              value = "[assets/" + file.getName() + "]";
              dup.insert(spanStart, value);
            } else {
              value = "![File](" + file.getAbsolutePath().replaceAll(" ", "%20") + ")";
              dup.insert(spanStart, value);
            }
          } catch (Exception e) {
            AppLog.logException(e);
          }
        } else if (span instanceof ExtendedURLSpan) {
          URLSpan urlSpan = (ExtendedURLSpan) span;
          int spanStart = dup.getSpanStart(urlSpan);
          int spanEnd = dup.getSpanEnd(urlSpan);
          if (spanStart < 0 || spanEnd < 0) {
            continue;
          }
          try {
            dup.removeSpan(urlSpan);
            // The span's visible text becomes the link text: "](url)" is inserted after it first,
            // then "[" before it.
            dup.insert(spanEnd, "](" + urlSpan.getURL() + ")");
            dup.insert(spanStart, "[");
          } catch (Exception e) {
            AppLog.logException(e);
          }
        } else if (span instanceof StyleSpan) {
          StyleSpan styleSpan = (StyleSpan) span;
          int spanStart = dup.getSpanStart(span);
          int spanEnd = dup.getSpanEnd(span);
          if (spanStart < 0 || spanEnd < 0) {
            continue;
          }
          try {
            dup.removeSpan(span);
            // The span is removed before the emptiness check. Text made only of Unicode category C
            // characters, such as control or format characters, therefore loses its style without
            // getting markers.
            String content = String.valueOf(dup.subSequence(spanStart, spanEnd));
            if (content.replaceAll("\\p{C}", "").isEmpty()) {
              AppLog.logMessage("MarkdownGenerator", "span content is empty...");
              continue;
            }
            if (Typeface.BOLD == styleSpan.getStyle()) {
              AppLog.logMessage("MarkdownGenerator", "bold span, location is " + spanStart + ", " + spanEnd);
              //为什么标题可以加粗出来，现在通过判断是不是Heading Span加以排除
              RelativeSizeSpan[] relativeSizeSpans = dup.getSpans(spanStart, spanEnd, ExtendedRelativeHeaderSpan.class);
              // Bold text that overlaps a header span still attached at this point gets no "**",
              // so heading text is not also marked bold. Styles other than bold, italic and bold
              // italic are dropped without markers.
              if (relativeSizeSpans.length != 0) {
                continue;
              }
              value = "**";
              dup.insert(spanEnd, value);
              dup.insert(spanStart, value);
            } else if (Typeface.ITALIC == styleSpan.getStyle()) {
              AppLog.logMessage("MarkdownGenerator", "italic span, location is " + spanStart + ", " + spanEnd);
              value = "*";
              dup.insert(spanEnd, value);
              dup.insert(spanStart, value);
            } else if (Typeface.BOLD_ITALIC == styleSpan.getStyle()) {
              AppLog.logMessage("MarkdownGenerator", "bold and italic span, location is " + spanStart + ", " + spanEnd);
              value = "***";
              dup.insert(spanEnd, value);
              dup.insert(spanStart, value);
            }
          } catch (Exception e) {
            AppLog.logException(e);
          }
        } else if (span instanceof UnderlineSpan) {
          int spanStart = dup.getSpanStart(span);
          int spanEnd = dup.getSpanEnd(span);
          AppLog.logMessage("MarkdownGenerator", "underline span, location is " + spanStart + ", " + spanEnd);
          if (spanStart < 0 || spanEnd < 0) {
            continue;
          }
          try {
            dup.removeSpan(span);
            String content = String.valueOf(dup.subSequence(spanStart, spanEnd));
            if (content.replaceAll("\\p{C}", "").isEmpty()) {
              AppLog.logMessage("MarkdownGenerator", "span content is empty...");
              continue;
            }

            value = "__";
            dup.insert(spanEnd, value);
            dup.insert(spanStart, value);
          } catch (Exception e) {
            AppLog.logException(e);
          }
        } else if (span instanceof StrikethroughSpan) {
          int spanStart = dup.getSpanStart(span);
          int spanEnd = dup.getSpanEnd(span);
          AppLog.logMessage("MarkdownGenerator", "strikethrough span, location is " + spanStart + ", " + spanEnd);
          if (spanStart < 0 || spanEnd < 0) {
            continue;
          }
          try {
            dup.removeSpan(span);
            String content = String.valueOf(dup.subSequence(spanStart, spanEnd));
            if (content.replaceAll("\\p{C}", "").isEmpty()) {
              AppLog.logMessage("MarkdownGenerator", "span content is empty...");
              continue;
            }
            value = "~~";
            dup.insert(spanEnd, value);
            dup.insert(spanStart, value);
          } catch (Exception e) {
            AppLog.logException(e);
          }
        }

      }
    } catch (Exception e) {
      AppLog.logException(e);
    }

    try {
      // Clearing drops every span still attached, including types with no branch above, so only
      // text remains. Zero-width spaces are then removed from that text. If this step throws, the
      // failure is logged and dup is returned as it stands.
      dup.clearSpans();
      StringUtil.removeAllOccurrences(dup, AttachmentDetector.ZERO_WIDTH_SPACE);// remove unwanted string.
    } catch (Exception e) {
      AppLog.logException(e);
    }

    return dup;
  }

  /**
   * Inserts a line-start marker while keeping inclusive font spans from covering it. Inserting at
   * a span's inclusive start grows that span over the marker, and an inclusive end at the same
   * spot grows too. Example: inserting "## " (three characters) at 10 turns a span [10,20] into
   * [10,23], which is reset to [13,23]. A span [5,10] becomes [5,13] and is reset to [5,10]. Flags
   * are kept in both cases.
   */
  private static void insertLineMarker(SpannableStringBuilder dup, int where, String marker) {
    dup.insert(where, marker);
    int markerEnd = where + marker.length();
    for (MetricAffectingSpan span : dup.getSpans(where, markerEnd, MetricAffectingSpan.class)) {
      int start = dup.getSpanStart(span);
      int end = dup.getSpanEnd(span);
      int flags = dup.getSpanFlags(span);
      if (start == where) {
        dup.setSpan(span, markerEnd, end, flags);
      } else if (end == markerEnd) {
        dup.setSpan(span, start, where, flags);
      }
    }
  }

  /**
   * Each note is loaded into an editable, converted with the given path mode and appended followed
   * by a line separator. Notes whose result is null or empty are skipped, and no arguments give an
   * empty string.
   */
  public static String notesToMarkdown(boolean useShortPath,NoteEntity... noteEntities) {
    StringBuilder builder = new StringBuilder();
    Editable editable = null;

    for (NoteEntity noteEntity : noteEntities) {
      editable = spansToMarkdown(useShortPath,NoteActions.loadEditable(noteEntity));
      if (TextUtils.isEmpty(editable)) {
        continue;
      }
      builder.append(editable).append(StringUtil.lineSeparator);
    }
    // Deletes only the builder's last character, which ends the separator appended after the final
    // note.
    if (builder.length() > 0) {
      builder.delete(builder.length() - 1, builder.length());
    }
    return builder.toString();
  }
}
