/*
 * Lock screen that unlocks either with a four-digit passcode, compared against the stored
 * preference string, or with a fingerprint read through FingerprintManager using an Android
 * Keystore AES key. When biometrics are enabled, onCreate fetches the FingerprintManager and
 * onStart either requests USE_FINGERPRINT with code 10036 or starts authentication at once. A
 * grant for that code, or the fingerprint key in the pad, starts it again. Both paths report to
 * lockCallback. The shared cancelSignal is cancelled when the dialog is dismissed, and the screen
 * orientation is locked from onActivityCreated until onDestroyView.
 */
package app.dialog;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.telvira.android.R;

import java.security.KeyStore;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.commons.lang3.StringUtils;

import app.base.BaseDialogFragment;
import app.callback.LockCallback;
import app.model.KeyInput;
import app.log.AppLog;
import app.notes.text.ThemeManager;
import app.util.PreferenceUtils;
import app.settings.AppSettings;
import app.settings.PermissionHelper;
import app.util.DeviceUtils;
import app.util.ViewHelper;
import app.util2.EmptyUtils;

public class FingerprintDialog extends PasscodeDialog implements PermissionHelper.PermissionCallback {

    private LockCallback lockCallback;
    /**
     * The same signal is passed to every authenticate call and is cancelled in
     * dismissAllowingStateLoss so that the sensor stops listening.
     */
    private CancellationSignal cancelSignal = new CancellationSignal();
    /**
     * Only failure and success are overridden and sent to lockCallback; error and help events
     * reach the empty default methods of AuthenticationCallback.
     */
    private FingerprintManager.AuthenticationCallback authCallback = new FingerprintManager.AuthenticationCallback() {
        @Override
        public void onAuthenticationFailed() {
            if (EmptyUtils.isNotNull(lockCallback)) {
                lockCallback.onUnlockFailed(FingerprintDialog.this);
            }
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            if (EmptyUtils.isNotNull(lockCallback)) {
                lockCallback.onUnlocked(FingerprintDialog.this);
            }
        }
    };
    private FingerprintManager fingerprintManager;

    /**
     * Generates an AES key under KEY_NAME that requires user authentication and uses CBC with
     * PKCS7 padding, then loads that key and starts fingerprint authentication with a cipher bound
     * to it. Any exception along the way is logged, and no fingerprint prompt is started.
     */
    private void createKeyAndCipher() {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_CBC).setUserAuthenticationRequired(true).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).build());
            keyGenerator.generateKey();

            // joinWith builds the transformation "AES/CBC/PKCS7Padding" to match the block mode
            // and padding the key was generated with.
            Cipher cipher = Cipher.getInstance(StringUtils.joinWith("/", KeyProperties.KEY_ALGORITHM_AES, KeyProperties.BLOCK_MODE_CBC, KeyProperties.ENCRYPTION_PADDING_PKCS7));

            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android Keystore has to be loaded, with a null parameter, before getKey can read
            // the generated key.
            keyStore.load(null);

            // Initialising the cipher with the authentication-bound key ties the CryptoObject to
            // this fingerprint check.
            cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) keyStore.getKey(KEY_NAME, null));
            authenticate(cipher);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void authenticate(Cipher cipher) {
        // The anonymous callback forwards each of the four events to authCallback. Flags are 0,
        // and the new Handler delivers callbacks on the looper of the calling thread.
        fingerprintManager.authenticate(new FingerprintManager.CryptoObject(cipher), cancelSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                authCallback.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationFailed() {
                authCallback.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                authCallback.onAuthenticationHelp(helpCode, helpString);
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                authCallback.onAuthenticationSucceeded(result);
            }
        }, new Handler());
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        final FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
    }


    public void setLockCallback(LockCallback lockCallback) {
        this.lockCallback = lockCallback;
    }

    @Override
    public void onKeyPressed(View v, KeyInput input) {
        // Pad values: 10 is the fingerprint key, 11 is backspace, and any other value is a digit.
        if (10 == input.getValue()) {
            if (AppSettings.isBiometricEnabled()) {
                createKeyAndCipher();
            }
        } else if (11 == input.getValue()) {
            // Backspace redraws the last filled dot as an outline before removing its digit, so
            // the dots always match digits.size(); with nothing entered it only vibrates.
            if (digits.size() > 0) {
                drawDot((ImageView) passcodeLayout.getChildAt(digits.size() - 1), dotColor, Paint.Style.STROKE);
                digits.removeLast();
            } else {
                DeviceUtils.vibrate(DeviceUtils.vibrationPattern);
            }
        } else {
            // A digit fills the next dot and is appended while fewer than four are entered;
            // further presses only vibrate.
            if (4 > digits.size()) {
                drawDot((ImageView) passcodeLayout.getChildAt(digits.size()), dotColor, Paint.Style.FILL_AND_STROKE);
                digits.add(input.getValue());
                // On the fourth digit the entry is joined into a string, so digits 1, 2, 0, 9
                // become "1209" and are compared with the stored passcode.
                if (4 == digits.size()) {
                    String passcodeEnabled = PreferenceUtils.getString("key_passcode_enabled");
                    StringBuilder sb = new StringBuilder();
                    for (Integer digit : digits) {
                        sb.append(digit);
                    }
                    // TextUtils.equals compares the characters of the two sequences. A mismatch
                    // shakes the dots, vibrates and clears the entry; a match reports onUnlocked.
                    if (!TextUtils.equals(passcodeEnabled, sb)) {
                        ViewHelper.shakeView(passcodeLayout);
                        DeviceUtils.vibrate(DeviceUtils.vibrationPattern);
                        resetDots();
                    } else {
                        if (EmptyUtils.isNotNull(lockCallback)) {
                            lockCallback.onUnlocked(this);
                        }
                    }
                }
            } else {
                DeviceUtils.vibrate(DeviceUtils.vibrationPattern);
            }
        }
    }

    @Override
    public void dismissAllowingStateLoss() {
        try {
            // Cancelling first stops any pending fingerprint listening. A failure is logged so
            // that the dismissal below still runs.
            cancelSignal.cancel();
        } catch (Exception e) {
            AppLog.logException(e);
        }
        super.dismissAllowingStateLoss();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List perms) {
        // 10036 is the request code used in onStart, so only that grant starts fingerprint
        // authentication.
        if (10036 == requestCode) {
            createKeyAndCipher();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List perms) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passing this as the PermissionCallback lets PermissionHelper report the outcome through
        // onPermissionsGranted or onPermissionsDenied.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The toolbar and close button are hidden, leaving the keypad as the only way out. The
        // adapter mode follows the biometric setting.
        View toolbarLayout = view.findViewById(R.id.material_toolbar);
        toolbarLayout.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
        descriptionView.setText(getString(R.string.unlock_notes));
        passcodeAdapter.setMode(AppSettings.isBiometricEnabled() ? 1 : 0);
        onCancelClick(view);
        updateLayout(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Restores user-controlled rotation, undoing the lock applied in onActivityCreated.
        this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                AppLog.logMessage(BaseDialogFragment.className, "key code is " + keyCode);
                // Every key code is logged. Returning true for BACK consumes it, so the back key
                // cannot close the lock, while other keys pass through.
                return KeyEvent.KEYCODE_BACK == keyCode;
            }
        });
        if (AppSettings.isBiometricEnabled()) {
            String[] permissions = new String[]{Manifest.permission.USE_FINGERPRINT};
            // Without USE_FINGERPRINT, authentication waits for the permission result with code
            // 10036 instead of starting here.
            if (!PermissionHelper.hasPermissions(getActivity(), permissions)) {
                PermissionHelper.requestPermissions(getActivity(), 10036, permissions);
            } else {
                createKeyAndCipher();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setStyle(STYLE_NO_FRAME, ThemeManager.getThemeId());
        if (AppSettings.isBiometricEnabled()) {
            // fingerprintManager is set only under this setting; the createKeyAndCipher calls in
            // onStart and onKeyPressed check the same setting, and the permission request for
            // 10036 is made only under it.
            fingerprintManager = (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);
            cancelSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
                @Override
                public void onCancel() {
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Locks the current orientation so that a rotation does not recreate the dialog in the
        // middle of unlocking.
        this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    /**
     * Keystore alias; each call to createKeyAndCipher generates a key under it again.
     */
    private static final String KEY_NAME = "default_key";
}
