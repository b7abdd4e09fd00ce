/*
 * Robolectric tests of the splash, welcome and storage screens. The splash tests build the
 * activity, may tap its button, then advance the main looper 1100 simulated ms and read the
 * started intents in order. The welcome test checks the page count, the first page's image and the
 * page dots. The storage test writes files into the notes and export folders before the screen
 * starts. It then waits with settle for the background size work to reach the labels, and computes
 * the expected text with the platform file-size formatter.
 */
package com.telvira.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.format.Formatter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.telvira.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.util.NoteFiles;

/** The screens that nothing starts: the older splash, the welcome pager, storage. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingScreensTest {

    /** Lets the background task finish, however busy the machine. */
    private static void settle(BooleanSupplier done) throws Exception {
        // At most 500 rounds of a 10 ms sleep followed by a main looper idle, about five real
        // seconds; it stops as soon as done holds and does not fail on timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theSplashOpensHomeOnceLaidOutAndFinishes() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().visible().get();
        // Advances 1100 ms of simulated time so the splash's posted work, including the start of
        // home, gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    // A tap during the reveal opened home, and the reveal's end opened it a second time.
    @Test
    public void aTapDuringTheRevealOpensHomeOnce() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().visible().get();
        // The tap comes before any looper time passes, so it lands while the reveal is still
        // running.
        splash.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // A second read returns null only if nothing else was started, so home was opened exactly
        // once.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void theWelcomePagerShowsItsSixPagesFromTheFirst() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = welcome.findViewById(R.id.view_pager);
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        // The pager's first child is taken as the first page, an image whose source drawable
        // resource is checked.
        ImageView first = (ImageView) pager.getChildAt(0);
        assertEquals(R.drawable.ic_undraw_handcrafts_add_files, shadowOf(first.getDrawable()).getCreatedFromResId());
        // the page dots count the pager's pages, so they show
        assertEquals(android.view.View.VISIBLE, welcome.findViewById(R.id.indicator_view).getVisibility());
    }

    @Test
    public void storageShowsTheNotesSizeAndTheButtonEmptiesTheExports() throws Exception {
        // Writes 3000 zero bytes into the notes folder; the notes label is expected to show that
        // size.
        Files.write(new File(NoteFiles.getNotesDir(), "a.md").toPath(), new byte[3000]);
        File export = new File(NoteFiles.getExportDir(), "old.zip");
        // Writes a 500-byte file into the export folder, which the button is expected to remove.
        Files.write(export.toPath(), new byte[500]);
        StorageActivity storage = Robolectric.buildActivity(StorageActivity.class).setup().visible().get();
        TextView notes = storage.findViewById(R.id.tv_notes);
        // Formatting with the activity as context gives the expected text in the same units and
        // locale that this context yields.
        String size = Formatter.formatFileSize(storage, 3000);
        settle(() -> notes.getText().toString().equals(size));
        assertEquals(size, notes.getText().toString());

        storage.findViewById(R.id.fab).performClick();
        TextView cache = storage.findViewById(R.id.tv_cache_size);
        String empty = Formatter.formatFileSize(storage, 0);
        // Waits for both the file to disappear and the cache label to read zero, because the
        // deletion and the label update finish in the background.
        settle(() -> !export.exists() && cache.getText().toString().equals(empty));
        assertTrue(!export.exists());
        assertEquals(empty, cache.getText().toString());
    }
}
