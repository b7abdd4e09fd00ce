/*
 * Computes text statistics for a note and formats its device and folder labels. Each static count
 * method reads note.getText() and returns 0 for null or empty text. update runs all three counts
 * and caches the results for the getters; InformationDrawer does this on a background task.
 */
package app.editor;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import androidx.annotation.NonNull;

import com.telvira.android.entity.CategoryEntity;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;

import app.notes.text.CategoryManager;
import app.notes.text.FolderManager;
import app.util.StringUtil;
import app.util2.EmptyUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NoteStatistics {

    private int characterCount;
    private int wordCount;
    private int paragraphCount;

    /**
     * A null or empty device name is shown as "N/A".
     */
    public static String getDevice(@NonNull NoteEntity note) {
        String device = note.getDevice();
        return TextUtils.isEmpty(device) ? "N/A" : device;
    }

    /**
     * Counts each char that is neither a Unicode space character nor Java whitespace, so "a b\n"
     * gives 2. A surrogate pair counts as two chars.
     */
    public static int countCharacters(@NonNull NoteEntity note) {
        String text = note.getText();
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        int counter = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isSpaceChar(c) && !Character.isWhitespace(c)) {
                counter++;
            }
        }
        return counter;
    }

    /**
     * Produces "category · folder", for example "Work · Drafts". If the folder or its category
     * cannot be found, the builder is returned empty. When colored is true, only the category name
     * carries the colour, because the span is set before the separator is appended.
     */
    public static CharSequence buildFolderPath(@NonNull NoteEntity note, boolean colored) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        FolderEntity folder = FolderManager.getInstance().getFolderById(note.getFolderId());
        if (EmptyUtils.isNull(folder)) {
            return ssb;
        }
        CategoryEntity category = CategoryManager.getInstance().getCategoryOfFolder(folder);
        if (EmptyUtils.isNull(category)) {
            return ssb;
        }
        ssb.append(category.getName());
        if (colored) {
            ssb.setSpan(new ForegroundColorSpan(category.obtainColor()), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        ssb.append(' ');
        ssb.append('·');
        ssb.append(' ');
        ssb.append(folder.getName());
        return ssb;
    }

    /**
     * split treats the separator as a regular expression and drops empty pieces, so blank lines
     * are not counted; with "\n" as separator, "a\n\nb" gives 2. A line holding only spaces still
     * counts.
     */
    public static int countParagraphs(@NonNull NoteEntity note) {
        String text = note.getText();
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        String[] paragraphs = text.split(StringUtil.lineSeparator);
        int counter = 0;
        for (int idx = 0; idx < paragraphs.length; idx++) {
            String paragraph = paragraphs[idx];
            if (!TextUtils.isEmpty(paragraph)) {
                counter++;
            }
        }
        return counter;
    }

    /**
     * Counts in two stages. First, every char in the three ranges below, after whitespace removal,
     * adds one, while ASCII letters and digits are skipped. If that found any, matches of ASCII
     * letters and hyphens are added; otherwise words of any letters, apostrophes and hyphens are
     * counted. "你好 hi" gives 2 + 1 = 3, and "one two" gives 2.
     */
    public static int countWords(@NonNull NoteEntity note) {
        String text = note.getText();
        if (TextUtils.isEmpty(text)) {
            return 0;
        }

        // 去除所有空格和换行符等特殊字符
        String compactText = text.replaceAll("\\s", "");

        int wordCount = 0;
        for (int i = 0; i < compactText.length(); i++) {
            char c = compactText.charAt(i);

            // 英文和数字
            if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                continue;
            }

            // 中文文字、日语、韩语
            if (Character.toString(c).matches("[\\u4e00-\\u9fff]+")
                    || Character.toString(c).matches("[\\u0800-\\u4e00]+")
                    || Character.toString(c).matches("[\\uac00-\\ud7ff]+")) {
                wordCount++;
            }
        }

        if (wordCount > 0) {
            // 匹配英文单词
            String patternString = "\\b[a-zA-Z-]+\\b";
            Pattern pattern = Pattern.compile(patternString);
            Matcher matcher = pattern.matcher(text);
            while (matcher.find()) {
                wordCount++;
            }
        } else {
            // 匹配拉丁语系、斯拉夫语系、世界语等单词
            String patternString = "\\b[\\p{L}'-]+\\b";
            Pattern pattern = Pattern.compile(patternString);
            Matcher matcher = pattern.matcher(text);
            while (matcher.find()) {
                wordCount++;
            }
        }

        return wordCount;
    }

    public int getCharacterCount() {
        return characterCount;
    }

    public int getParagraphCount() {
        return paragraphCount;
    }

    public int getWordCount() {
        return wordCount;
    }

    /**
     * Must run before the getters are read; until then they return 0.
     */
    public void update(NoteEntity note) {
        characterCount = countCharacters(note);
        wordCount = countWords(note);
        paragraphCount = countParagraphs(note);
    }

}
