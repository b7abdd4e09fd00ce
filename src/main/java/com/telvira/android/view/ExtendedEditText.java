/*
 * Adds paragraph-aware editing on top of RichEditText. A key listener takes over the arrow keys
 * (left shift extends the selection), backspace and enter, and the backspace and enter handlers
 * split, merge or drop leading-margin, header, block and attachment spans around the cursor so
 * that list, quote, code and header formatting follows the text. initWatchers, called from the
 * constructor, registers the character-style watchers and the tag detector and leaves the view
 * unfocusable until setEditable is called. Each bulk pass (indent, line breaks, leading
 * whitespace, empty lines) copies the text, edits the copy from the last paragraph start backwards
 * using the current layout's line bounds, then sets it back and puts the cursor at the end.
 * Selection changes clear attachment highlights and, when enabled, notify the registered
 * listeners.
 */
package com.telvira.android.view;

import com.telvira.android.edit.style.AttachmentSpan;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.LeadingMarginSpan;
import android.text.style.ParagraphStyle;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.ContentInfo;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import editor.span.RelativeSizeWatcher;
import editor.span.UnderlineWatcher;
import editor.span.StyleWatcher;
import editor.span.StrikethroughWatcher;

import com.telvira.android.attachment.AttachmentDetector;
import com.telvira.android.edit.style.ExtendedChecklistSpan;
import com.telvira.android.edit.style.ExtendedCodeBlockSpan;
import com.telvira.android.edit.style.ExtendedDrawableSpan;
import com.telvira.android.edit.style.ExtendedHorizontalRuleSpan;
import com.telvira.android.edit.style.ExtendedLeadingMarginSpan;
import com.telvira.android.edit.style.ExtendedListSpan;
import com.telvira.android.edit.style.ExtendedNumberedListSpan;
import com.telvira.android.edit.style.ExtendedQuoteBlockSpan;
import com.telvira.android.edit.style.ExtendedRelativeHeaderSpan;

import app.editor.SpanUtils;
import app.log.AppLog;
import app.text.span.Paragraph;
import app.text.span.SpanMovementMethod;
import app.util.StringUtil;
import app.util2.EmptyUtils;
import drag.DragHandler;
import app.editable.EditableFactory;
import app.span.BlockSpan;
import app.span.tag.TagDetector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExtendedEditText extends RichEditText {

	private static final String TAG = "ExtendedEditText";

	/**
	 * Starts with a factor of 1.0f. handleEnter switches it off, and in this class only
	 * setCharacterStyleWatchable turns it back on.
	 */
	private final RelativeSizeWatcher relativeSizeWatcher = new RelativeSizeWatcher(1.0f);

	/**
	 * Bold and italic use one watcher class, told apart only by the Typeface style constant passed
	 * in.
	 */
	private final StyleWatcher boldWatcher = new StyleWatcher(Typeface.BOLD);

	private final StyleWatcher italicWatcher = new StyleWatcher(Typeface.ITALIC);

	private final UnderlineWatcher underlineWatcher = new UnderlineWatcher();

	private final StrikethroughWatcher strikethroughWatcher = new StrikethroughWatcher();

	/**
	 * Field initializers run after the super constructor returns, so getContext() already returns
	 * the view's context here.
	 */
	private final TagDetector tagDetector = new TagDetector(getContext());

	/**
	 * Called from onSelectionChanged with the new selection bounds, but only while the enabled
	 * flag is true.
	 */
	private final List<OnTextChangeListener> selectionListeners = new ArrayList<>();
	/**
	 * Holds the last value passed to setEnabled and gates listener notification in
	 * onSelectionChanged.
	 */
	private boolean enabled;

	/**
	 * Lets drawables, such as those inside attachment spans, redraw and animate through this view.
	 */
	private Drawable.Callback drawableCallback = new Drawable.Callback() {

		@Override
		public void invalidateDrawable(Drawable who) {
			Rect rect = who.getBounds();
			int left = rect.left;
			int top = rect.top;
			int right = rect.right;
			int bottom = rect.bottom;

			// Repaints only the drawable's bounds rectangle. postInvalidate can be called from a
			// thread other than the UI thread.
			postInvalidate(left, top, right, bottom);
		}

		@Override
		public void scheduleDrawable(Drawable who, Runnable what, long when) {
			// when is an absolute uptime, so it is turned into a delay: a frame due at now + 16 ms
			// is posted 16 ms later.
			postDelayed(what, when - SystemClock.uptimeMillis());
		}

		@Override
		public void unscheduleDrawable(Drawable who, Runnable what) {
			removeCallbacks(what);
		}

	};

	/**
	 * Registered as the drag listener in initWatchers.
	 */
	private DragHandler dragListener = new DragHandler();

	/**
	 * Handles arrow keys (extending the selection while shift is held), backspace and enter.
	 */
	private OnKeyListener keyListener = new OnKeyListener() {

		// True between a left-shift down and up event; right shift is not tracked.
		private boolean extendSelection;

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Shift events only update the flag and then reach the final return false, so normal
			// shift handling still runs.
			if(KeyEvent.KEYCODE_SHIFT_LEFT == keyCode) {
				if(event.getAction() == KeyEvent.ACTION_DOWN) {
					extendSelection = true;
				}else if(KeyEvent.ACTION_UP == event.getAction()) {
					extendSelection = false;
				}
			}

			if(KeyEvent.KEYCODE_DPAD_LEFT == keyCode) {
				if(event.getAction() == KeyEvent.ACTION_DOWN) {
					Editable editable = getEditableText();
					// On empty text the event falls through to return false, and onKeyDown then
					// swallows arrow keys.
					if(!TextUtils.isEmpty(editable)) {
						if(extendSelection) {
							Selection.extendLeft(editable, getLayout());
						}else {
							Selection.moveLeft(editable, getLayout());
						}
						// Consuming the down event keeps the base class from moving the cursor a
						// second time.
						return true;
					}
				}
			}else if(KeyEvent.KEYCODE_DPAD_UP == keyCode) {
				if(event.getAction() == KeyEvent.ACTION_DOWN) {
					Editable editable = getEditableText();
					if(!TextUtils.isEmpty(editable)) {
						if(extendSelection) {
							Selection.extendUp(editable, getLayout());
						}else {
							Selection.moveUp(editable, getLayout());
						}
						return true;
					}
				}
			}else if(KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) {
				if(event.getAction() == KeyEvent.ACTION_DOWN) {
					Editable editable = getEditableText();
					if(!TextUtils.isEmpty(editable)) {
						if(extendSelection) {
							Selection.extendRight(editable, getLayout());
						}else {
							Selection.moveRight(editable, getLayout());
						}
						return true;
					}
				}
			}else if(KeyEvent.KEYCODE_DPAD_DOWN == keyCode) {
				if(event.getAction() == KeyEvent.ACTION_DOWN) {
					Editable editable = getEditableText();
					if(!TextUtils.isEmpty(editable)) {
						if(extendSelection) {
							Selection.extendDown(editable, getLayout());
						}else {
							Selection.moveDown(editable, getLayout());
						}
						return true;
					}
				}
			}else if(KeyEvent.KEYCODE_DEL == keyCode) {
				if(event.getAction() == KeyEvent.ACTION_DOWN) {
					// If handleBackspace throws, the failure is logged and false is returned, so
					// the default deletion still happens.
					try {
						return handleBackspace();
					} catch (Exception e) {
						AppLog.logException(e);
					}
				}
			}else if(KeyEvent.KEYCODE_ENTER == keyCode) {
				if(event.getAction() == KeyEvent.ACTION_DOWN) {
					try {
						return handleEnter();
					} catch (Exception e) {
						AppLog.logException(e);
					}
				}
			}
			return false;
		}

	};

	/**
	 * Returning false leaves the long press unconsumed, so the default long-click behaviour
	 * proceeds.
	 */
	private OnLongClickListener longClickListener = new OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			return false;
		}
	};

	public ExtendedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// This also makes the view unfocusable with a hidden cursor; setEditable has to be called
		// before the user can type.
		initWatchers();
	}

	/**
	 * Returns true when it has consumed the key, either by moving or selecting or by removing
	 * formatting, and false when the default deletion should run. The shape of a paragraph's span
	 * decides whether the first backspace removes its formatting, selects an object or deletes a
	 * character.
	 */
	private boolean handleBackspace() {
		Editable editable = getEditableText();
		int selectionStart = Selection.getSelectionStart(editable);
		int selectionEnd = Selection.getSelectionEnd(editable);

		AppLog.logMessage(TAG, "ssb length is " + editable.length() + ", selection start is " + selectionStart + ", selection end is " + selectionEnd);

		// With no text left, leftover character and paragraph styles under the cursor are dropped
		// so new typing does not inherit them. It then returns false.
		if(TextUtils.isEmpty(editable)) {
			Object[] spans = editable.getSpans(selectionStart, selectionEnd, Object.class);
			for(Object span : spans) {
				AppLog.logMessage(TAG, "current span is " + span.getClass().getName());
				if(span instanceof CharacterStyle || span instanceof ParagraphStyle) {
					editable.removeSpan(span);
				}
			}
		}else {
			Paragraph paragraph = Paragraph.computeParagraph(editable, selectionStart);
			AppLog.logMessage(TAG, "paragraph start is " + paragraph.getStart() + ", paragraph end is " + paragraph.getEnd());
			// Special handling applies only to a collapsed cursor at the first offset of its
			// paragraph.
			if(selectionStart == selectionEnd && selectionStart == paragraph.getStart()) {
				LeadingMarginSpan[] spans = editable.getSpans(selectionStart, selectionEnd, LeadingMarginSpan.class);
				if(spans.length > 0) {
					for(LeadingMarginSpan span : spans) {
						// If a code block starts at this paragraph, its span is removed. Further
						// inside the block, false lets the separator be deleted so lines join
						// within the block.
						if(span instanceof ExtendedCodeBlockSpan) {
							int spanStart = editable.getSpanStart(span);
							if(selectionStart == spanStart) {
								editable.removeSpan(span);
							}else {
								return false;
							}
						}else if(span instanceof AttachmentSpan) {
							// selectionStart - 1 > 0 requires an offset of at least 2. Because the
							// cursor is collapsed, selectionEnd - 2 equals selectionStart - 2.
							// Example: cursor at 5 with a non-separator at 3 moves the cursor to 4
							// instead of deleting.
							if(selectionStart - 1 > 0 && StringUtil.LINE_SEPARATOR_CHAR != editable.charAt(selectionEnd - 2)) {
								Selection.moveLeft(editable, getLayout());
								return true;
							}
							return false;
						}else if(span instanceof ExtendedHorizontalRuleSpan) {
							if(selectionStart - 1 > 0 && StringUtil.LINE_SEPARATOR_CHAR != editable.charAt(selectionEnd - 2)) {
								Selection.moveLeft(editable, getLayout());
								return true;
							}
							return false;
						}else {
							// For lists, quotes and other margin spans, the first backspace strips
							// the formatting and returns true instead of joining the line to the
							// previous one.
							editable.removeSpan(span);
							resetLayout();
						}
					}
					return true;
				}
			}
			// Only the first block span found is considered. A collapsed cursor at its end selects
			// the whole span and consumes the key. An existing selection there runs process() and
			// continues to the later checks.
			BlockSpan[] bss = editable.getSpans(selectionStart, selectionEnd, BlockSpan.class);
			if(bss.length > 0) {
				try {
					BlockSpan bs = bss[0];
					int spanStart = editable.getSpanStart(bs);
					int spanEnd = editable.getSpanEnd(bs);
					if(spanEnd == selectionEnd) {
						if(selectionStart == selectionEnd) {
							Selection.setSelection(editable, spanStart, spanEnd);
							return true;
						}else {
							bs.process();
						}
					}
				} catch (Exception e) {
					AppLog.logException(e);
				}
			}
			AttachmentSpan[] ess = editable.getSpans(selectionStart, selectionEnd, AttachmentSpan.class);
			for(AttachmentSpan es : ess) {
				int spanStart = editable.getSpanStart(es);
				int spanEnd = editable.getSpanEnd(es);
				// Records the span's current range on the span itself before acting on it.
				es.setStart(spanStart);
				es.setEnd(spanEnd);
				if(spanEnd == selectionEnd) {
					try {
						if(selectionStart == selectionEnd) {
							Selection.setSelection(editable, spanStart, spanEnd);
							// Highlighting after setSelection matters: the selection change runs
							// onSelectionChanged, which clears every highlighted drawable span.
							// Re-setting the span makes the layout redraw it.
							if(es instanceof ExtendedDrawableSpan) {
								((ExtendedDrawableSpan)es).setHighlighted(true);
								editable.removeSpan(es);
								editable.setSpan(es, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
							return true;
						}else {
							// With the attachment already selected, this backspace is reported as
							// a click, and the method goes on without returning.
							SpanMovementMethod.getInstance().notifyClicked(es, this, editable);
							resetLayout();
						}
					} catch (Exception e) {
						AppLog.logException(e);
					}
				}
			}
			// 边界处理
			if(selectionStart - 1 > 0 && StringUtil.LINE_SEPARATOR_CHAR == editable.charAt(selectionStart - 1)) {
				// A line separator just before the cursor means the default deletion will join
				// this paragraph to the previous one.
				Paragraph lastParagraph = Paragraph.computeParagraph(editable, selectionStart - 1);
				if(!lastParagraph.isInvalid()) {
					AppLog.logMessage(TAG, "last paragraph...");
					try {
						// The previous paragraph's margin spans are replaced by one new span of
						// the first span's kind, stretched to the end of the current paragraph.
						// This way the merged paragraph keeps the previous paragraph's format
						// after the separator is deleted.
						ExtendedLeadingMarginSpan[] elmss = editable.getSpans(lastParagraph.getStart(), lastParagraph.getEnd(), ExtendedLeadingMarginSpan.class);
						if(elmss.length > 0) {
							for(ExtendedLeadingMarginSpan elms : elmss) {
								editable.removeSpan(elms);
							}
							ExtendedLeadingMarginSpan elms = elmss[0];
							if(elms instanceof ExtendedListSpan) {
								editable.setSpan(new ExtendedListSpan(), lastParagraph.getStart(), paragraph.getEnd(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
							}else if(elms instanceof ExtendedNumberedListSpan) {
								ExtendedNumberedListSpan ens = (ExtendedNumberedListSpan) elms;
								// The number and, below, the checked state are copied from the old
								// span. Renumbering then continues from the merged item.
								editable.setSpan(new ExtendedNumberedListSpan(ens.getNumber()), lastParagraph.getStart(), paragraph.getEnd(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
								renumberLists(editable, selectionStart);
							}else if(elms instanceof ExtendedChecklistSpan) {
								ExtendedChecklistSpan ecs = (ExtendedChecklistSpan) elms;
								editable.setSpan(new ExtendedChecklistSpan(ecs.isChecked()), lastParagraph.getStart(), paragraph.getEnd(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
							}else if(elms instanceof ExtendedQuoteBlockSpan) {
								editable.setSpan(new ExtendedQuoteBlockSpan(), lastParagraph.getStart(), paragraph.getEnd(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
							}else if(elms instanceof ExtendedCodeBlockSpan) {
								editable.setSpan(new ExtendedCodeBlockSpan(), lastParagraph.getStart(), paragraph.getEnd(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
							}
						}
					} catch (Exception e) {
						AppLog.logException(e);
					}
					try {
						// Headers are merged the same way, using the size change of the first
						// header span found.
						ExtendedRelativeHeaderSpan[] ehss = editable.getSpans(lastParagraph.getStart(), lastParagraph.getEnd(), ExtendedRelativeHeaderSpan.class);
						if(ehss.length > 0) {
							for(ExtendedRelativeHeaderSpan ehs : ehss) {
								editable.removeSpan(ehs);
							}
							RelativeSizeSpan rss = ehss[0];
							editable.setSpan(new ExtendedRelativeHeaderSpan(rss.getSizeChange()), lastParagraph.getStart(), paragraph.getEnd(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
						}
					} catch (Exception e) {
						AppLog.logException(e);
					}
				}
			}
		}
		// false lets the default backspace delete the character or selection.
		return false;
	}

	/**
	 * Returns true in every path that completes, so enter is always consumed. The paragraph's
	 * first margin span decides how it splits; without one, a header span is split or the
	 * selection is simply replaced by a separator. Exceptions in the margin or header stage are
	 * logged, and the method moves on to the next stage.
	 */
	private boolean handleEnter() {
		relativeSizeWatcher.setEnabled(false);
		Editable editable = getEditableText();
		int selectionStart = getSelectionStart();
		int selectionEnd = getSelectionEnd();
		Paragraph paragraph = Paragraph.computeParagraph(editable, selectionStart);
		try {
			ExtendedLeadingMarginSpan[] spans = editable.getSpans(paragraph.getStart(), paragraph.getEnd(), ExtendedLeadingMarginSpan.class);
			AppLog.logMessage(TAG, "leading margin spans length is " + spans.length);
			if(spans.length > 0) {
				ExtendedLeadingMarginSpan span = spans[0];
				if(span instanceof ExtendedCodeBlockSpan) {
					// Inside a code block, enter only replaces the selection with a separator and
					// the block span is not split.
					editable.replace(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd), StringUtil.LINE_SEPARATOR);
					return true;
				}
				if(selectionStart == paragraph.getStart()) {
					//当前行首部
					for(ExtendedLeadingMarginSpan lms : spans) {
						editable.removeSpan(lms);
					}
					// The spans are detached before the insert and reattached to the paragraph
					// shifted by one. The result is an unformatted blank line above, with the
					// formatted paragraph moved down.
					editable.insert(selectionStart, StringUtil.LINE_SEPARATOR);
					paragraph.shift(1);
					for(ExtendedLeadingMarginSpan lms : spans) {
						editable.setSpan(lms, paragraph.getStart(), paragraph.getEnd(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					}
					return true;
				}else if(selectionStart == paragraph.getEnd()) {
					//当前行末端
					editable.insert(selectionStart, android.text.TextUtils.concat(StringUtil.LINE_SEPARATOR, AttachmentDetector.ZERO_WIDTH_SPACE));
					for(ExtendedLeadingMarginSpan lms : spans) {
						editable.removeSpan(lms);
					}
					for(ExtendedLeadingMarginSpan lms : spans) {
						// The original spans are trimmed to end at the old cursor, so they stay on
						// the first paragraph only.
						editable.setSpan(lms, paragraph.getStart(), selectionStart, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					}
					if(span instanceof ExtendedListSpan) {
						editable.setSpan(new ExtendedListSpan(), selectionStart + 1, selectionStart + 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					}else if(span instanceof ExtendedNumberedListSpan) {
						ExtendedNumberedListSpan ens = (ExtendedNumberedListSpan) span;
						// A numbered item continues from the previous number plus one; a new
						// checklist item uses the no-argument constructor.
						editable.setSpan(new ExtendedNumberedListSpan(ens.getNumber() + 1), selectionStart + 1, selectionStart + 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					}else if(span instanceof ExtendedChecklistSpan) {
						editable.setSpan(new ExtendedChecklistSpan(), selectionStart + 1, selectionStart + 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					}else if(span instanceof ExtendedQuoteBlockSpan) {
						editable.setSpan(new ExtendedQuoteBlockSpan(), selectionStart + 1, selectionStart + 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					}
				}else {
					//当前行其他位置
					editable.insert(selectionStart, StringUtil.LINE_SEPARATOR);
					for(ExtendedLeadingMarginSpan lms : spans) {
						editable.removeSpan(lms);
					}
					for(ExtendedLeadingMarginSpan lms : spans) {
						editable.setSpan(lms, paragraph.getStart(), selectionStart, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					}
					if(span instanceof ExtendedListSpan) {
						// The old end moves by one because of the inserted separator. Example:
						// paragraph 0 to 10 with the cursor at 4 gives old spans 0 to 4 and the
						// new span 5 to 11.
						editable.setSpan(new ExtendedListSpan(), selectionStart + 1, paragraph.getEnd() + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					}else if(span instanceof ExtendedNumberedListSpan) {
						ExtendedNumberedListSpan ens = (ExtendedNumberedListSpan) span;
						editable.setSpan(new ExtendedNumberedListSpan(ens.getNumber() + 1), selectionStart + 1, paragraph.getEnd() + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					}else if(span instanceof ExtendedChecklistSpan) {
						editable.setSpan(new ExtendedChecklistSpan(), selectionStart + 1, paragraph.getEnd() + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					}else if(span instanceof ExtendedQuoteBlockSpan) {
						editable.setSpan(new ExtendedQuoteBlockSpan(), selectionStart + 1, paragraph.getEnd() + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					}
				}
				// Later items of the same list are renumbered after the new item.
				if(span instanceof ExtendedNumberedListSpan) {
					renumberLists(editable, selectionStart);
				}
				resetLayout();
				// Puts the cursor just after the inserted separator.
				Selection.setSelection(editable, selectionStart + 1);
				return true;
			}
		} catch (Exception e) {
			AppLog.logException(e);
		}

		try {
			ExtendedRelativeHeaderSpan[] spans = editable.getSpans(paragraph.getStart(), paragraph.getEnd(), ExtendedRelativeHeaderSpan.class);
			if(spans.length > 0) {
				RelativeSizeSpan span =  spans[0];
				// A collapsed cursor at the start of a header paragraph falls through to the plain
				// separator below, so the header moves down with its text.
				if(selectionStart == selectionEnd && selectionStart == paragraph.getStart()) {
					//在段落最前面输入回车
				}else if(paragraph.contains(selectionStart)) {
					//当前行其他位置
					for(ExtendedRelativeHeaderSpan slms : spans) {
						editable.removeSpan(slms);
					}
					editable.insert(selectionStart, StringUtil.LINE_SEPARATOR);
					// The header is set again only up to the break, so the text after the new
					// separator loses the header size.
					SpanUtils.setBlockSpan(editable, new ExtendedRelativeHeaderSpan(span.getSizeChange()), paragraph.getStart(), selectionStart, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					return true;
				}
			}
		} catch (Exception e) {
			AppLog.logException(e);
		}
		//以上特殊处理都不命中，直接换行
		editable.replace(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd), StringUtil.LINE_SEPARATOR);
		return true;
	}

	/**
	 * Replaces the leading whitespace of each paragraph with two ideographic spaces,
	 * skipping paragraphs that carry a leading margin span.
	 */
	public void indentLines() {
		//get everything in a single string
		Editable editable = getEditableText();
		//if in is not empty...
		if(!TextUtils.isEmpty(editable)) {
			//find all the line breaks in the document
			SpannableStringBuilder ssb = new SpannableStringBuilder(editable);

			// Each positive entry is advanced by one before use; an entry of 0 is the document
			// start and is used as is.
			List<Integer> separators = Paragraph.getParagraphStarts(ssb);
			AppLog.logMessage(TAG, "separators is " + separators.toString());
			if(separators.size() > 0) {
				// In the following, I'm doing a reverse-iteration over the line-breaks, i.e. from the end of the document
				// backwards. The reason for this is that if I would do insertions now, when processing multiple
				// line-breaks, I would have to take into account all the insertions I have made.
				// By inserting text backwards, the previous insertions don't change the position of a line break!
				// This way no book-keeping is needed.
				Collections.reverse(separators);
				char lineSeparatorChar = StringUtil.LINE_SEPARATOR_CHAR;
				// Offsets are looked up on the unedited layout. Since edits go backwards, every
				// offset still to be checked lies before any change already made.
				Layout layout = getLayout();
				for (int separator : separators) { //for all separations!
					if(separator > 0) {
						separator += 1;
					}
					// Positions past the end and empty paragraphs, whose first character is a
					// separator, are skipped.
					if(separator <= ssb.length() - 1 && lineSeparatorChar != ssb.charAt(separator)) {
						int line = layout.getLineForOffset(separator);
						int lineStart = layout.getLineStart(line);
						int lineEnd = layout.getLineEnd(line);
						// Paragraphs carrying a leading margin span, such as lists or quotes, keep
						// their own indentation.
						LeadingMarginSpan[] ls = ssb.getSpans(lineStart, lineEnd, LeadingMarginSpan.class);
						if(ls.length > 0) {
							continue;
						}
						if (lineEnd - lineStart > 1) {
							// Whitespace is deleted one character at a time. The loop stops at a
							// separator, at the first non-whitespace character or before the last
							// character of the text.
							while(separator < ssb.length() - 1 && lineSeparatorChar != ssb.charAt(separator) && Character.isWhitespace(ssb.charAt(separator))) {
								try {
									ssb.delete(separator, separator + 1);
								} catch (Exception e) {
									AppLog.logException(e);
								}
							}
						}
						if(separator < ssb.length() - 1) {
							//add margin
							try {
								// Inserting at the same offset twice gives two ideographic spaces
								// in front of the text.
								ssb.insert(separator, Character.toString('\u3000'));
								ssb.insert(separator, Character.toString('\u3000'));
							} catch (Exception e) {
								AppLog.logException(e);
							}
						}
					}
				}
				// The whole text is replaced, so the cursor goes to the end rather than back to
				// its old place.
				setText(ssb, BufferType.EDITABLE);
				setSelection(getEditableText().length());
			}
		}
	}

	/**
	 * Inserts a line separator before every paragraph (except the first) whose line
	 * holds more than one character.
	 */
	public void insertLineBreaks() {
		//get everything in a single string
		Editable editable = getEditableText();

		//if in is not empty...
		if(!TextUtils.isEmpty(editable)) {
			//find all the line breaks in the document
			SpannableStringBuilder ssb = new SpannableStringBuilder(editable);
			List<Integer> separators = Paragraph.getParagraphStarts(ssb);
			AppLog.logMessage(TAG, "separators is " + separators.toString());
			if(separators.size() > 0) {
				// In the following, I'm doing a reverse-iteration over the line-breaks, i.e. from the end of the document
				// backwards. The reason for this is that if I would do insertions now, when processing multiple
				// line-breaks, I would have to take into account all the insertions I have made.
				// By inserting text backwards, the previous insertions don't change the position of a line break!
				// This way no book-keeping is needed.
				Collections.reverse(separators);
				Layout layout = getLayout();
				// Without a layout, for example before the first layout pass, nothing is changed.
				if(EmptyUtils.isNull(layout)) {
					return;
				}
				for (int separator : separators) { //for all separations!
					// The first paragraph, entry 0, never gets a break in front of it.
					if(separator > 0) {
						separator += 1;
						if(separator < ssb.length() - 1) {
							int line = layout.getLineForOffset(separator);
							int lineStart = layout.getLineStart(line);
							int lineEnd = layout.getLineEnd(line);
							// getLineForOffset gives the visual line, so this tests whether the
							// paragraph's first visual line holds more than one character.
							if (lineEnd - lineStart > 1) {
								try {
									// The inserted separator adds a blank line before the
									// paragraph. Inserting backwards keeps the earlier offsets
									// valid.
									ssb.insert(separator, StringUtil.LINE_SEPARATOR);
								} catch (Exception e) {
									AppLog.logException(e);
								}
							}
						}
					}
				}
				setText(ssb, BufferType.EDITABLE);
				setSelection(getEditableText().length());
			}
		}
	}

	public StyleWatcher getBoldWatcher() {
		return boldWatcher;
	}

	public Drawable.Callback getDrawableCallback() {
		return drawableCallback;
	}

	public StyleWatcher getItalicWatcher() {
		return italicWatcher;
	}

	public RelativeSizeWatcher getRelativeSizeWatcher() {
		return relativeSizeWatcher;
	}

	public StrikethroughWatcher getStrikethroughWatcher() {
		return strikethroughWatcher;
	}

	public TagDetector getTagDetector() {
		return tagDetector;
	}

	public UnderlineWatcher getUnderlineWatcher() {
		return underlineWatcher;
	}

	public boolean addSelectionListener(OnTextChangeListener selectionListener) {
		return selectionListeners.add(selectionListener);
	}

	public void initWatchers() {
		addTextChangedListener(relativeSizeWatcher);
		addTextChangedListener(boldWatcher);
		addTextChangedListener(italicWatcher);
		addTextChangedListener(underlineWatcher);
		addTextChangedListener(strikethroughWatcher);
		addTextChangedListener(tagDetector);
		setOnKeyListener(keyListener);
		setOnLongClickListener(longClickListener);
		setOnDragListener(dragListener);
		setEditableFactory(EditableFactory.getInstance());
		setFocusable(false);
		setFocusableInTouchMode(false);
		setCharacterStyleWatchable(false);
		setCursorVisible(false);
		setLinksClickable(false);
	}

	/**
	 * Performs the same backwards pass as indentLines but only strips leading whitespace, without
	 * adding the ideographic indent, and skips margin-span paragraphs and empty paragraphs in the
	 * same way.
	 */
	public void removeLeadingWhitespace() {
		//get everything in a single string
		Editable editable = getEditableText();

		//if in is not empty...
		if(!TextUtils.isEmpty(editable)) {
			//find all the line breaks in the document
			SpannableStringBuilder ssb = new SpannableStringBuilder(editable);
			List<Integer> separators = Paragraph.getParagraphStarts(ssb);
			AppLog.logMessage(TAG, "separators is " + separators.toString());
			if(separators.size() > 0) {
				// In the following, I'm doing a reverse-iteration over the line-breaks, i.e. from the end of the document
				// backwards. The reason for this is that if I would do insertions now, when processing multiple
				// line-breaks, I would have to take into account all the insertions I have made.
				// By inserting text backwards, the previous insertions don't change the position of a line break!
				// This way no book-keeping is needed.
				Collections.reverse(separators);
				char lineSeparatorChar = StringUtil.LINE_SEPARATOR_CHAR;
				Layout layout = getLayout();
				for (int separator : separators) { //for all separations!
					if(separator > 0) {
						separator += 1;
					}
					if(separator <= ssb.length() - 1 && lineSeparatorChar != ssb.charAt(separator)) {
						int line = layout.getLineForOffset(separator);
						int lineStart = layout.getLineStart(line);
						int lineEnd = layout.getLineEnd(line);
						LeadingMarginSpan[] ls = ssb.getSpans(lineStart, lineEnd, LeadingMarginSpan.class);
						if(ls.length > 0) {
							continue;
						}
						if (lineEnd - lineStart > 1) {
							while(separator < ssb.length() - 1 && lineSeparatorChar != ssb.charAt(separator) && Character.isWhitespace(ssb.charAt(separator))) {
								try {
									ssb.delete(separator, separator + 1);
								} catch (Exception e) {
									AppLog.logException(e);
								}
							}
						}
					}
				}
				setText(ssb, BufferType.EDITABLE);
				setSelection(getEditableText().length());
			}
		}
	}

	public void removeEmptyLines() {
		//get everything in a single string
		Editable editable = getEditableText();

		//if in is not empty...
		if(!TextUtils.isEmpty(editable)) {
			//find all the line breaks in the document
			SpannableStringBuilder ssb = new SpannableStringBuilder(editable);
			List<Integer> separators = Paragraph.getParagraphStarts(ssb);
			AppLog.logMessage(TAG, "separators is " + separators.toString());
			if(separators.size() > 0) {
				// In the following, I'm doing a reverse-iteration over the line-breaks, i.e. from the end of the document
				// backwards. The reason for this is that if I would do insertions now, when processing multiple
				// line-breaks, I would have to take into account all the insertions I have made.
				// By inserting text backwards, the previous insertions don't change the position of a line break!
				// This way no book-keeping is needed.
				Collections.reverse(separators);
				Layout layout = getLayout();
				if(EmptyUtils.isNull(layout)) {
					return;
				}
				for (int separator : separators) { //for all separations!
					// Unlike the other passes, entry 0 is also advanced, to offset 1.
					separator += 1;
					if(separator < ssb.length() - 1) {
						int line = layout.getLineForOffset(separator);
						int lineStart = layout.getLineStart(line);
						int lineEnd = layout.getLineEnd(line);
						// A line whose layout range is a single character is deleted as a whole,
						// using the layout's line bounds rather than the separator position.
						if (lineEnd - lineStart == 1) {
							try {
								ssb.delete(lineStart, lineEnd);
							} catch (Exception e) {
								AppLog.logException(e);
							}
						}
					}
				}
				setText(ssb, BufferType.EDITABLE);
				setSelection(getEditableText().length());
			}
		}
	}

	/**
	 * Walks forward from the paragraph at position and gives each later numbered paragraph the
	 * next number, starting from the last numbered span found there. Blank paragraphs are passed
	 * over, and the walk ends at the first non-blank paragraph without a numbered span or at the
	 * end of the text.
	 */
	public void renumberLists(Editable editable, int position) {
		Paragraph paragraph = Paragraph.computeParagraph(editable, position);
		ExtendedNumberedListSpan[] spans = editable.getSpans(paragraph.getStart(), paragraph.getEnd(), ExtendedNumberedListSpan.class);
		if(spans.length == 0) {
			return;
		}
		int number = spans[spans.length - 1].getNumber();
		while(paragraph.getEnd() < editable.length()) {
			// Adding one steps over the separator into the next paragraph.
			paragraph = Paragraph.computeParagraph(editable, paragraph.getEnd() + 1);
			if(paragraph.isBlank(editable)) {
				AppLog.logMessage(TAG, "current paragraph is whitespace...");
			}else {
				spans = editable.getSpans(paragraph.getStart(), paragraph.getEnd(), ExtendedNumberedListSpan.class);
				if(spans.length == 0) {
					return;
				}
				number++;
				// Numbers wrap after 99: a list at 98 continues 99, 0, 1.
				if(number > 99) {
					number = 0;
				}
				for(ExtendedNumberedListSpan span : spans) {
					span.setNumber(number);
				}
			}
		}
	}

	@Override
	public boolean onCheckIsTextEditor() {
		return super.onCheckIsTextEditor();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Arrow keys are always consumed here. When the key listener has not moved the cursor, for
		// example on empty text, the key does nothing.
		if((KeyEvent.KEYCODE_DPAD_LEFT == keyCode)
				|| (KeyEvent.KEYCODE_DPAD_UP == keyCode)
				|| (KeyEvent.KEYCODE_DPAD_RIGHT == keyCode)
				|| (KeyEvent.KEYCODE_DPAD_DOWN == keyCode)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public ContentInfo onReceiveContent(ContentInfo payload) {

		return super.onReceiveContent(payload);
	}

	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
		Editable editable = getEditableText();
		// Every selection change clears the highlight on all highlighted drawable spans in the
		// text, not only near the cursor.
		if(!TextUtils.isEmpty(editable)) {
			AttachmentSpan[] spans = editable.getSpans(0, editable.length(), AttachmentSpan.class);
			for(AttachmentSpan span : spans) {
				if(span instanceof ExtendedDrawableSpan) {
					ExtendedDrawableSpan dropdownSpan = (ExtendedDrawableSpan) span;
					if(dropdownSpan.isHighlighted()) {
						int spanStart = editable.getSpanStart(dropdownSpan);
						int spanEnd = editable.getSpanEnd(dropdownSpan);
						if(spanStart >= 0 && spanEnd >= 0) {
							dropdownSpan.setHighlighted(false);
							try {
								editable.removeSpan(dropdownSpan);
								// Removing and setting the span again, with the range it had,
								// makes the layout redraw it unhighlighted. Spans no longer
								// attached, at offset -1, are skipped.
								editable.setSpan(dropdownSpan, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							} catch (Exception e) {
								AppLog.logException(e);
							}
						}
					}
				}
			}
		}
		if(enabled && !EmptyUtils.isNull(selectionListeners)) {
			for(OnTextChangeListener selectionListener : selectionListeners) {
				// Each listener runs in its own try block, so one failing listener does not stop
				// the rest.
				try {
					selectionListener.onTextChanged(this, selStart, selEnd);
				} catch (Exception e) {
					AppLog.logException(e);
				}
			}
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		AppLog.logMessage(TAG, "start " + start + ", lengthBefore " + lengthBefore + ", lengthAfter " + lengthAfter);
		Editable editable = getEditableText();
		// Taken together, the test lets through only pure deletions of two or more characters.
		// Deleting 5 characters (5, 0) continues, while typing (0, 1) or replacing (3, 2) returns.
		if((lengthBefore == 0 && lengthAfter == 1) || (lengthBefore == 1 && lengthAfter == 0)
			|| lengthBefore <= 1 || lengthAfter != 0) {
			return;
		}

		try {
			// Leading-margin spans left empty at start by the deletion are removed;
			// editable spans are kept.
			LeadingMarginSpan[] spans = editable.getSpans(start, start, LeadingMarginSpan.class);
			for(LeadingMarginSpan span : spans) {
				if(span instanceof AttachmentSpan) {
					continue;
				}
				int spanStart = editable.getSpanStart(span);
				int spanEnd = editable.getSpanEnd(span);
				// Since a span's start never exceeds its end, this matches only spans collapsed to
				// zero length exactly at the deletion point.
				if(spanStart >= start && spanEnd <= start) {
					editable.removeSpan(span);
				}
			}
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}

	@Override
	public boolean onTextContextMenuItem(int id) {
		// Character-style watching is switched off for every menu action and is not switched back
		// on here.
		setCharacterStyleWatchable(false);
		int selectionStart = getSelectionStart();
		int selectionEnd = getSelectionEnd();
		// The selection can be -1 when there is none, so both bounds are clamped to 0.
		int min = Math.max(0, Math.min(selectionStart, selectionEnd));
		int max = Math.max(0, Math.max(selectionStart, selectionEnd));
		if(android.R.id.cut == id) {
			Editable editable = getEditableText();
			// Non-attachment margin spans wholly inside the selection are removed before the base
			// class copies and deletes the range.
			LeadingMarginSpan[] spans = editable.getSpans(min, max, LeadingMarginSpan.class);
			for(LeadingMarginSpan span : spans) {
				if(span instanceof AttachmentSpan) {
					continue;
				}
				int spanStart = editable.getSpanStart(span);
				int spanEnd = editable.getSpanEnd(span);
				if(spanStart >= min && spanEnd <= max) {
					editable.removeSpan(span);
				}
			}
		}
		return super.onTextContextMenuItem(id);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// valueOf reuses the editable when it already is a SpannableStringBuilder and copies it
		// otherwise.
		SpannableStringBuilder builder = SpannableStringBuilder.valueOf(getEditableText());
		// The span movement method gets the first chance at the event. The base class handles it
		// only when that returns false, and an exception there counts as unhandled.
		boolean handled = SpanMovementMethod.getInstance().onTouchEvent(this, builder, event);
		if(!handled) {
			try {
				handled = super.onTouchEvent(event);
			} catch (Exception e) {
				AppLog.logException(e);
			}
		}
		return handled;
	}

	/**
	 * Sets the paragraph and replacement spans again, so the layout measures and draws them anew
	 * (e.g. after images were loaded or a dialog changed them).
	 */
	public void refreshStyles() {
		Editable editable = getEditableText();
		if(TextUtils.isEmpty(editable)) {
			return;
		}
		Object[] spans = editable.getSpans(0, editable.length(), Object.class);
		for(Object span : spans) {
			// Character styles that are neither paragraph nor replacement spans are left
			// untouched.
			if(span instanceof ParagraphStyle || span instanceof android.text.style.ReplacementSpan) {
				int start = editable.getSpanStart(span);
				int end = editable.getSpanEnd(span);
				int flags = editable.getSpanFlags(span);
				if(start >= 0 && end >= start) {
					editable.removeSpan(span);
					// The original flags are kept, so inclusive or exclusive behaviour does not
					// change.
					editable.setSpan(span, start, end, flags);
				}
			}
		}
		invalidate();
	}

	/**
	 * Toggles the five character-style watchers together; the tag detector keeps running.
	 */
	public void setCharacterStyleWatchable(boolean toBeEnabled) {
		relativeSizeWatcher.setEnabled(toBeEnabled);
		boldWatcher.setEnabled(toBeEnabled);
		italicWatcher.setEnabled(toBeEnabled);
		underlineWatcher.setEnabled(toBeEnabled);
		strikethroughWatcher.setEnabled(toBeEnabled);
	}

	public void setEditable(boolean toBeEnabled) {
		// A null key listener leaves the text selectable but not typeable. Focus, links and
		// selectability are turned on with either argument.
		setKeyListener(toBeEnabled ? getEmojiKeyListener() : null);
		setCursorVisible(toBeEnabled);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setLinksClickable(true);
		setTextIsSelectable(true);
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		// With a hardware QWERTY or 12-key keyboard the cursor stays visible; otherwise it follows
		// the flag.
		int keyboard = getResources().getConfiguration().keyboard;
		if(Configuration.KEYBOARD_QWERTY == keyboard
				|| Configuration.KEYBOARD_12KEY == keyboard) {
			setCursorVisible(true);
		}else {
			setCursorVisible(enabled);
		}
		// Enabled uses the span movement method and disabled uses link movement, so links stay
		// tappable.
		setMovementMethod(enabled ? SpanMovementMethod.getInstance() : LinkMovementMethod.getInstance());
	}

}
