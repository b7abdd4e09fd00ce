package app.model;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/** A passcode keypad key: its code (0-9 digits, 10 delete, 11 the extra key) and the letters under it. */
public class KeyInput {

    private int code;
    private String letters;

    public int getCode() {
        return code;
    }

    public int getValue() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getLetters() {
        return letters;
    }

    /** The letters in the given colour, or null when the key has none. */
    public CharSequence getLetters(int color) {
        if (letters == null) {
            return null;
        }
        SpannableString text = new SpannableString(letters);
        text.setSpan(new ForegroundColorSpan(color), 0, letters.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    public void setLetters(String letters) {
        this.letters = letters;
    }
}
