/*
 * Keeps a process-wide, ordered list of unique keywords, loaded once from the "key_keywords"
 * preference as a ';'-separated string and written back only when saveKeywords is called. Adds go
 * to the front and are skipped when the same text is already present, so the list runs newest
 * first, and matching compares text content. The singleton is built when the class is first used,
 * so PreferenceUtils.initPreferences must run before then; otherwise the load gets null and the
 * store starts empty.
 */
package app.util;

import android.text.TextUtils;

import app.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class KeywordStore {

    private static final KeywordStore instance = new KeywordStore();
    /**
     * A raw list holding CharSequence items; getKeywords returns this same list, so edits made
     * through it change the store directly.
     */
    private List keywords = new ArrayList<>();

    public static final KeywordStore getInstance() {
        return instance;
    }

    private KeywordStore() {
        String keywordStr = PreferenceUtils.getString("key_keywords");
        if (!TextUtils.isEmpty(keywordStr)) {
            // LinkedHashSet drops duplicates while keeping first-seen order; for example "a; b
            // ;;a" loads as [a, b].
            Set<CharSequence> items = new LinkedHashSet<CharSequence>();
            for (String s : keywordStr.split(";")) {
                s = s.trim();
                if (!TextUtils.isEmpty(s)) {
                    // keywords are capped at 72 characters
                    if (72 < s.length()) {
                        items.add(s.subSequence(0, 72));
                    } else {
                        items.add(s);
                    }
                }
            }
            keywords.addAll(items);
        }
    }

    public void addKeyword(CharSequence characters) {
        // the stored list uses ';' as its separator, so it cannot appear inside a keyword
        characters = characters.toString().replace(';', ' ');
        if (72 < characters.length()) {
            characters = characters.subSequence(0, 72);
        }
        // The duplicate check runs after the ';' replacement, so "x;y" and "x y" count as the same
        // keyword.
        int index = indexOfKeyword(characters);
        if (index < 0) {
            keywords.add(0, characters);
        }
    }

    public void removeKeyword(CharSequence characters) {
        // Text is matched as given, without the ';' replacement or the 72-character cut that
        // addKeyword applies.
        int index = indexOfKeyword(characters);
        if (index >= 0) {
            keywords.remove(index);
        }
    }

    public Collection getKeywords() {
        return keywords;
    }

    /**
     * Linear scan that returns the first position whose text equals the argument, or -1.
     */
    public int indexOfKeyword(CharSequence characters) {
        for (int i = 0; i < keywords.size(); i++) {
            if (TextUtils.equals(characters, (CharSequence) keywords.get(i))) {
                return i;
            }
        }
        return -1;
    }

    public void saveKeywords() {
        StringBuilder sb = new StringBuilder();
        for (CharSequence characters : (List<CharSequence>) keywords) {
            if (!TextUtils.isEmpty(characters)) {
                if (72 < characters.length()) {
                    sb.append(characters.subSequence(0, 72));
                    sb.append(";");
                } else {
                    sb.append(characters);
                    sb.append(";");
                }
            }
        }
        // Drops the ';' added after the last keyword, so [a, b] saves as "a;b"; an empty list
        // saves an empty string.
        int i = sb.length();
        if (i > 0) {
            i--;
            sb.deleteCharAt(i);
        }
        PreferenceUtils.putString("key_keywords", sb.toString());
    }
}
