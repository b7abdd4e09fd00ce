/*
 * Places attachments into a TextView's editable note text as spans. Images load through Glide. On
 * success the image becomes a drawable span over a single zero-width space on its own line. On
 * failure, if the file exists, the item falls back to a file attachment span. insertAttachment
 * chooses between image and file by MIME category. refreshAttachments and updateSpan re-resolve
 * spans already in the text against the note's attachment directory and then reload them. Each
 * placement removes non-attachment leading-margin spans from the paragraph and adds line
 * separators so the attachment stands alone on its line.
 */
package com.telvira.android.attachment;

import app.util2.MimeTypes;
import app.glide.GlideOptionsGenerator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.telvira.android.edit.style.AttachmentSpan;
import app.log.AppLog;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import app.text.span.LinkDetector;
import app.text.span.Paragraph;
import com.bumptech.glide.request.target.Target;
import app.notes.text.ThemeUtils;
import app.util.DrawableHelper;
import app.util.StringUtil;
import app.util.ViewHelper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.LeadingMarginSpan;
import android.text.style.ReplacementSpan;
import android.widget.TextView;

import com.telvira.android.R;
import com.telvira.android.edit.style.ExtendedAttachmentSpan;
import com.telvira.android.edit.style.ExtendedDrawableSpan;
import com.telvira.android.edit.style.ExtendedFileSpan;
import com.telvira.android.edit.style.ExtendedInlineCodeSpan;
import com.telvira.android.entity.NoteEntity;

import java.io.File;

public class AttachmentDetector {

  /**
   * Used only to resolve span file names into paths under this note's attachment directory.
   */
  private NoteEntity note;

  /**
   * The single character U+200B; every placed attachment span covers exactly one of these, giving
   * it a text position with no visible glyph.
   */
  public static final String ZERO_WIDTH_SPACE = Character.toString('\u200b');

  public AttachmentDetector(NoteEntity note) {
    this.note = note;
  }

  /**
   * Returns the insertion offset, treating a missing selection (negative start) as 0. If the
   * cursor's line has text and does not begin with a separator, a separator is inserted at the
   * cursor and the offset after it is returned. Example: cursor at 5 on the line "hello" spanning
   * 0..5 inserts a separator at 5 and returns 6. Empty lines, whether zero length or holding only
   * a separator, are left unchanged.
   */
  private int adjustCursorOffset(TextView textView) {
    int offset = textView.getSelectionStart();
    if (offset < 0) {
      offset = 0;
    }
    Editable editable = textView.getEditableText();
    Layout layout = textView.getLayout();
    int lineNo = layout.getLineForOffset(offset);
    int lineStart = layout.getLineStart(lineNo);
    int lineEnd = layout.getLineEnd(lineNo);
    if (lineEnd - lineStart != 0
        && StringUtil.lineSeparatorChar != editable.charAt(lineStart)) {
      editable.insert(offset, StringUtil.lineSeparator);
      ++offset;
    }
    return offset;
  }

  /**
   * Places a span that draws the given drawable over start..end. The range is first reduced to one
   * zero-width space, and separators are added around it so it forms its own line.
   */
  private void applyDrawableSpan(
      Editable editable, Drawable placeholder, String path, int start, int end) {
    ExtendedDrawableSpan drawableSpan =
        new ExtendedDrawableSpan(path) {
          @Override
          public Drawable getPlaceholder() {
            return placeholder;
          }
        };
    try {
      // Clears any existing replacement spans in the range so that only the new one draws there.
      ReplacementSpan spans[] = editable.getSpans(start, end, ReplacementSpan.class);
      for (ReplacementSpan span : spans) {
        editable.removeSpan(span);
      }
      // Leading-margin spans in the paragraph are removed unless they are AttachmentSpan, so the
      // attachment line is not indented.
      Paragraph paragraph = Paragraph.computeParagraph(editable, start);
      LeadingMarginSpan[] leadingMarginSpanArray =
          editable.getSpans(paragraph.getStart(), paragraph.getEnd(), LeadingMarginSpan.class);
      for (LeadingMarginSpan leadingMarginSpan : leadingMarginSpanArray) {
        if (!(leadingMarginSpan instanceof AttachmentSpan)) {
          editable.removeSpan(leadingMarginSpan);
        }
      }
      // Example: a range 10..14 holding "file" is replaced by one zero-width space, and end
      // becomes 11, so the span always covers one character.
      char[] chars = editable.subSequence(start, end).toString().toCharArray();
      if (ZERO_WIDTH_SPACE.charAt(0) != chars[0]) {
        AppLog.logMessage("AttachmentDetector", "replace chars with zero with space, 8203...");
        editable.replace(start, end, String.valueOf(ZERO_WIDTH_SPACE.charAt(0)));
        end = start + 1;
      }
      editable.setSpan(drawableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      AppLog.logMessage(
          "AttachmentDetector", "set span, start is " + start + ", end id " + end);
      // The separator after the span is inserted before the one in front of it. Inserting at start
      // first would shift the text and make end point one character too early.
      if (end < editable.length() && StringUtil.lineSeparatorChar != editable.charAt(end)) {
        editable.insert(end, StringUtil.lineSeparator);
      }
      // Text inserted at an exclusive span start falls outside the span, so the span moves one
      // position right and stays over its character.
      if (start > 0 && StringUtil.lineSeparatorChar != editable.charAt(start - 1)) {
        editable.insert(start, StringUtil.lineSeparator);
      }
    } catch (Exception ignored) {
      AppLog.logException(ignored);
    }
  }

  /**
   * Places a file attachment span at its range. If the span is attached with a non-empty range, it
   * is detached and that range is stored in the span. Otherwise the start and end already stored
   * in it, as set by callers for new spans, are used. It then receives the view's layout, typeface
   * and width and is placed exactly as applyDrawableSpan places a drawable.
   */
  public void applyAttachmentSpan(TextView textView, ExtendedAttachmentSpan attachmentSpan) {
    Editable editable = textView.getEditableText();
    try {
      int start = editable.getSpanStart(attachmentSpan);
      int end = editable.getSpanEnd(attachmentSpan);
      if (end > start) {
        editable.removeSpan(attachmentSpan);
        attachmentSpan.setStart(start);
        attachmentSpan.setEnd(end);
      }
      // From here on the stored range is the source of truth, whichever branch above applied.
      start = attachmentSpan.getStart();
      end = attachmentSpan.getEnd();
      attachmentSpan.setLayout(textView.getLayout());
      attachmentSpan.setTypeface(textView.getTypeface());
      // Gives the span the view's width as computed for Glide options, presumably so it can size
      // itself before it has other content to draw.
      attachmentSpan.setEmptyWidth(GlideOptionsGenerator.getViewWidth(textView));
      Paragraph paragraph = Paragraph.computeParagraph(editable, start);
      LeadingMarginSpan[] leadingMarginSpanArray =
          editable.getSpans(paragraph.getStart(), paragraph.getEnd(), LeadingMarginSpan.class);
      for (LeadingMarginSpan leadingMarginSpan : leadingMarginSpanArray) {
        if (!(leadingMarginSpan instanceof AttachmentSpan)) {
          editable.removeSpan(leadingMarginSpan);
        }
      }
      char[] chars = editable.subSequence(start, end).toString().toCharArray();
      if (ZERO_WIDTH_SPACE.charAt(0) != chars[0]) {
        AppLog.logMessage("AttachmentDetector", "replace chars with zero with space, 8203...");
        editable.replace(start, end, String.valueOf(ZERO_WIDTH_SPACE.charAt(0)));
        end = start + 1;
      }
      editable.setSpan(attachmentSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      AppLog.logMessage(
          "AttachmentDetector", "set span, start is " + start + ", end id " + end);
      if (end < editable.length() && StringUtil.lineSeparatorChar != editable.charAt(end)) {
        editable.insert(end, StringUtil.lineSeparator);
      }
      if (start > 0 && StringUtil.lineSeparatorChar != editable.charAt(start - 1)) {
        editable.insert(start, StringUtil.lineSeparator);
      }
    } catch (Exception ignored) {
      AppLog.logException(ignored);
    }
  }

  public void loadImageSpan(final TextView view, final ExtendedDrawableSpan span) {
    // The Glide options carry the target size for this view and path; a size that is not positive
    // means the image cannot be sized.
    RequestOptions options = GlideOptionsGenerator.createOptionsForView(view, span.getText());
    if (options.getOverrideHeight() <= 0 || options.getOverrideWidth() <= 0) {
      Context context = view.getContext();
      // The span gets the error icon, tinted with the tertiary text colour and sized by the 96dp
      // dimension, and is reattached at its stored range.
      span.setDrawable(
          DrawableHelper.createTintedDrawable(
              context,
              R.drawable.ic_image_error,
              ThemeUtils.getThemeValue(context, R.attr.textColorTertiary),
              context.getResources().getDimensionPixelSize(R.dimen.dp_96)));
      try {
        view.getEditableText().setSpan(span, span.getStart(), span.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      } catch (Exception ignored) {
        AppLog.logException(ignored);
      }
    } else {
      // preload only fetches the drawable; the listener below does all placement in the text.
      Glide.with(view)
          .asDrawable()
          .apply(options)
          .listener(
              new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(
                    GlideException loadException,
                    Object model,
                    Target target,
                    boolean isFirstResource) {
                  // If the image fails to load but the file exists, a file attachment span takes
                  // the image span's stored range. If the file is missing, the span is left as it
                  // was.
                  try {
                    File targetFile = new File(span.getText());
                    if (targetFile.exists()) {
                      ExtendedAttachmentSpan attachmentSpan =
                          new ExtendedAttachmentSpan(span.getText());
                      attachmentSpan.setStart(span.getStart());
                      attachmentSpan.setEnd(span.getEnd());
                      view.getEditableText().removeSpan(span);
                      applyAttachmentSpan(view, attachmentSpan);
                    }
                  } catch (Exception ignored) {
                    AppLog.logException(ignored);
                  }
                  // Returning true tells Glide that the failure has been handled.
                  return true;
                }

                @Override
                public boolean onResourceReady(
                    Drawable resource,
                    Object model,
                    Target target,
                    DataSource dataSource,
                    boolean isFirstResource) {
                  // Bounds come from the drawable's intrinsic size, which reflects the override
                  // size in the options.
                  resource.setBounds(
                      0,
                      0,
                      resource.getIntrinsicWidth(),
                      resource.getIntrinsicHeight());
                  try {
                    Editable editable = view.getEditableText();
                    // The range is read from the editable now, not from the span's stored start
                    // and end, because the text may have changed during the asynchronous load.
                    int offset = editable.getSpanStart(span);
                    int end = editable.getSpanEnd(span);
                    applyDrawableSpan(editable, resource, span.getText(), offset, end);
                  } catch (Exception ignored) {
                    AppLog.logException(ignored);
                  } finally {
                    // The text view is relaid out whether or not placement succeeded.
                    ViewHelper.relayoutTextView(view);
                  }
                  return true;
                }
              })
          .load(span.getText())
          .preload();
    }
  }

  public void insertAttachment(TextView textView, String target) {
    // The choice rests only on whether the path's MIME type falls in the image category.
    boolean isImageType =
        MimeTypes.matchesCategoryPath(textView.getContext(), target, MimeTypes.MimeCategory.IMAGE);
    if (isImageType) {
      insertImage(textView, target);
    } else {
      insertFileAttachment(textView, target);
    }
  }

  /**
   * Builds a zero-width space followed by a separator, with the span over the space, and inserts
   * it at the adjusted cursor offset. Example: with the offset at 6, the two characters fill 6..8
   * and the cursor moves to 8.
   */
  private void insertFileAttachment(TextView textView, String target) {
      Editable editable = textView.getEditableText();
      try {
        ExtendedFileSpan fileSpan = new ExtendedAttachmentSpan(target);
        fileSpan.setLayout(textView.getLayout());
        fileSpan.setTypeface(textView.getTypeface());
        fileSpan.setEmptyWidth(GlideOptionsGenerator.getViewWidth(textView));
        String chars = ZERO_WIDTH_SPACE;
        SpannableStringBuilder builder = new SpannableStringBuilder(chars);
        builder.setSpan(fileSpan, 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(StringUtil.lineSeparator);
        // adjustCursorOffset may insert a separator itself, so the paragraph is computed at the
        // offset it returns.
        int offset = adjustCursorOffset(textView);
        Paragraph paragraph = Paragraph.computeParagraph(editable, offset);
        LeadingMarginSpan[] spans =
            editable.getSpans(paragraph.getStart(), paragraph.getEnd(), LeadingMarginSpan.class);
        for (LeadingMarginSpan value : spans) {
          if (!(value instanceof AttachmentSpan)) {
            editable.removeSpan(value);
          }
        }
        editable.insert(offset, builder);
        Selection.setSelection(editable, offset + builder.length());
      } catch (Exception ignored) {
        AppLog.logException(ignored);
      }
  }

  public void insertImage(final TextView view, final String path) {
    RequestOptions options = GlideOptionsGenerator.createOptionsForView(view, path);
    // With no usable size nothing is inserted and the call returns silently.
    if (options.getOverrideHeight() <= 0 || options.getOverrideWidth() <= 0) {
      return;
    }
    Glide.with(view)
        .asDrawable()
        .apply(options)
        .listener(
            new RequestListener<Drawable>() {
              @Override
              public boolean onLoadFailed(
                  GlideException loadException,
                  Object model,
                  Target target,
                  boolean isFirstResource) {
                try {
                  File targetFile = new File(path);
                  if (targetFile.exists()) {
                    // A failed image load with an existing file inserts it as a file attachment
                    // instead.
                    insertFileAttachment(view, path);
                  }
                } catch (Exception ignored) {
                  AppLog.logException(ignored);
                }
                return true;
              }

              @Override
              public boolean onResourceReady(
                  Drawable resource,
                  Object model,
                  Target target,
                  DataSource dataSource,
                  boolean isFirstResource) {
                try {
                  resource.setBounds(
                      0,
                      0,
                      resource.getIntrinsicWidth(),
                      resource.getIntrinsicHeight());
                  String chars = ZERO_WIDTH_SPACE;
                  SpannableStringBuilder builder = new SpannableStringBuilder(chars);
                  builder.append(StringUtil.lineSeparator);
                  int offset = adjustCursorOffset(view);
                  Editable editable = view.getEditableText();
                  editable.insert(offset, builder);
                  // The span covers only the zero-width space at offset..offset+1. Because that
                  // character is already a zero-width space and is followed by the separator just
                  // inserted, applyDrawableSpan makes no replacement and adds no separator after
                  // it.
                  applyDrawableSpan(
                      editable, resource, path, offset, offset + chars.length());
                  // Places the cursor after the two inserted characters.
                  Selection.setSelection(editable, offset + builder.length());
                } catch (Exception ignored) {
                  AppLog.logException(ignored);
                } finally {
                  ViewHelper.relayoutTextView(view);
                }
                return true;
              }
            })
        .load(path)
        .preload();
  }

  /**
   * Walks the character-style spans of the text. Each attachment span's file name is re-resolved
   * through AttachmentUtils.getAttachmentPath. Images are reloaded asynchronously with
   * loadImageSpan, and other attachment spans are replaced by a fresh ExtendedAttachmentSpan.
   * Inline code spans receive the current layout. Links are detected last. Empty text does
   * nothing, including no link detection.
   */
  public void refreshAttachments(TextView textView) {
    Editable editable = textView.getEditableText();
    if (!TextUtils.isEmpty(editable)) {
      int length = editable.length();
      CharacterStyle[] characterStyleArray =
          editable.getSpans(0, length, CharacterStyle.class);
      // getSpans returns an array, so replacing spans inside the loop does not disturb the
      // iteration.
      for (CharacterStyle characterStyle : characterStyleArray) {
        if (characterStyle instanceof AttachmentSpan) {
          AttachmentSpan editableSpan = (AttachmentSpan) characterStyle;
          try {
            String target = AttachmentUtils.getAttachmentPath(note, editableSpan.getFileName());
            // Ranges are read at each span's turn, so separators inserted while handling earlier
            // spans are already counted.
            int start = editable.getSpanStart(editableSpan);
            int end = editable.getSpanEnd(editableSpan);
            AppLog.logMessage(
                "AttachmentDetector", "insert, path is " + target + ", start is " + start + ", end is " + end);
            if (editableSpan instanceof ExtendedDrawableSpan) {
              ExtendedDrawableSpan drawableSpan = (ExtendedDrawableSpan) editableSpan;
              drawableSpan.setText(target);
              drawableSpan.setStart(start);
              drawableSpan.setEnd(end);
              loadImageSpan(textView, drawableSpan);
            } else {
              ExtendedAttachmentSpan fileSpan = new ExtendedAttachmentSpan(target);
              fileSpan.setStart(start);
              fileSpan.setEnd(end);
              editable.removeSpan(editableSpan);
              applyAttachmentSpan(textView, fileSpan);
            }
          } catch (Exception ignored) {
            AppLog.logException(ignored);
          }
        } else if (characterStyle instanceof ExtendedInlineCodeSpan) {
          ((ExtendedInlineCodeSpan) characterStyle).setLayout(textView.getLayout());
        }
      }
      LinkDetector.linkify(editable);
    }
  }

  public void refreshAndInvalidate(TextView textView) {
    // Image spans finish loading later and relayout the view in their own callback; this relayout
    // covers the edits made synchronously.
    refreshAttachments(textView);
    ViewHelper.relayoutTextView(textView);
  }

  /**
   * Reloads one attachment span in place, as refreshAttachments does: an image from the note's
   * directory, a file span at its current range.
   */
  public void updateSpan(TextView textView, AttachmentSpan span) {
    Editable editable = textView.getEditableText();
    if (span instanceof ExtendedDrawableSpan) {
      ExtendedDrawableSpan drawableSpan = (ExtendedDrawableSpan) span;
      drawableSpan.setText(AttachmentUtils.getAttachmentPath(note, span.getFileName()));
      drawableSpan.setStart(editable.getSpanStart(span));
      drawableSpan.setEnd(editable.getSpanEnd(span));
      loadImageSpan(textView, drawableSpan);
    } else if (span instanceof ExtendedAttachmentSpan) {
      // Spans that are neither image spans nor ExtendedAttachmentSpan are left untouched.
      applyAttachmentSpan(textView, (ExtendedAttachmentSpan) span);
    }
  }
}
