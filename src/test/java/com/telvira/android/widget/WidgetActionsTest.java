package com.telvira.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import com.telvira.android.R;
import com.telvira.android.activity.EditorActivity;
import com.telvira.android.activity.WidgetActivity;
import com.telvira.android.activity.WidgetPrepareActivity;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import widget.WidgetNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetActionsTest {

    private static Intent widgetIntent(Class<?> target, String action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), target);
        intent.setAction(action);
        intent.putExtra("key_folder_entity", new FolderEntity(7L, "Inbox"));
        return intent;
    }

    @Test
    public void theTextNoteActionCreatesANoteInTheChosenFolderAndOpensTheEditor() {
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
        new ExtendedWidgetProvider().onReceive(app, new Intent("widget.action.TAKE_PHOTO"));
        Intent prepare = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetPrepareActivity.class.getName(), prepare.getComponent().getClassName());
        prepare.putExtra("key_folder_entity", new FolderEntity(7L, "Inbox"));
        WidgetPrepareActivity activity = Robolectric.buildActivity(WidgetPrepareActivity.class, prepare).setup().get();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void theNotificationCarriesSixActionsWhenOnAndIsCancelledWhenOff() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        WidgetNotificationManager.getInstance().showCreateNoteNotification();
        Notification notification = shadowOf(manager).getNotification("NotificationWidgets", 10001);
        View views = notification.bigContentView.apply(app, new FrameLayout(app));
        for (int id : new int[]{R.id.iv_video, R.id.iv_photo, R.id.iv_audio, R.id.iv_sketch, R.id.iv_attachments, R.id.iv_text}) {
            assertTrue(views.findViewById(id).hasOnClickListeners());
        }
        WidgetNotificationManager.getInstance().cancel(10001);
        assertEquals(0, shadowOf(manager).size());
    }
}
