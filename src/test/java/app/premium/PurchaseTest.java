/*
 * Drives the purchase screens and checks that premium stays off when no valid code or purchase
 * exists. Most actions open dialogs, so each test reads the latest dialog after idling the main
 * looper. idle() advances the looper clock by one second, which also runs delayed posts.
 * openCodePage shows how the activation-code page is reached from settings.
 */
package app.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsService;

import com.telvira.android.R;
import com.telvira.android.activity.PurchaseActivationCodeActivity;
import com.telvira.android.activity.PurchaseFromGoogleActivity;
import com.telvira.android.activity.SettingsActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.dialog.ActivationDialog;

/** Premium stays off without a valid activation code or a Play purchase. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void anActivationCodeIsRefusedAndPremiumStaysOff() throws Exception {
        PurchaseFromGoogleActivity activity = Robolectric.buildActivity(PurchaseFromGoogleActivity.class).setup().visible().get();
        // Menu item id 1 opens the dialog that takes the activation code.
        shadowOf(activity).clickMenuItem(1);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_content)).setText("ABCD1234EFGH");
        dialog.findViewById(R.id.button_positive).performClick();
        TextView message = dialog.findViewById(R.id.tv_message);
        // Polls for up to 50 rounds of 100 ms plus a looper idle. It stops as soon as the message
        // view turns visible, which is how the check's result shows.
        for (int i = 0; i < 50 && message.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100);
            idle();
        }

        assertEquals(activity.getString(R.string.activation_failed), message.getText().toString());
        assertFalse(PremiumHelper.isPremium());
        // A refused code must leave the purchase screen open.
        assertFalse(activity.isFinishing());
    }

    /** Settings' Get premium opens the activation-code page. */
    private static PurchaseActivationCodeActivity openCodePage() {
        // as on a device without Chrome, the custom tabs service does not bind
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().visible().get();
        ((Toolbar) settings.findViewById(R.id.material_toolbar)).getMenu().findItem(R.id.action_get_premium).getActionView().performClick();
        // getNextStartedActivity takes the intent that settings started. Robolectric does not
        // launch it, so the page is built from that intent here.
        return Robolectric.buildActivity(PurchaseActivationCodeActivity.class, shadowOf(settings).getNextStartedActivity()).setup().visible().get();
    }

    @Test
    public void activateInTheCodePagesBarOpensTheActivationDialog() {
        PurchaseActivationCodeActivity page = openCodePage();
        ((Toolbar) page.findViewById(R.id.material_toolbar)).getMenu().findItem(1).getActionView().performClick();
        idle();

        assertTrue(ShadowDialog.getLatestDialog() instanceof ActivationDialog);
    }

    @Test
    public void aPriceRowsDialogShowsThePriceAndOnlyItsCopyButtonCopiesTheAlipayAccount() {
        PurchaseActivationCodeActivity page = openCodePage();
        page.findViewById(R.id.layout_primary_price).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The description must contain the expected price text for the primary price row.
        assertTrue(((TextView) dialog.findViewById(R.id.tv_description)).getText().toString().contains("¥79"));
        ClipboardManager clipboard = page.getSystemService(ClipboardManager.class);
        button(dialog, R.string.learn_more).performClick();
        // The learn-more button must leave the clipboard empty, so only the copy button puts the
        // account string there.
        assertFalse(clipboard.hasPrimaryClip());
        button(dialog, R.string.copy_alipay_account).performClick();
        assertEquals("help@memovendor.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * Returns the negative button when its text equals the given string resource, and otherwise
     * the positive one. The word is assumed to be on one of the two.
     */
    private static TextView button(Dialog dialog, int word) {
        TextView negative = dialog.findViewById(R.id.button_negative);
        return negative.getText().toString().equals(dialog.getContext().getString(word)) ? negative : dialog.findViewById(R.id.button_positive);
    }

    @Test
    public void restoringPurchasesWithNoPurchaseLeavesPremiumOff() throws Exception {
        PurchaseFromGoogleActivity activity = Robolectric.buildActivity(PurchaseFromGoogleActivity.class).setup().visible().get();
        // Menu item id 0 is the restore action. The sleep lets its reply arrive before the looper
        // runs.
        shadowOf(activity).clickMenuItem(0);
        Thread.sleep(500);
        idle();

        assertFalse(PremiumHelper.isPremium());
        assertFalse(activity.isFinishing());
    }
}
