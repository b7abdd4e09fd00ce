package app.callback;

/**
 * Button callback of the app's dialogs; T is the dialog. Dialogs and their callers name the same
 * button differently, so each name hands over to the next of its button and the method a caller
 * overrides is reached from whichever name its dialog calls:
 * positive: onPositiveClick, onPositive, onConfirm, onResult, onCallback, onChange;
 * negative: onNegativeClick, onNegative, onCancel, onStart;
 * neutral (reset): onNeutralClick, onNeutral, then the negative names;
 * add: onAdd, then the negative names;
 * alternative: onAlternative, onAppendClicked.
 */
public abstract class DialogCallback<T> {

    public void onPositiveClick(T dialog) {
        onPositive(dialog);
    }

    public void onPositive(T dialog) {
        onConfirm(dialog);
    }

    public void onConfirm(T dialog) {
        onResult(dialog);
    }

    public void onResult(T dialog) {
        onCallback(dialog);
    }

    public void onCallback(T dialog) {
        onChange(dialog);
    }

    public void onChange(T dialog) {
    }

    public void onNegativeClick(T dialog) {
        onNegative(dialog);
    }

    public void onNegative(T dialog) {
        onCancel(dialog);
    }

    public void onCancel(T dialog) {
        onStart(dialog);
    }

    public void onStart(T dialog) {
    }

    public void onNeutralClick(T dialog) {
        onNeutral(dialog);
    }

    public void onNeutral(T dialog) {
        onNegative(dialog);
    }

    public void onAdd(T dialog) {
        onNegative(dialog);
    }

    public void onAlternative(T dialog) {
        onAppendClicked(dialog);
    }

    public void onAppendClicked(T dialog) {
    }

    /**
     * Called when the dialog's value changes, before any button.
     */
    public void onChanged(T dialog) {
    }
}
