/*
 * Opens the themes screen without premium and clicks a theme that is not a colour theme. It then
 * checks three things: the premium prompt dialog is showing, the current theme id did not change
 * to the clicked one, and premium is still reported as off.
 */
package app.premium;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.telvira.android.R;
import com.telvira.android.activity.ThemesActivity;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.entity.NoteEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.dialog.GetPremiumDialog;
import app.notes.text.ThemeManager;

/** Without premium a non-colour theme only brings up the premium prompt. */
@RunWith(RobolectricTestRunner.class)
public class PremiumGateTest {

    @Test
    public void aPremiumThemeShowsThePromptAndIsNotSaved() throws Exception {
        ThemesActivity activity = Robolectric.buildActivity(ThemesActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        BaseListAdapter adapter = (BaseListAdapter) list.getAdapter();
        NoteEntity premiumTheme = null;
        // The loop keeps the last item, in adapter order, whose theme fails the colour-theme test.
        for (Object item : adapter.getItems()) {
            if (!ThemeManager.isColorTheme(((NoteEntity) item).getThemeId())) premiumTheme = (NoteEntity) item;
        }

        // The click goes through the adapter's own listener, so the screen's handler runs without
        // needing a laid-out row.
        adapter.getClickListener().onItemClick(list, premiumTheme);
        // The sleep lets any work started off the main thread post its result before the looper is
        // idled.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowDialog.getLatestDialog() instanceof GetPremiumDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotEquals(premiumTheme.getThemeId(), ThemeManager.getThemeId());
        assertFalse(PremiumHelper.isPremium());
    }
}
