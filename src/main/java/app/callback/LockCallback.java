package app.callback;

import app.dialog.FingerprintDialog;

/**
 * Result of the fingerprint lock: the passcode or fingerprint matched, or a fingerprint did not.
 */
public interface LockCallback {

    void onUnlocked(FingerprintDialog dialog);

    void onUnlockFailed(FingerprintDialog dialog);
}
