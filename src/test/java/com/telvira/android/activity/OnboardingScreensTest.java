package com.telvira.android.activity;

import static org.junit.Assert.assertEquals;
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

import app.util.NoteFiles;

/** The screens of issue 19 that nothing starts: the older splash, the welcome pager, storage. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingScreensTest {

    private static void settle() throws Exception {
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theSplashOpensHomeOnceLaidOutAndFinishes() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void theWelcomePagerShowsItsSixPagesFromTheFirst() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = welcome.findViewById(R.id.view_pager);
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        ImageView first = (ImageView) pager.getChildAt(0);
        assertEquals(R.drawable.ic_undraw_handcrafts_add_files, shadowOf(first.getDrawable()).getCreatedFromResId());
        // the page dots count the pager's pages, so they show
        assertEquals(android.view.View.VISIBLE, welcome.findViewById(R.id.indicator_view).getVisibility());
    }

    @Test
    public void storageShowsTheNotesSizeAndTheButtonEmptiesTheExports() throws Exception {
        Files.write(new File(NoteFiles.getNotesDir(), "a.md").toPath(), new byte[3000]);
        File export = new File(NoteFiles.getExportDir(), "old.zip");
        Files.write(export.toPath(), new byte[500]);
        StorageActivity storage = Robolectric.buildActivity(StorageActivity.class).setup().visible().get();
        settle();
        assertEquals(Formatter.formatFileSize(storage, 3000), ((TextView) storage.findViewById(R.id.tv_notes)).getText().toString());

        storage.findViewById(R.id.fab).performClick();
        settle();
        assertTrue(!export.exists());
        assertEquals(Formatter.formatFileSize(storage, 0), ((TextView) storage.findViewById(R.id.tv_cache_size)).getText().toString());
    }
}
