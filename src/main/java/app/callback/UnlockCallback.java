package app.callback;

import app.dialog.UnlockDialogFragment;

/**
 * Result of the unlock dialog: the right passcode or biometric succeeded, or a biometric try
 * failed.
 */
public interface UnlockCallback {

    void onSuccess(UnlockDialogFragment dialog);

    void onFailure(UnlockDialogFragment dialog);
}
