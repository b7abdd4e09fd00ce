package app.listener;

/**
 * Told when the soft keyboard is shown or hidden.
 */
public interface ToggleListener {

    void onToggle(boolean visible);

    /** The keyboard observer's name for the same event. */
    default void onKeyboardVisibilityChanged(boolean visible) {
        onToggle(visible);
    }
}
