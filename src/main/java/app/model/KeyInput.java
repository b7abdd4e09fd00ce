package app.model;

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

    public void setLetters(String letters) {
        this.letters = letters;
    }
}
