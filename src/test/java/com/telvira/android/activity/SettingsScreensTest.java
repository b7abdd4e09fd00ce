/*
 * Robolectric tests work the settings screens through their views and check that each choice is
 * stored and then shown again by a screen started afterwards. The start helper builds, sets up and
 * shows an activity, then drains the main looper so that posted start-up work has run before any
 * view is read. Most tests act on one instance and read the result from a second instance of the
 * same screen. That second instance only sees the change if it was written to persistent settings,
 * so this catches changes that reach only the view. Where the result arrives on another thread
 * (the theme and the font size), the tests sleep 10 ms and drain the looper up to 200 times, about
 * two seconds, until the expected state appears.
 */
package com.telvira.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.dialog.ThemeChooserDialog;
import app.model.LicenseItem;
import app.notes.text.FontManager;
import app.notes.text.ThemeManager;
import app.util.PreferenceUtils;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Runs the activity through create, start and resume and makes it visible, then idles the main
     * looper so anything posted during start-up has run before the caller reads views.
     */
    private static <T extends Activity> T start(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void eachSwitchWritesTheSettingItsScreenReadsBack() {
        // Each row pairs a screen class with the id of a switch on that screen; the loop reads
        // them by index, so the class must stay first and the id second.
        Object[][] switches = {
                {SettingsGeneralActivity.class, R.id.switch_animation}, {SettingsGeneralActivity.class, R.id.switch_bold},
                {SettingsGeneralActivity.class, R.id.switch_haptic}, {SettingsEditorActivity.class, R.id.switch_automatically_save_note},
                {SettingsEditorActivity.class, R.id.switch_edit_lock}, {SettingsEditorActivity.class, R.id.switch_small_image},
                {SettingsPreviewListActivity.class, R.id.switch_cover}, {ExtendedKeyboardActivity.class, R.id.switch_always_show},
                {ExtendedKeyboardActivity.class, R.id.switch_contrast}, {ExtendedKeyboardActivity.class, R.id.switch_background},
                {DebugActivity.class, R.id.switch_debug}};
        for (Object[] row : switches) {
            Class<? extends Activity> screen = (Class<? extends Activity>) row[0];
            int id = (Integer) row[1];
            // The state is read from one instance, the click goes to a second and the check to a
            // third, so a switch that flipped its view without storing the setting fails the
            // assertion.
            boolean before = ((CompoundButton) start(screen).findViewById(id)).isChecked();
            CompoundButton button = start(screen).findViewById(id);
            // performClick on a CompoundButton toggles its checked state and fires its listeners.
            button.performClick();
            // The screen's simple name is the assertion message, so a failure names the row; for
            // example, a switch that started off must come back on in the new instance.
            assertEquals(screen.getSimpleName(), !before, ((CompoundButton) start(screen).findViewById(id)).isChecked());
        }
    }

    @Test
    public void eachSliderStepWritesTheValueItsScreenShowsAgain() {
        // Each row holds the screen, the id of the row that opens the value popup, and the id of
        // the text view that shows the current number.
        Object[][] sliders = {
                {SettingsPreviewListActivity.class, R.id.layout_text_lines, R.id.tv_text_lines},
                {ThemesActivity.class, R.id.layout_margin, R.id.tv_margin},
                {SettingsEditorActivity.class, R.id.layout_line_margin, R.id.tv_line_margin},
                {ExtendedKeyboardActivity.class, R.id.layout_extended_key_height, R.id.tv_height},
                {SettingsGeneralActivity.class, R.id.layout_width, R.id.tv_width}};
        for (Object[] row : sliders) {
            Class<? extends Activity> screen = (Class<? extends Activity>) row[0];
            Activity activity = start(screen);
            // The shown text must parse as a plain integer, or parseInt throws and the test fails
            // on this row.
            int before = Integer.parseInt(((TextView) activity.findViewById((Integer) row[2])).getText().toString());
            activity.findViewById((Integer) row[1]).performClick();
            // The popup is the application's latest popup window, so the row click above must have
            // opened it before this lookup.
            PopupWindow popup = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            popup.getContentView().findViewById(R.id.iv_increase).performClick();
            // One press of increase: if the screen showed 3 before, a freshly started screen must
            // show 4.
            assertEquals(screen.getSimpleName(), String.valueOf(before + 1), ((TextView) start(screen).findViewById((Integer) row[2])).getText().toString());
        }
    }

    @Test
    public void aChosenThemeRecreatesTheScreensWithTheNewThemeId() throws Exception {
        // Collects every activity created from here on, in order, so the last entry shows whether
        // a new instance has replaced the themes screen.
        List<Activity> created = new ArrayList<>();
        Application application = RuntimeEnvironment.getApplication();
        // Only onActivityCreated records anything; the other lifecycle hooks are left empty.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { created.add(a); }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        ThemesActivity themes = start(ThemesActivity.class);
        themes.findViewById(R.id.fab).performClick();
        // The fab opens the theme chooser, which is taken as the latest dialog and cast to its
        // type.
        ThemeChooserDialog dialog = (ThemeChooserDialog) ShadowDialog.getLatestDialog();
        RecyclerView colors = dialog.findViewById(R.id.recycler_view);
        int themeId = 0;
        // Keeps the last id in the map's key order that differs from the current theme, so the
        // click is a real change; if the map held only the current id, themeId would stay 0.
        for (Integer id : ThemeManager.getThemeColors().keySet()) {
            if (id != ThemeManager.getThemeId()) themeId = id;
        }
        ((BaseListAdapter) colors.getAdapter()).getClickListener().onItemClick(colors, themeId);
        // the id is saved on the worker before the recreation is posted: wait for the recreation
        for (int i = 0; i < 200 && created.get(created.size() - 1) == themes; i++) {
            // Each round sleeps 10 ms and then drains the looper, for up to 200 rounds, while the
            // newest created activity is still the original screen.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more drain runs whatever is still queued, whether the loop ended because the new
        // activity appeared or because the 200 rounds ran out.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(themeId, ThemeManager.getThemeId());
        Activity recreated = created.get(created.size() - 1);
        assertNotEquals(themes, recreated);
        // The expected colour comes from a wrapper built on the chosen theme id, so the recreated
        // screen must resolve colorPrimary to that theme's value and not the old one.
        assertEquals(colorPrimary(new ContextThemeWrapper(application, themeId)), colorPrimary(recreated));
    }

    /**
     * Resolves colorPrimary through the context's theme and follows references (third argument
     * true), so data holds the final colour; if the attribute does not resolve, data keeps the
     * TypedValue default of 0.
     */
    private static int colorPrimary(android.content.Context context) {
        android.util.TypedValue value = new android.util.TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void anImportedFontFileBecomesTheAppFont() {
        Uri uri = Uri.parse("content://picked/fonts/Serif.ttf");
        // The stub cursor answers any column with the same name and reports no nulls, so a name
        // lookup on this uri yields the file name; close is a no-op so the stub can be reused.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public boolean isNull(int column) { return false; }
            @Override public String getString(int column) { return "Serif.ttf"; }
            @Override public void close() { }
        });
        // The registered stream supplies three bytes as the picked file's content.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        SettingsGeneralActivity general = start(SettingsGeneralActivity.class);

        // Calls the result handler directly with request code 10001 and RESULT_OK, with the uri as
        // the intent's data, so no real picker is started.
        general.onActivityResult(10001, Activity.RESULT_OK, new Intent().setData(uri));

        assertEquals("Serif.ttf", FontManager.getFontName(general));
        // The stored font path is itself a uri string; its path part must name a file that exists
        // after the import.
        assertTrue(new File(Uri.parse(FontManager.getFontPath()).getPath()).exists());
    }

    /** Picks the size at index in General's font size dialog, waits for its style; returns the list. */
    private static RecyclerView chooseFontSize(int index, int style) throws InterruptedException {
        // Each call starts a new General screen and opens its size dialog, so the list is read
        // fresh every time.
        start(SettingsGeneralActivity.class).findViewById(R.id.layout_font_size).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView sizes = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        // Clicks the child at index, which needs the dialog's list to have laid out at least index
        // + 1 rows.
        sizes.getChildAt(index).performClick();
        // Polls in 10 ms steps, up to 200 times, until the theme manager's font id equals the
        // expected style; if it never does, the caller's assertions decide.
        for (int i = 0; i < 200 && ThemeManager.getFontId() != style; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return sizes;
    }

    @Test
    public void aChosenFontSizeOfTheThreeIsAppliedAndShown() throws Exception {
        // Index 0 must apply SmallFont, and the size list must hold exactly three entries.
        assertEquals(3, chooseFontSize(0, R.style.SmallFont).getAdapter().getItemCount());
        SettingsGeneralActivity general = start(SettingsGeneralActivity.class);
        // A new General screen then labels the size with the small-size string.
        assertEquals(general.getString(R.string.small_size), ((TextView) general.findViewById(R.id.tv_font_size)).getText().toString());
    }

    @Test
    public void aScreenOpenedAfterChoosingLargeHasTheLargerText() throws Exception {
        chooseFontSize(2, R.style.LargeFont);
        TextView text = start(SettingsEditorActivity.class).findViewById(R.id.tv_introduction);
        // A screen started after choosing Large must size this text at 18sp; applyDimension
        // converts 18sp to pixels with the current display metrics, and 0.5 px of tolerance
        // absorbs rounding.
        assertEquals(android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_SP, 18, text.getResources().getDisplayMetrics()), text.getTextSize(), 0.5f);
    }

    @Test
    public void theFontDialogsResetGoesBackToTheSystemFont() {
        // Seeds a custom font path so the reset has something to clear.
        PreferenceUtils.putString("key_font_path", "/fonts/Serif.ttf");
        SettingsGeneralActivity general = start(SettingsGeneralActivity.class);
        general.findViewById(R.id.layout_font).performClick();
        // In this dialog the negative button is the reset; idling afterwards lets any posted
        // update run.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_negative).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After the reset the path is empty, and a new screen labels the font with the system-font
        // string.
        assertEquals("", FontManager.getFontPath());
        assertEquals(general.getString(R.string.system_font), ((TextView) start(SettingsGeneralActivity.class).findViewById(R.id.tv_font)).getText().toString());
    }

    // Back in the font file chooser did nothing, so the user could not leave it with Back
    @Test
    public void backInTheFontFileChooserLeavesIt() {
        SettingsGeneralActivity general = start(SettingsGeneralActivity.class);
        general.findViewById(R.id.layout_font).performClick();
        // The dialog's action view must start the file chooser; the shadow captures the intent
        // instead of launching it.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_action).performClick();
        Intent chooser = shadowOf(general).getNextStartedActivity();
        assertEquals(FileChooserActivity.class.getName(), chooser.getComponent().getClassName());

        // Builds the chooser from the captured intent so it receives the same extras the screen
        // sent.
        FileChooserActivity files = Robolectric.buildActivity(FileChooserActivity.class, chooser).setup().visible().get();
        files.onBackPressed();

        // isFinishing is true once finish has been called, which Back must do here.
        assertTrue("Back left the chooser open", files.isFinishing());
    }

    @Test
    public void aboutOpensTheLicencesAndALicenceOpensInTheWebView() {
        SettingsActivity settings = start(SettingsActivity.class);
        settings.findViewById(R.id.layout_about).performClick();
        Intent licences = shadowOf(settings).getNextStartedActivity();
        assertEquals(LicensesActivity.class.getName(), licences.getComponent().getClassName());

        // Built without visible(): the adapter is read directly, so no laid-out rows are needed.
        LicensesActivity list = Robolectric.buildActivity(LicensesActivity.class, licences).setup().get();
        RecyclerView recyclerView = list.findViewById(R.id.recycler_view);
        BaseListAdapter adapter = (BaseListAdapter) recyclerView.getAdapter();
        // Needs at least one licence in the list, or getItem(0) fails.
        LicenseItem first = (LicenseItem) adapter.getItem(0);
        // Calls the adapter's click listener directly with the first licence; the screen must then
        // start the web view.
        adapter.getClickListener().onItemClick(recyclerView, first);
        Intent page = shadowOf(list).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());

        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        // The web view's shadow records the last loaded url, which must be the licence item's own
        // url.
        assertEquals(first.getUrl(), shadowOf((android.webkit.WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
