/*
 * Turns markdown note text into an Android Editable where the markdown markers are deleted and
 * replaced by styling spans, and rewrites asset references in raw markdown to absolute file paths.
 * parse normalizes the text and hands it to applySpans. applySpans first collects footnote
 * definitions, then runs one regex pass per construct in a fixed order: images, attachments and
 * links, footnote references, headers, rules, inline styles, checklists, lists, quotes, inline
 * code and, last, fenced code blocks. Image, attachment and footnote-image targets go through
 * resolveLocalPath, which may download, copy or look up files in the note's attachment directory.
 * Every replacing pass before the last skips matches inside fenced blocks, so the fences must
 * survive until that final pass.
 */
package app.markdown;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.LeadingMarginSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Patterns;
import android.webkit.URLUtil;

import com.telvira.android.application.BaseApplication;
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
import app.text.span.Paragraph;
import app.util.FileNameResolver;
import app.util.FileUtils2;
import app.util.HashUtils;
import app.util.NoteFiles;
import app.util.StringUtil;

import java.io.File;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util2.FileTypeDetector;
import app.util2.MimeTypes;

/**
 * Has only static members, so callers use it without an instance.
 */
public abstract class MarkdownParser {

    /**
     * Group 1 is the whole marker: up to four leading spaces, one to six hashes and the spaces
     * after them. Group 2 is the leading spaces and hashes alone, from which the level is counted,
     * and group 3 is the title. At least one space must follow the hashes.
     */
    private static final Pattern headerPattern = Pattern.compile("(^( {0,4}#{1,6}) +)([^\\n]+)", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    private static final Pattern unorderedListPattern = Pattern.compile("(^ {0,4}[*+-] +)([^\\n]+)", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    private static final Pattern orderedListPattern = Pattern.compile("(^ {0,4}([0-9]+)\\. +)([^\\n]+)", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    /**
     * Group 2 is the box state, x in either case or a space, and group 1 is the whole marker that
     * is removed once the span is set. A checklist line also fits unorderedListPattern, which is
     * why the checklist pass runs first.
     */
    private static final Pattern checklistPattern = Pattern.compile("(^ {0,4}\\- \\[(x| )\\] +)([^\\n]+)", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    private static final Pattern quotePattern = Pattern.compile("(^ {0,4}\\> +)([^\\n]+)", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    /**
     * Lazy and DOTALL, so a match runs across lines from a triple backtick at a line start (after
     * up to four spaces) to the nearest following triple backtick. Group 1 and group 2 are the two
     * fences.
     */
    private static final Pattern codeBlockPattern = Pattern.compile("^ {0,4}(```).+?(```)", Pattern.MULTILINE | Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Three or more dashes, underscores or stars, each optionally followed by spaces, form group
     * 1. Group 5 is whatever else is on the line, and the rule pass requires it to be blank.
     */
    private static final Pattern horizontalRulePattern = Pattern.compile("^ {0,4}((- *){3,}|(_ *){3,}|(\\* *){3,})(.*)", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

    /**
     * Group 1 is the alt text and group 2 the target, which may carry a quoted title that
     * titleUrlPattern splits off.
     */
    private static final Pattern imagePattern = Pattern.compile("!\\[(.*?)\\]\\((.+?)\\)", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    private static final Pattern footnoteImagePattern = Pattern.compile("!\\[(.*?)\\]\\[(.+?)\\]", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    private static final Pattern attachmentPattern = Pattern.compile("\\[assets/(.+?)\\]", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    /**
     * Matches a single backtick pair with no carriage return inside. The lookarounds refuse
     * backticks that touch another backtick, so fence characters are not read as inline code.
     */
    private static final Pattern inlineCodePattern = Pattern.compile("(?<!`)(`)([^`\r]+?)(`)(?!`)", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    /**
     * The lookbehind rejects a bracket preceded by an exclamation mark, leaving image syntax to
     * imagePattern. Group 2 is the visible text and group 3 the target.
     */
    private static final Pattern linkPattern = Pattern.compile("(?<!\\!)(\\[(.*?)\\])\\((.+?)\\)", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    /**
     * Same shape as linkPattern, but group 3 is a footnote key looked up in the definitions
     * collected at the start of applySpans.
     */
    private static final Pattern footnoteLinkPattern = Pattern.compile("(?<!\\!)(\\[(.*?)\\])\\[(.+?)\\]", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

    /**
     * The content must start with a character other than a star or underscore. Groups 1 and 3 are
     * the markers deleted after group 2 is styled.
     */
    private static final Pattern boldPattern = Pattern.compile("(\\*{2})([^*_].*?)(\\*{2})", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    /**
     * Either a star or an underscore can open and close, and the content needs at least two
     * characters, the first not a star, space or underscore. Because the form is this loose, the
     * bold and underline passes must run before it.
     */
    private static final Pattern italicPattern = Pattern.compile("(\\*|_)([^* _].+?)(\\*|_)", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    private static final Pattern underlinePattern = Pattern.compile("(\\_{2})(.*?)(\\_{2})", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    private static final Pattern strikethroughPattern = Pattern.compile("(\\~{2})(.*?)(\\~{2})", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

    /**
     * Matches text of the form [key]: value, where group 1 is the key and group 2 the rest of the
     * line.
     */
    private static final Pattern footnoteDefinitionPattern = Pattern.compile("\\[(.*?)\\]: (.+)", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

    /**
     * Splits a target such as pic.png "Caption" into group 1, the part before the space and
     * opening quote, and group 2, the quoted title.
     */
    private static final Pattern titleUrlPattern = Pattern.compile("(.+?) \\\"(.+)\\\"", Pattern.CASE_INSENSITIVE);

    /**
     * Used by the rule pass to detect any non-space text after the rule characters.
     */
    public static final Pattern nonBlank = Pattern.compile("\\S+", Pattern.CASE_INSENSITIVE);

    public static final Pattern uuidPattern = Pattern.compile("([a-fA-F0-9]{8}-(?:[a-fA-F0-9]{4}-){3}[a-fA-F0-9]{12})");
    /**
     * Built from uuidPattern, so it matches the note-link prefix followed by one identifier in the
     * 8-4-4-4-12 hex form.
     */
    public static final Pattern noteLinkPattern = Pattern.compile("cocoa://notes/open\\?identifier=" + uuidPattern.pattern(), Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

    /**
     * Maps a markdown target to a file path for a span. A null or empty path comes back unchanged;
     * otherwise %20 is decoded first, and that decoded form is returned whenever no file is found.
     * http and https targets are downloaded into the note's attachment directory only when
     * interactive is true and are returned unchanged otherwise. Existing local files outside that
     * directory are copied into it, and missing ones are looked up in it, first by last path
     * segment and then as a relative path.
     */
    private static String resolveLocalPath(String path, boolean interactive, NoteEntity note) {
        if (!TextUtils.isEmpty(path)) {
            // converts the `%20` to space.
            path = path.replace("%20", " ");
            boolean connectionAvailable = isHttpUrl(path);
            AppLog.logMessage("MarkdownParser", path + " is a url? " + connectionAvailable);
            if (connectionAvailable) {
                if (interactive) {
                    String fileName = FileNameResolver.resolveFileName(path);
                    AppLog.logMessage("MarkdownParser", "connect, name is " + fileName);
                    // With no name derivable from the URL, the MD5 of the URL serves as the file
                    // name, so the same URL always maps to the same file.
                    if (TextUtils.isEmpty(fileName)) {
                        fileName = HashUtils.md5(path);
                        AppLog.logMessage("MarkdownParser", "md5 name is " + fileName);
                    } else {
                        // Every character in this set is removed so the result is a single plain
                        // file name; for example a b(1).png becomes ab1.png.
                        fileName = fileName.replaceAll("[(){}\\[\\] <>|/,:*;'!?]", "");
                    }

                    File dest = new File(NoteFiles.getAttachmentDirectory(note), fileName);
                    FileUtils2.downloadFile(path, dest);

                    // The note records the attachment only when a file exists at dest after the
                    // download; otherwise the remote URL is what returns.
                    if (dest.exists()) {
                        note.appendAttachment(fileName);
                        path = dest.getAbsolutePath();
                    }
                }
            } else {
                File file = new File(path);
                if (file.exists()) {
                    File source = file.getParentFile();
                    File dest = NoteFiles.getAttachmentDirectory(note);
                    // A file already inside the attachment directory is used in place. Any other
                    // existing file is copied there, and the span points at the copy.
                    if (dest.getAbsolutePath().equals(source.getAbsolutePath())) {
                        path = file.getAbsolutePath();
                    } else {
                        dest = new File(dest, file.getName());
                        FileUtils2.copyFile(file, dest);
                        path = dest.getAbsolutePath();
                    }
                } else {
                    // index > 0 needs a separator past the first character. For dir/pic.png this
                    // tries pic.png in the attachment directory and returns at once if it exists.
                    int index = path.lastIndexOf(File.separatorChar);
                    if (index > 0) {
                        String str = path.substring(index + 1);
                        file = new File(NoteFiles.getAttachmentDirectory(note), str);
                        AppLog.logMessage("MarkdownParser", "file is " + file.getAbsolutePath());
                        if (file.exists()) {
                            path = file.getAbsolutePath();
                            return path;
                        } else {
                            AppLog.logMessage("MarkdownParser", "file doesn't exists...");
                        }
                    }

                    // fall back to a path relative to the note attachment directory
                    file = new File(NoteFiles.getAttachmentDirectory(note), path);
                    if (file.exists()) {
                        path = file.getAbsolutePath();
                    }
                }
            }
        }
        return path;
    }

    /**
     * True when index lies inside a fenced code block, whose text is kept as written: the passes
     * before the code block pass leave it alone.
     */
    private static boolean inCodeBlock(CharSequence s, int index) {
        // The whole text is rescanned from its start on each call, so the index is checked against
        // the current, already edited text.
        Matcher matcher = codeBlockPattern.matcher(s);
        while (matcher.find()) {
            if (matcher.start() <= index && index < matcher.end()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A path with no scheme makes getScheme return null and the comparison throw, and a string
     * that URI rejects also throws. Both cases end in the catch, where URLUtil.isNetworkUrl
     * decides.
     */
    public static boolean isHttpUrl(String path) {
        try {
            URI uri = new URI(path);
            return uri.getScheme().equals("http") || uri.getScheme().equals("https");
        } catch (Exception e) {
            return URLUtil.isNetworkUrl(path);
        }
    }

    /**
     * Rewrites s in place and returns it. In each pass, a match edits s and calls
     * matcher.reset(s), which restarts the scan from the beginning of the edited text. The loop
     * ends only because each edit removes the markup that matched. Matches skipped with continue
     * are not reset, so the scan moves past them. Pass order matters: double markers before single
     * ones, checklists before plain lists, rules before lists, and code blocks last.
     */
    private static Editable applySpans(Editable s, boolean interactive, NoteEntity note) {
        // Footnote definitions are collected before any pass edits the text. They stay in the
        // text, and only the footnote image and footnote link passes read them.
        PropertyMap map = new PropertyMap();
        Matcher matcher = footnoteDefinitionPattern.matcher(s);
        while (matcher.find()) {
            AppLog.logMessage("MarkdownParser", "find footnote, start is " + matcher.start() +", end is " + matcher.end());
            try {
                String key = matcher.group(1);
                String value = matcher.group(2);
                AppLog.logMessage("MarkdownParser", "footnote, key is " + key +", value is " + value);
                // Definitions with an empty key or value are not stored, so references to them
                // stay as written.
                if (!(TextUtils.isEmpty(key) || TextUtils.isEmpty(value))) {
                    map.store(key, value);
                }
            } catch (Exception e) {
                // A failure on one match is logged and the scan goes on with the next match.
                AppLog.logException(e);
            }
        }

        matcher = imagePattern.matcher(s);
        while (matcher.find()) {
            if (inCodeBlock(s, matcher.start())) {
                continue;
            }
            int start = matcher.start(), end = matcher.end();
            AppLog.logMessage("MarkdownParser", "find image, " + matcher.group() + ", start is " + start +", end is " + end);
            try {
                String str = matcher.group(1);
                AppLog.logMessage("MarkdownParser", "alt is " + str);
                str = matcher.group(2);
                AppLog.logMessage("MarkdownParser", "find image, group is " + str);
                // When the target carries a quoted title, only the part before it is the URL, with
                // angle brackets removed. For example, <pic.png> "Cap" gives pic.png.
                Matcher matcher2 = titleUrlPattern.matcher(str);
                String url;
                if (matcher2.find()) {
                    url = matcher2.group(1);
                    AppLog.logMessage("MarkdownParser", "url is " + url);
                    if (url.startsWith("<") || url.endsWith(">")) {
                        url = url.replaceAll("<|>", "");
                    }

                    str = matcher2.group(2);
                    AppLog.logMessage("MarkdownParser", "title is " + str);
                } else {
                    url = str;
                }

                String file = MarkdownParser.resolveLocalPath(url, interactive, note);
                AppLog.logMessage("MarkdownParser", "path is " + file);

                // Any LeadingMarginSpan overlapping the paragraph that holds the image is removed
                // before the image span is placed there.
                Paragraph paragraph = Paragraph.computeParagraph(s, start);
                if (!paragraph.isInvalid()) {
                    LeadingMarginSpan[] spans = s.getSpans(paragraph.getStart(), paragraph.getEnd(), LeadingMarginSpan.class);
                    for (LeadingMarginSpan span : spans) {
                        s.removeSpan(span);
                    }
                }

                // Offsets are checked before replace, which throws on offsets outside the text.
                if (start < 0 || end < 0 || end > s.length()) {
                    continue;
                }
                // The markup is replaced by AttachmentDetector.ZERO_WIDTH_SPACE, and the span
                // covers exactly that inserted text, from start to start plus its length.
                str = AttachmentDetector.ZERO_WIDTH_SPACE;
                s.replace(start, end, str);

                // The file's MIME category picks the span: image files get a drawable span, and
                // every other file gets an attachment span.
                if (MimeTypes.matchesCategoryPath(BaseApplication.getInstance(), file, MimeTypes.MimeCategory.IMAGE)) {
                    ExtendedDrawableSpan span = new ExtendedDrawableSpan(file);
                    span.setStart(start);
                    span.setEnd(start + str.length());
                    s.setSpan(span, span.getStart(), span.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    ExtendedFileSpan span = new ExtendedAttachmentSpan(file);
                    span.setStart(start);
                    span.setEnd(start + str.length());
                    s.setSpan(span, span.getStart(), span.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // The text just changed length, so the matcher restarts on it. The replaced markup
                // can no longer match.
                matcher.reset(s);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

        // Handles bracketed assets/name references. Only the part after assets/ is passed to
        // resolveLocalPath, and the result gets the same MIME-based choice of span as inline
        // images.
        matcher = attachmentPattern.matcher(s);
        while (matcher.find()) {
            if (inCodeBlock(s, matcher.start())) {
                continue;
            }
            String group = matcher.group();
            int start = matcher.start(), end = matcher.end();
            AppLog.logMessage("MarkdownParser", "find attachment, " + group + ", start is " + start +", end is " + end);

            try {
                group = matcher.group(1);
                AppLog.logMessage("MarkdownParser", "find attachment, name is " + group);
                group = MarkdownParser.resolveLocalPath(group, interactive, note);
                AppLog.logMessage("MarkdownParser", "attachment is " + group);

                Paragraph paragraph = Paragraph.computeParagraph(s, start);
                if (!paragraph.isInvalid()) {
                    LeadingMarginSpan[] spans = s.getSpans(paragraph.getStart(), paragraph.getEnd(), LeadingMarginSpan.class);
                    for (LeadingMarginSpan span : spans) {
                        s.removeSpan(span);
                    }
                }

                if (start < 0 || end < 0 || end > s.length()) {
                    continue;
                }
                String str = AttachmentDetector.ZERO_WIDTH_SPACE;
                s.replace(start, end, str);

                if (MimeTypes.matchesCategoryPath(BaseApplication.getInstance(), group, MimeTypes.MimeCategory.IMAGE)) {
                    ExtendedDrawableSpan span = new ExtendedDrawableSpan(group);
                    span.setStart(start);
                    span.setEnd(start + str.length());
                    s.setSpan(span, span.getStart(), span.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    ExtendedFileSpan span = new ExtendedAttachmentSpan(group);
                    span.setStart(start);
                    span.setEnd(start + str.length());
                    s.setSpan(span, span.getStart(), span.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                matcher.reset(s);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

        matcher = linkPattern.matcher(s);
        while (matcher.find()) {
            if (inCodeBlock(s, matcher.start())) {
                continue;
            }
            int start = matcher.start(), end = matcher.end();
            AppLog.logMessage("MarkdownParser", "find link, " + matcher.group() + ", start is " + start +", end is " + end);
            try {
                String str = matcher.group(3);
                if (!TextUtils.isEmpty(str)) {
                    Matcher matcher2 = Patterns.WEB_URL.matcher(str);
                    if (matcher2.find()) {
                        String url = matcher2.group();
                        AppLog.logMessage("MarkdownParser", "url is " + url);

                        // The visible text is read before replace, because replace overwrites
                        // those offsets.
                        CharSequence title = s.subSequence(matcher.start(2), matcher.end(2));
                        AppLog.logMessage("MarkdownParser", "title is " + title);

                        if (start < 0 || end < 0 || end > s.length()) {
                            continue;
                        }
                        s.replace(start, end, title);
                        s.setSpan(new ExtendedURLSpan(url), start, start + title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        matcher.reset(s);
                    } else {
                        // Targets without a web URL are tried as note links, and the span gets the
                        // whole matched note link, not only the identifier. Targets that match
                        // neither stay as written, and the scan moves on without a reset.
                        matcher2 = noteLinkPattern.matcher(str);
                        if (matcher2.find()) {
                            String uuid = matcher2.group();
                            AppLog.logMessage("MarkdownParser", "note link is " + uuid);

                            CharSequence title = s.subSequence(matcher.start(2), matcher.end(2));
                            AppLog.logMessage("MarkdownParser", "title is " + title);

                            if (start < 0 || end < 0 || end > s.length()) {
                                continue;
                            }
                            s.replace(start, end, title);
                            s.setSpan(new ExtendedURLSpan(uuid), start, start + title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            matcher.reset(s);
                        }
                    }
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

        matcher = footnoteImagePattern.matcher(s);
        while (matcher.find()) {
            if (inCodeBlock(s, matcher.start())) {
                continue;
            }
            int start = matcher.start(), end = matcher.end();
            AppLog.logMessage("MarkdownParser", "find footnote image, " + matcher.group() + ", start is " + start +", end is " + end);

            try {
                // Group 2 is the key into the stored definitions. A key with no usable definition
                // leaves the markup in place.
                String key = matcher.group(2);
                String value = map.lookup(key);
                AppLog.logMessage("MarkdownParser", "key is " + key + ", value is " + value);
                Matcher matcher2 = titleUrlPattern.matcher(value);
                if (!TextUtils.isEmpty(value)) {
                    // The definition may carry a quoted title; only the part before it is kept,
                    // minus angle brackets.
                    String url = matcher2.find() ? matcher2.group(1) : value;
                    if (url.startsWith("<") || url.endsWith(">")) {
                        url = url.replaceAll("<|>", "");
                    }
                    AppLog.logMessage("MarkdownParser", "url is " + url);
                    url = MarkdownParser.resolveLocalPath(url, interactive, note);
                    AppLog.logMessage("MarkdownParser", "image file is " + url);

                    Paragraph paragraph = Paragraph.computeParagraph(s, start);
                    if (!paragraph.isInvalid()) {
                        LeadingMarginSpan[] spans = s.getSpans(paragraph.getStart(), paragraph.getEnd(), LeadingMarginSpan.class);
                        for (LeadingMarginSpan span : spans) {
                            s.removeSpan(span);
                        }
                    }

                    String str = AttachmentDetector.ZERO_WIDTH_SPACE;
                    s.replace(start, end, str);

                    // Footnote images always get a drawable span, without the MIME check done by
                    // the inline image pass.
                    ExtendedDrawableSpan span = new ExtendedDrawableSpan(url);
                    span.setStart(start);
                    span.setEnd(start + str.length());
                    s.setSpan(span, span.getStart(), span.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    matcher.reset(s);
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

        matcher = footnoteLinkPattern.matcher(s);
        while (matcher.find()) {
            if (inCodeBlock(s, matcher.start())) {
                continue;
            }
            int start = matcher.start(), end = matcher.end();
            AppLog.logMessage("MarkdownParser", "find footnote link, " + matcher.group() + ", start is " + start +", end is " + end);
            try {
                String key = matcher.group(3);
                String value = map.lookup(key);
                AppLog.logMessage("MarkdownParser", "key is " + key + ", value is " + value);

                // References whose key has no stored definition are skipped, and the scan moves
                // forward without a reset.
                if (TextUtils.isEmpty(value)) {
                    continue;
                }

                Matcher matcher2 = titleUrlPattern.matcher(value);
                if (!TextUtils.isEmpty(value)) {
                    String url = matcher2.find() ? matcher2.group(1) : value;
                    if (url.startsWith("<") || url.endsWith(">")) {
                        url = url.replaceAll("<|>", "");
                    }
                    // Only definitions containing a web URL become links. The span gets the whole
                    // bracket-stripped target, not just the WEB_URL match, and the group 2 text
                    // replaces the whole reference.
                    matcher2 = Patterns.WEB_URL.matcher(url);
                    if (matcher2.find()) {
                        AppLog.logMessage("MarkdownParser", "url is " + url);

                        CharSequence title = s.subSequence(matcher.start(2), matcher.end(2));
                        AppLog.logMessage("MarkdownParser", "title is " + title);

                        s.replace(start, end, title);
                        s.setSpan(new ExtendedURLSpan(url), start, start + title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        matcher.reset(s);
                    }

                }
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

        matcher = headerPattern.matcher(s);
        while (matcher.find()) {
            if (inCodeBlock(s, matcher.start())) {
                continue;
            }
            AppLog.logMessage("MarkdownParser", "find header span, start is " + matcher.start() +", end is " + matcher.end());
            try {
                String tag = matcher.group(1);
                AppLog.logMessage("MarkdownParser", "tag is " + tag);
                tag = matcher.group(2);
                // Group 2 holds optional leading spaces plus the hashes, so trimming leaves only
                // the hashes: ### Notes gives level 3.
                int level = tag.trim().length();
                CharSequence title = matcher.group(3);
                AppLog.logMessage("MarkdownParser", "title is " + title);

                // Level 1 scales the title by 1.75 and level 2 by 1.5. Levels 3 to 6 all use 1.25.
                if (level == 1) {
                    s.setSpan(new ExtendedRelativeHeaderSpan(1.75F), matcher.start(3), matcher.end(3), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (level == 2) {
                    s.setSpan(new ExtendedRelativeHeaderSpan(1.5F), matcher.start(3), matcher.end(3), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    s.setSpan(new ExtendedRelativeHeaderSpan(1.25F), matcher.start(3), matcher.end(3), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // The marker lies before the title, so deleting it after setting the span shifts
                // the span back with the text: ## Hi ends as Hi with the span on 0..2.
                s.delete(matcher.start(1), matcher.end(1));

                matcher.reset(s);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

        matcher = horizontalRulePattern.matcher(s);
        while (matcher.find()) {
            if (inCodeBlock(s, matcher.start())) {
                continue;
            }
            int start = matcher.start(), end = matcher.end();
            AppLog.logMessage("MarkdownParser", "find horizontal rule span, start is " + start +", end is " + end);

            try {
                // Anything non-blank after the rule characters means the line is not a rule. For
                // example, --- note is skipped while - - - qualifies.
                if (matcher.end(1) < matcher.end()) {
                    final CharSequence sequence = s.subSequence(matcher.end(1), matcher.end());
                    Matcher matcher2 = nonBlank.matcher(sequence);
                    if (matcher2.find()) {
                        AppLog.logMessage("MarkdownParser", "find " + sequence);
                        continue;
                    }
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }

            try {
                // This pass runs before the list passes, so a line such as * * * becomes a rule,
                // not a list item. The line is replaced first, then the paragraph is computed at
                // start in the edited text, and the rule span covers that whole paragraph.
                s.replace(start, end, AttachmentDetector.ZERO_WIDTH_SPACE);

                Paragraph paragraph = Paragraph.computeParagraph(s, start);
                if (!paragraph.isInvalid()) {
                    LeadingMarginSpan[] spans = s.getSpans(paragraph.getStart(), paragraph.getEnd(), LeadingMarginSpan.class);
                    for (LeadingMarginSpan span : spans) {
                        s.removeSpan(span);
                    }
                }

                s.setSpan(new ExtendedHorizontalRuleSpan(), paragraph.getStart(), paragraph.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                matcher.reset(s);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

        matcher = strikethroughPattern.matcher(s);
        while (matcher.find()) {
            if (inCodeBlock(s, matcher.start())) {
                continue;
            }
            AppLog.logMessage("MarkdownParser", "find strikethrough style, start is " + matcher.start() +", end is " + matcher.end());

            try {
                // The closing marker is deleted before the opening one so that group 1 offsets
                // stay valid: ~~a~~ ends as a with the span on 0..1.
                s.setSpan(new StrikethroughSpan(), matcher.start(2), matcher.end(2), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                s.delete(matcher.start(3), matcher.end(3));
                s.delete(matcher.start(1), matcher.end(1));
                matcher.reset(s);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

        // Runs before the italic pass, whose pattern also accepts underscores as markers.
        matcher = underlinePattern.matcher(s);
        while (matcher.find()) {
            if (inCodeBlock(s, matcher.start())) {
                continue;
            }
            AppLog.logMessage("MarkdownParser", "find underline style, start is " + matcher.start() +", end is " + matcher.end());

            try {
                s.setSpan(new UnderlineSpan(), matcher.start(2), matcher.end(2), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                s.delete(matcher.start(3), matcher.end(3));
                s.delete(matcher.start(1), matcher.end(1));
                matcher.reset(s);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

        // Runs before the italic pass so double stars are consumed here; otherwise italicPattern
        // could match part of them.
        matcher = boldPattern.matcher(s);
        while (matcher.find()) {
            if (inCodeBlock(s, matcher.start())) {
                continue;
            }
            AppLog.logMessage("MarkdownParser", "find bold style, start is " + matcher.start() +", end is " + matcher.end());

            try {
                s.setSpan(new StyleSpan(Typeface.BOLD), matcher.start(2), matcher.end(2), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // delete marker.
                s.delete(matcher.start(3), matcher.end(3));
                s.delete(matcher.start(1), matcher.end(1));
                matcher.reset(s);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

        matcher = italicPattern.matcher(s);
        while (matcher.find()) {
            if (inCodeBlock(s, matcher.start())) {
                continue;
            }
            AppLog.logMessage("MarkdownParser", "find italic style, start is " + matcher.start() +", end is " + matcher.end());

            try {
                s.setSpan(new StyleSpan(Typeface.ITALIC), matcher.start(2), matcher.end(2), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // delete marker.
                s.delete(matcher.start(3), matcher.end(3));
                s.delete(matcher.start(1), matcher.end(1));
                matcher.reset(s);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

        // Runs before the unordered list pass, because - [ ] task also fits unorderedListPattern.
        // Deleting the marker here leaves only task on the line.
        matcher = checklistPattern.matcher(s);
        while (matcher.find()) {
            if (inCodeBlock(s, matcher.start())) {
                continue;
            }
            int start = matcher.start();
            AppLog.logMessage("MarkdownParser", "find checklist span, start is " + start +", end is " + matcher.end());

            try {
                String str = matcher.group(2);
                AppLog.logMessage("MarkdownParser", "watchable is " + str);

                Paragraph paragraph = Paragraph.computeParagraph(s, start);
                if (!paragraph.isInvalid()) {
                    LeadingMarginSpan[] spans = s.getSpans(paragraph.getStart(), paragraph.getEnd(), LeadingMarginSpan.class);
                    for (LeadingMarginSpan span : spans) {
                        s.removeSpan(span);
                    }
                }

                // Group 2 is matched case-insensitively, so both x and X mark the item as checked.
                if (str.equalsIgnoreCase("x")) {
                    s.setSpan(new ExtendedChecklistSpan(true), paragraph.getStart(), paragraph.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    s.setSpan(new ExtendedChecklistSpan(), paragraph.getStart(), paragraph.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                s.delete(matcher.start(1), matcher.end(1));

                matcher.reset(s);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

        matcher = unorderedListPattern.matcher(s);
        while (matcher.find()) {
            if (inCodeBlock(s, matcher.start())) {
                continue;
            }
            int start = matcher.start();
            AppLog.logMessage("MarkdownParser", "find list span, start is " + start +", end is " + matcher.end());

            // if we find a checklist, we shall `continue`
            Matcher matcher2 = checklistPattern.matcher(matcher.group());
            if (matcher2.find()) {
                AppLog.logMessage("MarkdownParser", "find it's a checklist span");
                continue;
            }

            try {
                Paragraph paragraph = Paragraph.computeParagraph(s, start);
                if (!paragraph.isInvalid()) {
                    LeadingMarginSpan[] spans = s.getSpans(paragraph.getStart(), paragraph.getEnd(), LeadingMarginSpan.class);
                    for (LeadingMarginSpan span : spans) {
                        s.removeSpan(span);
                    }
                }

                // The list span covers the whole paragraph, and then the bullet marker and its
                // spaces are deleted.
                s.setSpan(new ExtendedListSpan(), paragraph.getStart(), paragraph.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                s.delete(matcher.start(1), matcher.end(1));

                matcher.reset(s);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

        matcher = orderedListPattern.matcher(s);
        while (matcher.find()) {
            if (inCodeBlock(s, matcher.start())) {
                continue;
            }
            int start = matcher.start();
            AppLog.logMessage("MarkdownParser", "find numbered list span, start is " + start +", end is " + matcher.end());

            try {
                String tag = matcher.group(1);
                AppLog.logMessage("MarkdownParser", "tag is " + tag);
                String str = matcher.group(2);
                AppLog.logMessage("MarkdownParser", "number is " + str);
                // The regex admits only digits, so this check holds. A number too large for an int
                // makes Integer.valueOf throw; the exception is logged, and the line stays as
                // written. 12. item gets a numbered span carrying 12.
                if (TextUtils.isDigitsOnly(str)) {
                    int number = Integer.valueOf(str);
                    AppLog.logMessage("MarkdownParser", "number is " + str);

                    Paragraph paragraph = Paragraph.computeParagraph(s, start);
                    if (!paragraph.isInvalid()) {
                        LeadingMarginSpan[] spans = s.getSpans(paragraph.getStart(), paragraph.getEnd(), LeadingMarginSpan.class);
                        for (LeadingMarginSpan span : spans) {
                            s.removeSpan(span);
                        }
                    }

                    s.setSpan(new ExtendedNumberedListSpan(number), paragraph.getStart(), paragraph.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    s.delete(matcher.start(1), matcher.end(1));
                    matcher.reset(s);
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

        matcher = quotePattern.matcher(s);
        while (matcher.find()) {
            if (inCodeBlock(s, matcher.start())) {
                continue;
            }
            int start = matcher.start();
            AppLog.logMessage("MarkdownParser", "find quote block span, start is " + start +", end is " + matcher.end());

            try {
                Paragraph paragraph = Paragraph.computeParagraph(s, start);
                if (!paragraph.isInvalid()) {
                    LeadingMarginSpan[] spans = s.getSpans(paragraph.getStart(), paragraph.getEnd(), LeadingMarginSpan.class);
                    for (LeadingMarginSpan span : spans) {
                        s.removeSpan(span);
                    }
                }

                // The quote span covers the whole paragraph, and then the marker and its spaces
                // are deleted.
                s.setSpan(new ExtendedQuoteBlockSpan(), paragraph.getStart(), paragraph.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                s.delete(matcher.start(1), matcher.end(1));
                matcher.reset(s);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

        matcher = inlineCodePattern.matcher(s);
        while (matcher.find()) {
            if (inCodeBlock(s, matcher.start())) {
                continue;
            }
            int start = matcher.start(), end = matcher.end();
            AppLog.logMessage("MarkdownParser", "find code span, start is " + start +", end is " + end);

            try {
                // The span first covers the backticks too. Deleting the closing backtick before
                // the opening one shrinks it onto the code: in a `b` c the match 2..5 ends as b
                // with the span on 2..3.
                s.setSpan(new ExtendedInlineCodeSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                s.delete(end - 1, end);
                s.delete(start, start + 1);
                matcher.reset(s);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

        // Runs last, after every pass that consulted inCodeBlock, because deleting the fences here
        // would make those checks miss the block.
        matcher = codeBlockPattern.matcher(s);
        while (matcher.find()) {
            int start = matcher.start(), end = matcher.end();
            AppLog.logMessage("MarkdownParser", "find code block span, start is " + start +", end is " + end);

            try {
                // The span is widened to begin at the start of the paragraph holding the opening
                // fence and to end no earlier than that paragraph's end.
                Paragraph paragraph = Paragraph.computeParagraph(s, start);
                if (!paragraph.isInvalid()) {
                    start = paragraph.getStart();
                    end = Math.max(end, paragraph.getEnd());
                    LeadingMarginSpan[] spans = s.getSpans(start, end, LeadingMarginSpan.class);
                    for (LeadingMarginSpan span : spans) {
                        s.removeSpan(span);
                    }
                }

                s.setSpan(new ExtendedCodeBlockSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The tail fence is deleted first, so matcher.start(1) and end(1) still point at
                // the head. A separator right before the closing fence goes with it, as does one
                // right after the opening fence. So fence, separator, code, separator, fence ends
                // as just the code.
                int tailStart = matcher.start(2);
                if (StringUtil.lineSeparatorChar == s.charAt(tailStart - 1)) {
                    tailStart--;
                }
                s.delete(tailStart, matcher.end(2)); // delete tail

                int headEnd = matcher.end(1);
                if (StringUtil.lineSeparatorChar == s.charAt(headEnd)) {
                    headEnd++;
                }
                s.delete(matcher.start(1), headEnd); // delete head
                matcher.reset(s);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

        return s;
    }

    /**
     * Null or empty text yields an empty editable. Otherwise the normalized text is copied into a
     * new SpannableStringBuilder and styled in place.
     */
    public static Editable parse(CharSequence text, boolean interactive, NoteEntity note) {
        Editable editable = new SpannableStringBuilder();
        if (TextUtils.isEmpty(text)) {
            return editable;
        }

        // strips a leading `\ufeff` and normalizes line endings
        if ('\ufeff' == text.charAt(0)) {
            // CRLF is replaced before lone CR so that each CRLF pair becomes one line break, not
            // two. The line-anchored patterns then see only LF.
            text = String.valueOf(text.subSequence(1, text.length())).replace("\r\n", "\n").replace("\r", "\n");
        } else {
            text = String.valueOf(text).replace("\r\n", "\n").replace("\r", "\n");
        }
        editable.append(text);

        try {
            // An exception escaping applySpans is logged, and the editable is returned with
            // whatever spans were applied before it.
            applySpans(editable, interactive, note);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return editable;
    }

    /**
     * Rewrites asset references in raw markdown to absolute paths and returns a new string; null
     * or empty input is returned as is. Image targets starting with assets are resolved against
     * the note's asset directory. Bracketed assets/name references are resolved against its
     * attachment directory. References whose file is missing stay unchanged, and the scan moves on
     * past them.
     */
    public static String toAbsoluteAssetPaths(String content, NoteEntity note) {
        if (TextUtils.isEmpty(content)) {
            return content;
        }
        StringBuilder builder = new StringBuilder(content);
        Matcher matcher = imagePattern.matcher(builder);
        while (matcher.find()) {
            String group = matcher.group(2);
            boolean sos = group.startsWith("assets");
            if (sos) {
                // %20 is decoded for the existence check, and spaces in the absolute path are
                // encoded back to %20 in the rewritten target.
                File file = new File(NoteFiles.getAssetDirectory(note), group.replaceAll("%20", " "));
                if (file.exists()) {
                    try {
                        String path = file.getAbsolutePath();
                        builder.replace(matcher.start(2), matcher.end(2), path.replaceAll(" ", "%20"));
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                    // After a rewrite the scan restarts. The new target is absolute and no longer
                    // starts with assets, so the same image is not rewritten twice.
                    matcher.reset(builder);
                } else {
                    AppLog.logMessage("MarkdownParser", "file doesn't exists...");
                }
            }
        }

        matcher = attachmentPattern.matcher(builder);
        while (matcher.find()) {
            String str = matcher.group(1);
            File file = new File(NoteFiles.getAttachmentDirectory(note), str.replaceAll("%20", " "));
            if (file.exists()) {
                try {
                    String path = file.getAbsolutePath();
                    // Each attachment reference becomes image syntax: empty alt text for images
                    // and File for other files, so [assets/doc.pdf] becomes ![File]( plus the
                    // absolute path plus ).
                    CharSequence sequence = TextUtils.concat("![", FileTypeDetector.isImageFile(file) ? "" : "File", "](", path.replaceAll(" ", "%20"), ")");
                    builder.replace(matcher.start(), matcher.end(), String.valueOf(sequence));
                } catch (Exception e) {
                    AppLog.logException(e);
                }
                matcher.reset(builder);
            } else {
                AppLog.logMessage("MarkdownParser", "file doesn't exists...");
            }
        }

        return builder.toString();
    }

}
