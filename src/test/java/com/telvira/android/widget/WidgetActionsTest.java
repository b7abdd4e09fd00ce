/*
 * Drives the widget entry points under Robolectric and checks where each one leads. The entry
 * points are WidgetActivity and WidgetPrepareActivity started with an action and a folder extra,
 * ExtendedWidgetProvider receiving a broadcast, and the notification built by
 * WidgetNotificationManager. Started activities are read from the shadows' queues, and each
 * getNextStartedActivity call takes one entry off its queue, so the order of those calls matters.
 * The photo tests share takePictureFor, which answers the camera request by writing a file at the
 * requested output and returning RESULT_OK. Each test then checks that the editor gets a note in
 * folder 7 holding that picture.
 */
package com.telvira.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import com.telvira.android.R;
import com.telvira.android.activity.EditorActivity;
import com.telvira.android.activity.WidgetActivity;
import com.telvira.android.activity.WidgetPrepareActivity;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import widget.WidgetNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetActionsTest {

    /**
     * Every intent carries FolderEntity 7 "Inbox" under key_folder_entity; the tests assert that
     * id 7 reaches the note the editor receives.
     */
    private static Intent widgetIntent(Class<?> target, String action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), target);
        intent.setAction(action);
        intent.putExtra("key_folder_entity", new FolderEntity(7L, "Inbox"));
        return intent;
    }

    @Test
    public void theTextNoteActionCreatesANoteInTheChosenFolderAndOpensTheEditor() {
        // setup() runs create, start and resume, so the activity has acted on its intent before
        // the queue is read.
        WidgetActivity activity = Robolectric.buildActivity(WidgetActivity.class, widgetIntent(WidgetActivity.class, "action.CREATE_NOTE")).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(7L, ((NoteEntity) next.getSerializableExtra("key_note_entity")).getFolderId());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePhotoButtonOfTheProviderReachesTheCameraIntent() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The camera permission is granted first, so only the granted path is covered; onReceive
        // is called directly with the broadcast action.
        new ExtendedWidgetProvider().onReceive(app, new Intent("widget.action.TAKE_PHOTO"));
        Intent prepare = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetPrepareActivity.class.getName(), prepare.getComponent().getClassName());
        // The test adds the folder extra itself before launching the captured intent as an
        // activity.
        prepare.putExtra("key_folder_entity", new FolderEntity(7L, "Inbox"));
        WidgetPrepareActivity activity = Robolectric.buildActivity(WidgetPrepareActivity.class, prepare).setup().get();
        // The prepare activity is expected to ask for a result with the system image-capture
        // action.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    /** FileProvider keeps its roots per process, but every test has a new data directory. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // Reaches the private static sCache of androidx FileProvider by reflection; this fails
        // with NoSuchFieldException if the field has another name.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Plays the camera: writes a picture to the file the app asked for, and answers OK. */
    private static void takePictureFor(Activity activity) throws Exception {
        // The camera request; the app's output Uri is read from EXTRA_OUTPUT.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Maps the Uri path onto the files directory by dropping "/files/": "/files/pics/a.jpg"
        // becomes filesDir/pics/a.jpg. Three bytes are enough for a file to exist.
        Files.write(new File(activity.getFilesDir(), output.getPath().substring("/files/".length())).toPath(), new byte[]{1, 2, 3});
        // Robolectric also records activities started for a result in the plain started queue;
        // this pops the camera entry so the next call yields the activity started after the
        // result.
        shadowOf(activity).getNextStartedActivity();
        // The result has no data intent, so the app has to rely on the output file it chose.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        NoteEntity note = (NoteEntity) editor.getSerializableExtra("key_note_entity");
        assertEquals(7L, note.getFolderId());
        // The note lists its picture by file name, the last segment of the output Uri.
        assertTrue(note.getImages().contains(output.getLastPathSegment()));
    }

    @Test
    public void aPhotoFromTheQuickCreateWidgetBecomesANoteWithThatPicture() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        WidgetActivity activity = Robolectric.buildActivity(WidgetActivity.class, widgetIntent(WidgetActivity.class, "action.TAKE_PHOTO")).setup().get();
        takePictureFor(activity);
        // Only WidgetActivity is checked to finish after the photo; the test for
        // WidgetPrepareActivity below does not check it.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPhotoFromTheMainWidgetBecomesANoteWithThatPicture() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        takePictureFor(Robolectric.buildActivity(WidgetPrepareActivity.class, widgetIntent(WidgetPrepareActivity.class, "action.TAKE_PHOTO")).setup().get());
    }

    @Test
    public void theNotificationCarriesSixActionsWhenOnAndIsCancelledWhenOff() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        WidgetNotificationManager.getInstance().showCreateNoteNotification();
        // Looks the notification up by tag "NotificationWidgets" and id 10001.
        Notification notification = shadowOf(manager).getNotification("NotificationWidgets", 10001);
        // Inflates the expanded RemoteViews into a throwaway parent so the click wiring of each
        // button can be checked.
        View views = notification.bigContentView.apply(app, new FrameLayout(app));
        for (int id : new int[]{R.id.iv_video, R.id.iv_photo, R.id.iv_audio, R.id.iv_sketch, R.id.iv_attachments, R.id.iv_text}) {
            assertTrue(views.findViewById(id).hasOnClickListeners());
        }
        // Cancelling the same id must leave the manager with no notifications at all.
        WidgetNotificationManager.getInstance().cancel(10001);
        assertEquals(0, shadowOf(manager).size());
    }
}
