package app.listener;

/**
 * Told when the soft keyboard is shown or hidden.
 */
public interface ToggleListener {

    void onToggle(boolean visible);
}
