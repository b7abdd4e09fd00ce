package app.span.tag;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;

import com.telvira.android.R;
import com.telvira.android.edit.style.FolderSpan;
import com.telvira.android.entity.FolderEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.editor.SearchHighlighter;
import app.log.AppLog;
import app.notes.text.FolderManager2;
import app.notes.text.ThemeUtils;
import app.util2.EmptyUtils;

/**
 * Finds #tags in a note's text and marks each with a FolderSpan for the tag's folder (made when it
 * does not exist yet). As a TextWatcher, while enabled, it marks a tag once it is ended by a space
 * or line break and drops the mark of a tag whose text was changed; listeners hear of tags the
 * note gains and loses. It also highlights search words in the text.
 */
public class TagDetector implements TextWatcher {

    private static final Pattern TAG_PATTERN = Pattern.compile("(?<!\\S)#([^\\s#]+)");

    private final Context context;
    private final List<TagListener> listeners = new ArrayList<>();
    private final Set<String> noteTags = new HashSet<>();
    /** The tag marks set so far; one whose whole text was deleted has left the text with it. */
    private final List<FolderSpan> marked = new ArrayList<>();
    private final SearchHighlighter highlighter = new SearchHighlighter();
    private boolean enabled;

    public TagDetector(Context context) {
        this.context = context;
    }

    public void addListener(TagListener listener) {
        listeners.add(listener);
    }

    public void removeListener(TagListener listener) {
        listeners.remove(listener);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Takes the folders the note is in, so tags already held are not announced again.
     */
    public void syncTagsWithFolders(Editable text, List<FolderEntity> folders) {
        noteTags.clear();
        marked.clear();
        for (FolderEntity folder : folders) {
            noteTags.add(folder.getName());
        }
    }

    /** Marks every tag in the text, the last one too even when nothing follows it. */
    public void detectTags(Editable text) {
        scan(text, true);
    }

    /** Highlights the search words (as literal text, ignoring case) for SearchHighlighter to step through. */
    public void highlightSearch(Spannable text, String keywords) {
        if (TextUtils.isEmpty(keywords)) {
            return;
        }
        highlighter.highlightMatches(context, text instanceof Editable ? (Editable) text : SpannableStringBuilder.valueOf(text), keywords);
    }

    /** Removes the search highlights. */
    public void clearTagSpans(Spannable text) {
        if (text instanceof Editable) {
            highlighter.clearHighlights((Editable) text);
        }
    }

    private void scan(Editable text, boolean toEnd) {
        List<FolderSpan> removed = new ArrayList<>();
        for (FolderSpan span : marked) {
            if (text.getSpanStart(span) < 0) {
                removed.add(span);
            }
        }
        List<FolderSpan> added = new ArrayList<>();
        for (FolderSpan span : text.getSpans(0, text.length(), FolderSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            FolderEntity folder = span.getFolder();
            if (start >= end || EmptyUtils.isNull(folder) || !TextUtils.equals(text.subSequence(start, end), "#" + folder.getName())
                    || (end < text.length() && !Character.isWhitespace(text.charAt(end)))) {
                text.removeSpan(span);
                removed.add(span);
            }
        }
        Matcher matcher = TAG_PATTERN.matcher(text);
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            // While typing, a tag counts only once a space or line break ends it.
            if ((!toEnd && end >= text.length()) || text.getSpans(start, end, FolderSpan.class).length > 0) {
                continue;
            }
            String name = matcher.group(1);
            FolderManager2 manager = FolderManager2.getInstance();
            FolderEntity folder = manager.findByName(name);
            if (EmptyUtils.isNull(folder)) {
                folder = manager.createFolder(name);
            }
            if (!TextUtils.equals(folder.getName(), name)) {
                continue;
            }
            FolderSpan span = new FolderSpan(ThemeUtils.getThemeValue(context, R.attr.colorAccent), ThemeUtils.getThemeValue(context, R.attr.colorOnAccent));
            span.setFolder(folder);
            text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            added.add(span);
        }
        for (FolderSpan span : removed) {
            String name = span.getFolder() == null ? null : span.getFolder().getName();
            if (name != null && !hasTag(text, name) && noteTags.remove(name)) {
                for (TagListener listener : new ArrayList<>(listeners)) {
                    try {
                        listener.onTagRemoved(span);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }
        }
        marked.removeAll(removed);
        marked.addAll(added);
        for (FolderSpan span : added) {
            if (noteTags.add(span.getFolder().getName())) {
                for (TagListener listener : new ArrayList<>(listeners)) {
                    try {
                        listener.onTagAdded(span);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }
        }
    }

    private static boolean hasTag(Spanned text, String name) {
        for (FolderSpan span : text.getSpans(0, text.length(), FolderSpan.class)) {
            if (span.getFolder() != null && TextUtils.equals(span.getFolder().getName(), name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (enabled) {
            scan(s, false);
        }
    }
}
