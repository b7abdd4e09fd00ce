package app.editable;

import android.text.Editable;
import android.text.SpannableStringBuilder;

/** The one Editable.Factory of the app's text views and span builders; it makes SpannableStringBuilders. */
public class EditableFactory extends Editable.Factory {

    private static final EditableFactory instance = new EditableFactory();

    public static EditableFactory getInstance() {
        return instance;
    }

    public SpannableStringBuilder newEditable() {
        return new SpannableStringBuilder();
    }

    @Override
    public SpannableStringBuilder newEditable(CharSequence source) {
        return new SpannableStringBuilder(source);
    }
}
