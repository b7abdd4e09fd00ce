/*
 * Drives three attachment screens under Robolectric. A picked file is copied into a new note, a
 * sketch is saved as a PNG, and the attachments screen lists a note's image and opens that note.
 * Work in these screens finishes on the main looper after running elsewhere, so tests idle or poll
 * before asserting. Small real PNGs come from png() in a per-test temporary folder. FileProvider's
 * static root cache is cleared before each test.
 */
package com.telvira.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.telvira.android.R;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.notes.text.NoteActions;

@RunWith(RobolectricTestRunner.class)
public class AttachmentScreensTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File png(String name) throws Exception {
        // Writes a real 4×4 PNG, so code that decodes or measures the image gets valid data.
        File file = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** FileProvider keeps its roots per process, but every test has a new data directory. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // Reflection reaches the private static cache, because FileProvider exposes no way to
        // reset it.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** AsyncTaskRunner works on a pool thread and posts its result to the main looper. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Waits up to 10 seconds of wall-clock time, idling the looper and sleeping 20 ms each
        // round. On timeout it returns quietly and leaves the failure to the next assertion.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aPickedFileBecomesAnAttachmentAndAnEntryInImages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both the older storage permissions and the newer media permissions are granted, so
        // whichever set the screen checks is present.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
        // The folder extra gives the new note a folder id of 7.
        Intent start = new Intent(app, WidgetActivity.class).setAction("action.SELECT_FILES").putExtra("key_folder_entity", new FolderEntity(7L, "Inbox"));
        WidgetActivity activity = Robolectric.buildActivity(WidgetActivity.class, start).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // The document picker answers with a content URI whose provider names the file.
        File picked = new File(app.getCacheDir(), "picked.png");
        Files.copy(png("picked.png").toPath(), picked.toPath());
        // The authority must match the provider's authority in the manifest, or no URI is issued.
        Uri uri = FileProvider.getUriForFile(app, "com.telvira.android.FileProvider", picked);
        // Robolectric's ParcelFileDescriptor can't close on Java 17 without --add-opens: serve the bytes directly.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new FileInputStream(picked));
        // Answers the picker request the activity started with a successful result that carries
        // the URI.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The screen then opens the next screen with the new note as a serializable extra.
        NoteEntity note = (NoteEntity) shadow.getNextStartedActivity().getSerializableExtra("key_note_entity");
        assertEquals(1, note.getAttachments().size());
        assertTrue(note.getImages().endsWith("picked.png"));
        // The image path must name a file that really exists, not just carry the picked file's
        // name.
        assertTrue(new File(note.getImages()).exists());
    }

    @Test
    public void aSketchIsSavedAsAPngAttachment() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SketchActivity.class).putExtra("key_path", tmp.getRoot().getAbsolutePath());
        SketchActivity activity = Robolectric.buildActivity(SketchActivity.class, start).setup().visible().get();
        // The view is laid out to 100×100 by hand so that the touch lands inside it and the saved
        // bitmap has a size.
        activity.findViewById(R.id.draw_view).layout(0, 0, 100, 100);
        // One down event at (10, 10) is enough to leave a mark on the sketch.
        activity.findViewById(R.id.draw_view).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        activity.saveSketch();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        File file = new File(shadowOf(activity).getResultIntent().getStringExtra("key_path"));
        // The result path must end in .png and point to a non-empty file.
        assertTrue(file.getName().endsWith(".png") && file.length() > 0);
    }

    @Test
    public void theAttachmentsScreenListsANotesImageAndOpensTheNote() throws Exception {
        NoteEntity note = new NoteEntity(System.currentTimeMillis());
        note.setFolderId(7L);
        // The first save stores the note. The second save below stores it again with the appended
        // attachment name.
        NoteActions.saveNote(note);
        File image = png("cover.png");
        File copy = new File(app.util.NoteFiles.getAttachmentDirectory(note), image.getName());
        copy.getParentFile().mkdirs();
        // renameTo returns false if the move fails, which would leave the note pointing to a
        // missing file.
        assertTrue(image.renameTo(copy));
        note.appendAttachment(copy.getName());
        NoteActions.saveNote(note);

        AttachmentsActivity activity = Robolectric.buildActivity(AttachmentsActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Items load asynchronously, so this polls until the adapter has at least one.
        idleUntil(() -> list.getAdapter().getItemCount() > 0);
        list.measure(0, 0);
        // Measuring and laying out the list creates the view holder for position 0, which is then
        // clicked.
        list.layout(0, 0, 480, 800);
        assertEquals(1, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), next.getComponent().getClassName());
        // The editor must receive the same note, compared by id.
        assertEquals(note.getId(), ((NoteEntity) next.getSerializableExtra("key_note_entity")).getId());
    }
}
