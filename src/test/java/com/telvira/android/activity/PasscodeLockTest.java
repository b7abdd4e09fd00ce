/*
 * Robolectric tests of the passcode lock across the settings screen and home. Codes are typed by
 * passing key objects to the dialog's key handler one at a time, then idling once. lock finds the
 * unlock dialog on home by its class-name tag. Settings and home share state only through stored
 * preferences, so the last two tests write those preferences directly before starting the screens.
 */
package com.telvira.android.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import com.telvira.android.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.dialog.PasscodeDialog;
import app.dialog.UnlockDialogFragment;
import app.model.KeyInput;
import app.settings.AppSettings;
import app.util.PreferenceUtils;

/** A passcode set in its settings screen locks the main screen until it is typed. */
@RunWith(RobolectricTestRunner.class)
public class PasscodeLockTest {

    /**
     * Runs one simulated second of main looper work.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Each code becomes a key object passed to onKeyPressed along with the dialog's own view; the
     * idle runs once, after the whole sequence.
     */
    private static void type(PasscodeDialog dialog, int... codes) {
        for (int code : codes) {
            KeyInput key = new KeyInput();
            key.setCode(code);
            dialog.onKeyPressed(dialog.getView(), key);
        }
        idle();
    }

    private static UnlockDialogFragment lock(FragmentActivity activity) {
        // Looks up the unlock fragment by the tag equal to its simple class name; null means no
        // lock was shown.
        return (UnlockDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(UnlockDialogFragment.class.getSimpleName());
    }

    @Test
    public void aPasscodeSetInSettingsLocksHomeUntilTheRightCodeIsTyped() {
        PasscodeLockActivity settings = Robolectric.buildActivity(PasscodeLockActivity.class).setup().visible().get();
        ((SwitchCompat) settings.findViewById(R.id.switch_passcode)).setChecked(true);
        idle();
        // Turning the switch on opens the setter dialog, which is taken as the first attached
        // fragment.
        PasscodeDialog setter = (PasscodeDialog) settings.getSupportFragmentManager().getFragments().get(0);
        type(setter, 1, 2, 0, 5, 10);  // 10 is the confirm key
        // The same code is entered twice, the second time as confirmation, and only then does the
        // setting read as enabled.
        type(setter, 1, 2, 0, 5, 10);
        assertTrue(AppSettings.isPasscodeEnabled());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        idle();
        UnlockDialogFragment lock = lock(home);
        assertNotNull(lock);
        // A wrong last digit keeps the lock attached; the correct four digits detach it, with no
        // confirm key sent when unlocking.
        type(lock, 1, 2, 0, 6);
        assertTrue(lock.isAdded());
        type(lock, 1, 2, 0, 5);
        assertFalse(lock.isAdded());
    }

    @Test
    public void withThePasscodeTurnedOffNoLockShows() {
        // A code is stored first, so it is switching the lock off that keeps home unlocked.
        PreferenceUtils.putString("key_passcode_enabled", "1205");
        PasscodeLockActivity settings = Robolectric.buildActivity(PasscodeLockActivity.class).setup().visible().get();
        ((SwitchCompat) settings.findViewById(R.id.switch_passcode)).setChecked(false);
        idle();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        idle();
        assertNull(lock(home));
    }

    // With biometric unlock turned on, the app crashed at start instead of showing the lock.
    @Test
    public void withBiometricUnlockOnHomeStartsLocked() {
        PreferenceUtils.putString("key_passcode_enabled", "1205");
        // Both preferences are written directly, without the settings screen; home must still
        // attach the lock.
        PreferenceUtils.putBoolean("key_biometric_enabled", true);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        idle();
        UnlockDialogFragment lock = lock(home);
        assertNotNull(lock);
        assertTrue(lock.isAdded());
    }
}
