package app.dialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telvira.android.R;
import com.telvira.android.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.PreferenceUtils;

@RunWith(RobolectricTestRunner.class)
public class UserAgreementDialogTest {

    @Test
    public void acceptingStoresTheFlagAndCloses() {
        UserAgreementDialog dialog = new UserAgreementDialog(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
        dialog.show();
        assertFalse(PreferenceUtils.getBoolean("key_accept_privacy_policy", false));
        dialog.findViewById(R.id.button_positive).performClick();
        assertTrue(PreferenceUtils.getBoolean("key_accept_privacy_policy", false));
        assertFalse(dialog.isShowing());
    }
}
