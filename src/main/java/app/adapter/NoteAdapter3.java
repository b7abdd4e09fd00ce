/*
 * Adapter that renders a list of notes as cards. Each bind sets control visibility from the mode
 * flags, then builds a text preview, covers, a category/folder label and a date, adds links and
 * applies the card style; each of these steps runs in its own try so one failure leaves the rest
 * of the card intact. Settings live in fields that are read at bind time, and most setters do not
 * refresh, so callers must notify for a change to show. onCreateViewHolder wires card clicks and a
 * nested horizontal attachment list, and onClick sends menu-icon taps to menuListener and card
 * taps to clickListener.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.text.util.LinkifyCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.SortField;
import app.ui.SortOrder;
import app.base.ItemViewHolder;
import app.log.AppLog;
import app.editor.NoteSorter;
import app.notes.text.CategoryManager;
import app.notes.text.FolderManager;
import app.notes.text.FontManager;
import app.notes.text.NoteActions;
import app.notes.text.ThemeUtils;
import app.popup.FilePreviewPopup;
import app.popup.GalleryPopup;
import app.util.CardViewHelper;
import app.util.DrawableHelper;
import app.util.FileNameResolver;
import app.util.StringUtil;
import app.util.ViewHelper;
import app.util2.DateFormatUtils;
import app.util2.EmptyUtils;
import app.util2.MimeTypes;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import app.span.BlockSpan;
import app.span.HighlightSpan;

import com.telvira.android.R;
import com.telvira.android.attachment.AttachmentDetector;
import com.telvira.android.attachment.AttachmentUtils;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.edit.style.ExtendedAttachmentSpan;
import com.telvira.android.edit.style.ExtendedCodeBlockSpan;
import com.telvira.android.edit.style.ExtendedDrawableSpan;
import com.telvira.android.edit.style.ExtendedHorizontalRuleSpan;
import com.telvira.android.edit.style.ExtendedInlineCodeSpan;
import com.telvira.android.edit.style.ExtendedURLSpan;
import com.telvira.android.entity.CategoryEntity;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;
import com.telvira.android.view.ExtendedLinearLayoutManager;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class NoteAdapter3 extends BaseListAdapter
{
	/**
	 * Value 1 shows a single cover image built from the first attachment; any other value shows
	 * the horizontal attachment strip.
	 */
	private int coverMode = 0;
	/**
	 * 0 fills only tv_date with a long date, 1 also fills tv_time with a short time, and 2 splits
	 * the date into tv_day and a month-year line; other values leave the date views as they were.
	 * Mode 2 also sizes tv_day when holders are created, so it must be set before the list builds
	 * its views.
	 */
	private int dateMode = 0;
	/**
	 * Only values 0 and 1 attach the click handler and note tag to the menu icon; with other
	 * values the icon is shown but this bind does not wire it.
	 */
	private int menuMode = 0;
	/**
	 * Maximum lines of the preview in normal view; the search-highlight path does not apply it.
	 */
	private int introductionLines = 7;
	private boolean hideMenu, selectMode, hidePinned, hideStarred, hideMetadata;
	/**
	 * A non-empty filter switches every preview to keyword-highlight mode.
	 */
	private CharSequence filter;
	/**
	 * CREATION makes cards show the creation date, and any other field shows the modification
	 * date; updateNote also uses it with sortOrder to place a changed note.
	 */
	private SortField sortField = SortField.CREATION;
	private SortOrder sortOrder = SortOrder.DESCENDING;
	/**
	 * Receives menu-icon taps; if it is unset, the resulting exception is caught and logged in
	 * onClick.
	 */
	private OnItemActionListener menuListener;
	/**
	 * Shared Glide options for cover images, set once in the constructor.
	 */
	private RequestOptions imageOptions;
	private StringBuilder builder = new StringBuilder();

	public NoteAdapter3(Context context, int layoutId)
	{
		super(context, layoutId);
		builder.append(AttachmentDetector.ZERO_WIDTH_SPACE);
		builder.append(StringUtil.lineSeparator);
		imageOptions = new RequestOptions();
		// placeholder must be set before error, because error reuses getPlaceholderDrawable; a
		// failed load therefore looks the same as an empty slot.
		imageOptions.placeholder(DrawableHelper.createTransparentDrawable(context)).error(imageOptions.getPlaceholderDrawable());
		hideMetadata = false;
	}

	/**
	 * Every item in the list must be a NoteEntity; any other type fails this cast.
	 */
	@Override
	public void bindItem(ItemViewHolder viewHolder, int position, Object o)
	{
		NoteEntity noteEntity = (NoteEntity) o;
		bindNote(viewHolder, position, noteEntity);
	}

	public void bindNote(ItemViewHolder viewHolder, int position, NoteEntity noteEntity)
	{
		// The position is stored on the entity so later code can find where the note sits in this
		// list.
		noteEntity.setPosition(position);

		// Menu and pinned icons become INVISIBLE rather than GONE so they keep their layout space
		// and the card text does not shift when the mode changes.
		if (selectMode)
		{
			viewHolder.setVisibility(R.id.tv_metadata, View.GONE);
			viewHolder.setVisibility(R.id.iv_menu, View.INVISIBLE);
			viewHolder.setVisibility(R.id.cb_state, View.VISIBLE);
			viewHolder.setChecked(R.id.cb_state, noteEntity.isChecked());
			viewHolder.setVisibility(R.id.iv_pinned, View.INVISIBLE);
			viewHolder.setVisibility(R.id.iv_starred, View.GONE);
		}
		else
		{
			viewHolder.setVisibility(R.id.cb_state, View.GONE);

			if (hideMenu)
			{
				viewHolder.setVisibility(R.id.iv_menu, View.INVISIBLE);
			}
			else
			{
				viewHolder.setVisibility(R.id.iv_menu, View.VISIBLE);
				if (0 == menuMode || 1 == menuMode)
				{
					viewHolder.setOnClickListener(R.id.iv_menu, this);
					viewHolder.setViewTag(R.id.iv_menu, noteEntity);
				}
			}

			if (hidePinned)
			{
				viewHolder.setVisibility(R.id.iv_pinned, View.INVISIBLE);
			}
			else
			{
				viewHolder.setVisibility(R.id.iv_pinned, noteEntity.isPinned()? View.VISIBLE: View.INVISIBLE);
			}

			if (hideStarred)
			{
				viewHolder.setVisibility(R.id.iv_starred, View.GONE);
			}
			else
			{
				viewHolder.setVisibility(R.id.iv_starred, noteEntity.isStarred()? View.VISIBLE: View.GONE);
			}

			// Only visibility is set here; bindMetadata below fills the text and may hide the
			// label again.
			viewHolder.setVisibility(R.id.tv_metadata, hideMetadata ? View.GONE : View.VISIBLE);
		}

		try
		{
			// The preview is bound first because the later link step and applyRichStyles work on
			// the text this step puts into tv_introduction.
			bindIntroduction(viewHolder, noteEntity, filter);
		}
		catch (Exception e)
		{
			AppLog.logException(e);
		}

		try
		{
			bindCovers(viewHolder, noteEntity);
		}
		catch (Exception e)
		{
			AppLog.logException(e);
		}

		// In select mode hideMetadata can still be false, so bindMetadata runs; its own selectMode
		// check keeps the label hidden.
		if (!hideMetadata)
		{
			try
			{
				bindMetadata(viewHolder, noteEntity);
			}
			catch (Exception e)
			{
				AppLog.logException(e);
			}
		}


		try
		{
			bindDate(viewHolder, noteEntity);
		}
		catch (Exception e)
		{
			AppLog.logException(e);
		}

		try
		{
			// Links are added after the preview text is set so they cover the final text,
			// including file names that replaced attachment spans. The file-name pattern is added
			// with an empty scheme, so matches are linked as written.
			TextView textView = (TextView) viewHolder.findViewCached(R.id.tv_introduction);
			LinkifyCompat.addLinks(textView,Linkify.EMAIL_ADDRESSES);
			LinkifyCompat.addLinks(textView, FileNameResolver.pattern,"");
		}
		catch (Exception e)
		{
			AppLog.logException(e);
		}

		try
		{
			CardView cardView = (CardView) viewHolder.findViewCached(R.id.card_view);
			CardViewHelper.bindCardStyle(cardView, manager);
		}
		catch (Exception e)
		{
			AppLog.logException(e);
		}
	}

	/**
	 * Chooses the timestamp from the current sort field so the date shown matches the order of the
	 * list, then formats it according to dateMode.
	 */
	private void bindDate(ItemViewHolder viewHolder, NoteEntity noteEntity)
	{
		long timestamp;
		if (SortField.CREATION == sortField)
		{
			timestamp = noteEntity.getCreationDate();
		}
		else
		{
			timestamp = noteEntity.getModificationDate();
		}

		if (0 == dateMode)
		{
			viewHolder.setText(R.id.tv_date, DateFormatUtils.formatDate(DateFormat.LONG, timestamp));
		}
		else if (1 == dateMode)
		{
			viewHolder.setText(R.id.tv_time, DateFormatUtils.formatTime(DateFormat.SHORT, timestamp));
			viewHolder.setText(R.id.tv_date, DateFormatUtils.formatDate(DateFormat.LONG, timestamp));
		}
		else if(2 == dateMode)
		{
			// "dd" gives a two-digit day with a leading zero, which matches the "99" used to fix
			// tv_day's width in onCreateViewHolder.
			viewHolder.setText(R.id.tv_day, DateFormatUtils.formatWithPattern(timestamp, "dd"));
			viewHolder.setText(R.id.tv_date, DateFormatUtils.formatWithPattern(timestamp, "MMMM yyyy"));
		}
	}

	/**
	 * Shows the note's attachments in one of two forms. With no attachments all three cover views
	 * are hidden; with coverMode 1 only the first file is used; otherwise the nested strip lists
	 * every file.
	 */
	private void bindCovers(ItemViewHolder viewHolder, NoteEntity noteEntity)
	{
		List<File> list = AttachmentUtils.getAttachmentFiles(noteEntity);
		if (list.isEmpty())
		{
			viewHolder.setVisibility(R.id.iv_cover, View.GONE);
			viewHolder.setVisibility(R.id.iv_multiple, View.GONE);
			viewHolder.setVisibility(R.id.recycler_view, View.GONE);
			return;
		}

		if (1 == coverMode)
		{
			viewHolder.setVisibility(R.id.recycler_view, View.GONE);

			File file = list.get(0);
			// Only the first file is tested, so a note whose first attachment is not an image or
			// video gets no cover even if later files are images.
			boolean isLegalView = MimeTypes.matchesCategoryFile(context, file, MimeTypes.MimeCategory.IMAGE) || MimeTypes.matchesCategoryFile(context, file, MimeTypes.MimeCategory.VIDEO);
			if (!isLegalView)
			{
				viewHolder.setVisibility(R.id.iv_multiple, View.GONE);
				viewHolder.setVisibility(R.id.iv_cover, View.GONE);
				return;
			}

			// The stacked-files indicator appears when the note has two or more attachments, for
			// example 3 files shows both the cover and the indicator.
			viewHolder.setVisibility(R.id.iv_multiple, list.size() > 1 ? View.VISIBLE : View.GONE);
			viewHolder.setVisibility(R.id.iv_cover, View.VISIBLE);
			ImageView imageView = (ImageView) viewHolder.findViewCached(R.id.iv_cover);
			Glide.with(imageView).load(file).apply(imageOptions).into(imageView);

			return;
		}

		viewHolder.setVisibility(R.id.iv_cover, View.GONE);
		viewHolder.setVisibility(R.id.iv_multiple, View.GONE);
		viewHolder.setVisibility(R.id.recycler_view, View.VISIBLE);
		RecyclerView recyclerView = (RecyclerView) viewHolder.findViewCached(R.id.recycler_view);
		// The cache is sized to the attachment count so every thumbnail view is kept while the
		// strip scrolls.
		recyclerView.setItemViewCacheSize(list.size());

		// This adapter is the one created for this holder in onCreateViewHolder. setNote runs
		// before replaceAll so its click handlers can report the right note.
		AttachmentAdapter2 adapter = (AttachmentAdapter2) recyclerView.getAdapter();
		adapter.setNote(noteEntity);
		adapter.replaceAll(list);
	}

	/**
	 * An empty filter builds the normal styled preview; otherwise the keyword-highlight path runs.
	 * A note with a nonzero theme id then gets extra styles on whatever text was bound.
	 */
	private void bindIntroduction(ItemViewHolder viewHolder, NoteEntity noteEntity, CharSequence filter)
	{
		if (TextUtils.isEmpty(filter))
		{
			/** 正常显示笔记 **/
			String text = noteEntity.getText();
			// Whitespace-only text counts as empty, so such notes show no preview.
			if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(text.trim()))
			{
				viewHolder.setVisibility(R.id.tv_introduction, View.VISIBLE);
				viewHolder.setMaxLines(R.id.tv_introduction, introductionLines);
				Editable e = buildEditable(noteEntity);
				// The converted text can be empty even when the raw text was not, for example a
				// note holding only drawable spans, which buildEditable deletes.
				if (TextUtils.isEmpty(e))
				{
					viewHolder.setVisibility(R.id.tv_introduction, View.GONE);
				}
				else
				{
					// EDITABLE buffer type lets applyRichStyles fetch the shown text with
					// getEditableText and add spans to it in place.
					viewHolder.setTextWithBufferType(R.id.tv_introduction, e, TextView.BufferType.EDITABLE);
				}
			}
			else
			{
				viewHolder.setVisibility(R.id.tv_introduction, View.GONE);
			}
		}
		else
		{
			/** 搜索关键词 **/
			bindHighlightedIntroduction(viewHolder, noteEntity, filter);
		}

		if (0 != noteEntity.getThemeId())
		{
			/** 设置文本样式 **/
			try
			{
				applyRichStyles(viewHolder, noteEntity);
			}
			catch (Exception e)
			{
				AppLog.logException(e);
			}
		}
	}

	/**
	 * Turns the note's stored rich text into a compact preview by converting each character span.
	 * getSpans returns a snapshot, so spans added inside the loop are not visited again. Start and
	 * end are read afresh on each pass, so they already reflect earlier replace and delete calls
	 * that moved the text.
	 */
	private Editable buildEditable(NoteEntity noteEntity)
	{
		Editable editable = NoteActions.loadEditable(noteEntity);
		if (!TextUtils.isEmpty(editable))
		{
			CharacterStyle[] characterStyles = editable.getSpans(0, editable.length(), CharacterStyle.class);
			for (CharacterStyle characterStyle : characterStyles)
			{
				int start = editable.getSpanStart(characterStyle);
				int end = editable.getSpanEnd(characterStyle);

				if (start < 0 || end < start || end > editable.length())
				{
					// A span whose range no longer fits the text is skipped; later spans are still
					// converted. Spans emptied by an earlier delete or replace report a start of -1
					// and land here.
					continue;
				}

				try
				{
					if (characterStyle instanceof ExtendedAttachmentSpan)
					{
						ExtendedAttachmentSpan span = (ExtendedAttachmentSpan) characterStyle;
						editable.removeSpan(characterStyle);
						// The attachment is shown by its file name, so the preview and the search
						// highlight both see readable text.
						editable.replace(start, end, span.getFileName());
					}
					else if (characterStyle instanceof ExtendedDrawableSpan)
					{
						editable.delete(start, end);
						try
						{
							// Removes the line separators left behind by the deleted image. For
							// example "A\n<img>\n\nB" loses the image at index 2, then the
							// separators at index 2 until "A\nB" remains.
							while (editable.length() > start && StringUtil.lineSeparatorChar == editable.charAt(start))
							{
								editable.delete(start, start + 1);
							}
						}
						catch (Exception e)
						{
							AppLog.logException(e);
						}
					}
					else if (characterStyle instanceof AbsoluteSizeSpan || characterStyle instanceof RelativeSizeSpan)
					{
						editable.removeSpan(characterStyle);
						editable.setSpan(new AbsoluteSizeSpan((int) FontManager.getScaledDimension(context, R.attr.font_medium, 1.1f)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						editable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						editable.setSpan(new ForegroundColorSpan(ThemeUtils.getThemeValue(context, R.attr.textColorPrimary)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					else if (characterStyle instanceof ExtendedCodeBlockSpan)
					{
						// code blocks keep their spans
					}
					else if (characterStyle instanceof ExtendedInlineCodeSpan)
					{
						// Inline code, horizontal rules and plain bold or italic spans are dropped
						// from the preview; only their spans go and the characters stay.
						editable.removeSpan(characterStyle);
					}
					else if (characterStyle instanceof ExtendedHorizontalRuleSpan)
					{
						editable.removeSpan(characterStyle);
					}
					else if (characterStyle instanceof ExtendedURLSpan)
					{
						// URL spans are kept and get an underline plus the accent color added over
						// the same range.
						editable.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						editable.setSpan(new ForegroundColorSpan(ThemeUtils.getThemeValue(context, androidx.biometric.R.attr.colorAccent)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					else if (characterStyle instanceof StyleSpan)
					{
						editable.removeSpan(characterStyle);
					}
				} catch (Exception e)
				{
					AppLog.logException(e);
				}
			}
		}

		// When loading yields nothing and the note has no images, the raw text is used without any
		// styling.
		if (TextUtils.isEmpty(editable) && TextUtils.isEmpty(noteEntity.getImages()))
		{
			String text = noteEntity.getText();
			if (!TextUtils.isEmpty(text))
			{
				return new SpannableStringBuilder(text);
			}
		}

		// Themed notes get their first line, up to the first separator, enlarged 1.1 times and
		// bold. For "Title\nBody" the separator is at 5, so 0 to 5 is styled; i of 0 or -1 styles
		// nothing.
		if (0 != noteEntity.getThemeId())
		{
			int i = TextUtils.indexOf(editable, StringUtil.lineSeparator);
			if (i > 0)
			{
				editable.setSpan(new RelativeSizeSpan(1.1f), 0, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				editable.setSpan(new StyleSpan(Typeface.BOLD), 0, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		return editable;
	}

	/**
	 * Highlights each case-insensitive occurrence of the filter in the converted preview and, when
	 * the first hit is far into the text, starts the preview near it. Any failure falls back to
	 * the raw text, and the view is made visible in every case where text exists.
	 */
	private void bindHighlightedIntroduction(ItemViewHolder viewHolder, NoteEntity noteEntity, CharSequence contentToFilter)
	{
		String text = noteEntity.getText();
		if (TextUtils.isEmpty(text))
		{
			viewHolder.setVisibility(R.id.tv_introduction, View.GONE);
			return;
		}

		try
		{
			// Matching runs on the converted text, so attachment file names can be found but
			// deleted drawables cannot.
			Editable editable = buildEditable(noteEntity);
			String keywords = String.valueOf(contentToFilter);
			// The filter is matched as literal text, as the search found it, so characters such as
			// '(' or '*' match themselves.
			Pattern pattern = Pattern.compile(Pattern.quote(keywords), Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(editable);
			int foregroundColor = ThemeUtils.getThemeValue(context, androidx.biometric.R.attr.colorAccent);
			int backgroundColor = ThemeUtils.getThemeValue(context, R.attr.colorOnAccent);
			int firstKeywordPosition = -1;
			while (matcher.find())
			{
				int start = matcher.start();
				int end = matcher.end();
				// Skips zero-length matches, which would add empty highlight spans.
				if (start < end)
				{
					editable.setSpan(new HighlightSpan(foregroundColor, backgroundColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					if (firstKeywordPosition < 0)
					{
						firstKeywordPosition = start;
					}
				}
			}

			// With the first hit at 40 the card shows an ellipsis followed by the text from index
			// 34. A first hit at index 12 or earlier shows the whole text, so the keyword stays
			// within the visible lines.
			if (firstKeywordPosition > 12)
			{
				CharSequence sequence = editable.subSequence(firstKeywordPosition - 6, editable.length());
				viewHolder.setText(R.id.tv_introduction, Character.toString('\u2026'));
				viewHolder.appendText(R.id.tv_introduction, sequence);
			}
			else
			{
				viewHolder.setText(R.id.tv_introduction, editable);
			}
		}
		catch (Exception e)
		{
			AppLog.logException(e);
			viewHolder.setText(R.id.tv_introduction, text);
		}
		finally
		{
			viewHolder.setVisibility(R.id.tv_introduction, View.VISIBLE);
		}
	}

	/**
	 * Labels the card with the note's category, colored with that category's color, then a middle
	 * dot and the folder name, for example "Work · Projects". Without a folder or a category,
	 * trashed notes show the trash label and other notes hide the label.
	 */
	private void bindMetadata(ItemViewHolder viewHolder, NoteEntity noteEntity)
	{
		FolderEntity folderEntity = FolderManager.getInstance().getFolderById(noteEntity.getFolderId());
		if (EmptyUtils.isNull(folderEntity))
		{
			if (noteEntity.isTrashed())
			{
				viewHolder.setText(R.id.tv_metadata, getString(R.string.trash));
			}
			else
			{
				viewHolder.setVisibility(R.id.tv_metadata, View.GONE);
			}
		}
		else
		{
			CategoryEntity categoryEntity = CategoryManager.getInstance().getCategoryOfFolder(folderEntity);
			if (EmptyUtils.isNull(categoryEntity))
			{
				if (noteEntity.isTrashed())
				{
					viewHolder.setText(R.id.tv_metadata, getString(R.string.trash));
				}
				else
				{
					viewHolder.setVisibility(R.id.tv_metadata, View.GONE);
				}
			}
			else
			{
				SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
				spannableStringBuilder.append(categoryEntity.getName());
				ForegroundColorSpan span = new ForegroundColorSpan(categoryEntity.obtainColor());
				spannableStringBuilder.setSpan(span, 0, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				spannableStringBuilder.append(' ').append('\u00B7').append(' ');
				spannableStringBuilder.append(folderEntity.getName());
				viewHolder.setText(R.id.tv_metadata, spannableStringBuilder);
				viewHolder.setVisibility(R.id.tv_metadata, selectMode ? View.GONE : View.VISIBLE);
			}
		}
	}

	public CharSequence getFilter()
	{
		return filter;
	}

	public int getCoverMode()
	{
		return coverMode;
	}

	public int getDateMode()
	{
		return dateMode;
	}

	/**
	 * Returns checked notes in list order; the result is a new list each time.
	 */
	public List<NoteEntity> getCheckedNotes()
	{
		List<NoteEntity> list = new ArrayList<>();
		for (Object o : items)
		{
			NoteEntity noteEntity = (NoteEntity) o;
			if (noteEntity.isChecked())
			{
				list.add(noteEntity);
			}
		}
		return list;
	}

	public int getCheckedCount()
	{
		int count = 0;

		for (Object o : items)
		{
			NoteEntity noteEntity = (NoteEntity) o;
			if (noteEntity.isChecked())
			{
				++count;
			}
		}

		return count;
	}

	/**
	 * Linear scan by id. A missing id returns Integer.MIN_VALUE rather than -1, so callers must
	 * test for a negative value, not for -1.
	 */
	public int indexOfId(long id)
	{
		for (int i = 0; i < items.size(); ++i)
		{
			NoteEntity noteEntity = (NoteEntity) items.get(i);
			if (noteEntity.getId() == id)
			{
				return i;
			}
		}

		return Integer.MIN_VALUE;
	}

	public boolean isSelectMode()
	{
		return selectMode;
	}

	/**
	 * Re-places a changed note in sorted order: the equal entry is removed, if any, and the note
	 * is inserted where NoteSorter puts it for the current sort. A note not yet in the list is
	 * thus added. The whole range is refreshed because other items may shift; on failure the list
	 * does a full refresh.
	 */
	public void updateNote(NoteEntity noteEntity)
	{
		try
		{
			items.remove(noteEntity);
			int position = NoteSorter.findInsertPosition(items, noteEntity, sortField, sortOrder);
			items.add(position, noteEntity);
			notifyItemRangeChanged(0, items.size());
		}
		catch (Exception e)
		{
			AppLog.logException(e);
			notifyDataSetChanged();
		}
	}

	/**
	 * Changes the checked state on every item, then fully refreshes so every checkbox redraws.
	 */
	public void setAllChecked(boolean checked)
	{
		for (Object o : items)
		{
			NoteEntity noteEntity = (NoteEntity) o;
			noteEntity.setChecked(checked);
		}

		notifyDataSetChanged();
	}

	/**
	 * Does not refresh; the caller must rebind for the new filter to show.
	 */
	public void setFilter(CharSequence filter)
	{
		this.filter = filter;
	}

	public void setQuery(CharSequence query)
	{
		setFilter(query);
	}

	public int findPosition(long id)
	{
		return indexOfId(id);
	}

	/**
	 * A folder's own list leaves out the category and folder label, which would name that folder
	 * on every card.
	 */
	public void setFolderMode(boolean folderMode)
	{
		setHideMetadata(folderMode);
	}

	/**
	 * Cover images load only while the list is at rest; a fling pauses them.
	 */
	public void setScrollState(int scrollState)
	{
		if (RecyclerView.SCROLL_STATE_IDLE == scrollState)
		{
			Glide.with(context).resumeRequests();
		}
		else
		{
			Glide.with(context).pauseRequests();
		}
	}

	public void setCoverMode(int coverMode)
	{
		this.coverMode = coverMode;
	}

	public void setDateMode(int dateMode)
	{
		this.dateMode = dateMode;
	}

	public void setIntroductionLines(int introductionLines)
	{
		this.introductionLines = introductionLines;
	}

	public void setHideMenu(boolean hideMenu)
	{
		this.hideMenu = hideMenu;
	}

	public void setHideMetadata(boolean hideMetadata)
	{
		this.hideMetadata = hideMetadata;
	}

	/**
	 * An enabled list labels each card with its category and folder, as search results need.
	 */
	public void setEnabled(boolean enabled)
	{
		setHideMetadata(!enabled);
	}

	/**
	 * Leaving select mode clears every checked flag, so re-entering it starts with nothing
	 * checked.
	 */
	public void setSelectMode(boolean selectMode)
	{
		this.selectMode = selectMode;
		if (!selectMode)
		{
			for (Object o : items)
			{
				NoteEntity noteEntity = (NoteEntity) o;
				noteEntity.setChecked(selectMode);
			}
		}
		notifyItemsChanged();
	}

	public void setMenuListener(OnItemActionListener menuListener)
	{
		this.menuListener = menuListener;
	}

	public void setHidePinned(boolean hidePinned)
	{
		this.hidePinned = hidePinned;
	}

	public void setMenuMode(int menuMode)
	{
		this.menuMode = menuMode;
	}

	/**
	 * Only changes which date is shown and where updateNote inserts; items already in the list
	 * keep their order.
	 */
	public void setSort(SortField sortField, SortOrder sortOrder)
	{
		this.sortField = sortField;
		this.sortOrder = sortOrder;
	}

	public void setHideStarred(boolean isHideStarred)
	{
		this.hideStarred = isHideStarred;
	}

	/**
	 * Menu-icon clicks read the note tagged during bind. Card clicks read the holder tagged in
	 * onCreateViewHolder and resolve its position at click time, so the current item is used even
	 * after moves; position -1, a holder being removed, is ignored.
	 */
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if (R.id.iv_menu == id)
		{
			/** 点击事件触发的菜单 **/
			try
			{
				NoteEntity noteEntity = (NoteEntity) v.getTag();
				menuListener.onItemAction(v, noteEntity);
			}
			catch (Exception e)
			{
				AppLog.logException(e);
			}
		}
		else
		{
			Object object = v.getTag();
			if (object instanceof ItemViewHolder)
			{
				int position = ((ItemViewHolder) object).getAdapterPosition();
				if (-1 < position)
				{
					try
					{
						NoteEntity entity = (NoteEntity) items.get(position);
						clickListener.onItemClick(v, entity);
					}
					catch (Exception e)
					{
						AppLog.logException(e);
					}
				}
			}
		}
	}

	/**
	 * Builds a holder once per view and attaches state that does not depend on the item: the
	 * day-column width, card listeners and the nested attachment list that bindCovers later fills.
	 */
	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		ItemViewHolder viewHolder = super.onCreateViewHolder(parent, viewType);

		if (2 == dateMode)
		{
			try
			{
				TextView day = (TextView) viewHolder.findViewCached(R.id.tv_day);
				// The day column is fixed at 1.6 times the width of "99" so all cards align
				// whatever digits they show.
				int size = (int) (day.getPaint().measureText("99") * 1.6);
				day.setMaxWidth(size);
				day.setMinWidth(size);
			}
			catch (Exception e)
			{
				AppLog.logException(e);
			}
		}

		CardView cardView = (CardView) viewHolder.getView(R.id.card_view);
		// The card carries its holder so onClick can find the adapter position.
		cardView.setTag(viewHolder);
		cardView.setOnClickListener(this);
		cardView.setOnLongClickListener(this);

		AttachmentAdapter2 adapter2 = new AttachmentAdapter2(context, R.layout.item_image);
		adapter2.setOnItemClickListener(new AttachmentAdapter2.OnItemClickListener()
		{
			@Override
			public void onItemClick(View view, AttachmentAdapter2 adapter, File file)
			{
				try
				{
					// A tap on a thumbnail opens the note, the same as tapping the card.
					clickListener.onItemClick(view, adapter.getNote());
				}
				catch (Exception e)
				{
					AppLog.logException(e);
				}
			}
		});
		adapter2.setOnItemLongClickListener(new AttachmentAdapter2.OnItemLongClickListener()
		{
			@Override
			public void onItemLongClick(View view, AttachmentAdapter2 adapter, File file)
			{
				view.postInvalidateDelayed(500);

				// A long press on an image opens a gallery of all of the note's image files
				// starting at the pressed one; any other file type opens a single-file preview.
				String mimeType = MimeTypes.getMimeTypeFromFile(context, file);
				if (StringUtils.startsWithIgnoreCase(mimeType, "image"))
				{
					List<File> list = AttachmentUtils.getImageFiles(context, adapter.getNote());
					GalleryPopup galleryPopup = new GalleryPopup(context);
					galleryPopup.setImages(list, AttachmentUtils.indexOfFile(list, file));
					galleryPopup.showAtLocation(view, Gravity.CENTER, 0, 0);
				}
				else
				{
					new FilePreviewPopup(context, file, mimeType).showAtLocation(view, Gravity.CENTER, 0, 0);
				}
			}
		});
		RecyclerView recyclerView = (RecyclerView) viewHolder.findViewCached(R.id.recycler_view);
		// Adds a 4dp gap on the left and right of each thumbnail.
		recyclerView.addItemDecoration(ViewHelper.createPaddingItemDecoration(context.getResources().getDimensionPixelSize(R.dimen.dp_4), 0, context.getResources().getDimensionPixelSize(R.dimen.dp_4), 0));
		recyclerView.setLayoutManager(new ExtendedLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
		recyclerView.setHasFixedSize(true);
		recyclerView.setAdapter(adapter2);

		return viewHolder;
	}

	/**
	 * Styles the text already in tv_introduction, which is why bindIntroduction sets it with the
	 * EDITABLE buffer type. The first line is enlarged and bold, fixed words get bold, italic and
	 * strikethrough, and each #tag# gets a block span. An exception from any step ends the method
	 * and is logged by the caller's catch.
	 */
	private void applyRichStyles(ItemViewHolder viewHolder, NoteEntity noteEntity)
	{
		TextView textView = (TextView) viewHolder.findViewCached(R.id.tv_introduction);
		Spannable spannable = (Spannable) textView.getEditableText();
		if (!TextUtils.isEmpty(spannable))
		{
			int index = TextUtils.indexOf(spannable, StringUtil.lineSeparator);
			spannable.setSpan(new RelativeSizeSpan(1.1f), 0, index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			index = TextUtils.indexOf(spannable, "consectetur");
			// The end offsets add each word's length, so the 11, 10 and 12 must change with the
			// words.
			spannable.setSpan(new StyleSpan(Typeface.BOLD), index, index + 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			index = TextUtils.indexOf(spannable, "incididunt");
			spannable.setSpan(new StyleSpan(Typeface.ITALIC), index, index + 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			index = TextUtils.indexOf(spannable, "dolore magna");
			spannable.setSpan(new StrikethroughSpan(), index, index + 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			if (!TextUtils.isEmpty(spannable))
			{
				Spannable s = spannable;
				// The tag color comes from the note's own theme, not the list's theme, so tags
				// match the note's look.
				Context ctx = ThemeUtils.wrapContext(context, noteEntity.getThemeId());
				int accentColor = ThemeUtils.getThemeValue(ctx, androidx.biometric.R.attr.colorAccent);
				// Reluctant matching takes the shortest span between two hashes: "#a# and #b#"
				// yields two tags, while in "#a#b#" only "#a#" matches because the search resumes
				// after the closing hash.
				String keywords = "#\\w+?#";
				Pattern pattern = Pattern.compile(keywords, Pattern.CASE_INSENSITIVE);
				Matcher matcher = pattern.matcher(s);
				while (matcher.find())
				{
					try
					{
						int start = matcher.start();
						int end = matcher.end();
						AppLog.logMessage("NoteAdapter", "find tag, start is " + start + ", end is " + end);
						s.setSpan(new BlockSpan(accentColor, Color.WHITE), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					catch (Exception e)
					{
						AppLog.logException(e);
					}
				}
			}
		}
	}

}
