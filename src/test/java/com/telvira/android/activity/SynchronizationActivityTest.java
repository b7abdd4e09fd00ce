/*
 * Tests the synchronization screen: adding a WebDAV drive through its menu and dialog, the layout
 * of the new row and its popup, the Google Drive switch when Play Services are absent, and the
 * Wi-Fi-only and automatic sync switches. addWebDav fills in and confirms the add dialog on a
 * given screen and returns its drive list. The caller then checks that list against the adapter
 * and the stored drives. Drives saved in one test can still be present in the next, so the Google
 * Drive test first removes every drive from the manager.
 */
package com.telvira.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telvira.android.R;
import com.telvira.android.entity.DriveEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import app.adapter.DriveAdapter2;
import app.dialog.ActivationDialog;
import app.dialog.AuthenticationDialog;
import app.note.query.NoteQueryHelper;
import app.notes.text.DriveManager;
import app.settings.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class SynchronizationActivityTest {

    private static RecyclerView addWebDav(SynchronizationActivity activity) {
        // Opens the add dialog through the options menu item; idling lets the dialog show before
        // it is fetched.
        shadowOf(activity).clickMenuItem(R.id.action_add_webdav_server);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_url)).setText("http://127.0.0.1:8080/dav");
        ((EditText) dialog.findViewById(R.id.et_account)).setText("me");
        ((EditText) dialog.findViewById(R.id.et_password)).setText("secret");
        // Confirming the dialog adds the drive; idling afterwards lets any posted list update run
        // before the list is returned.
        dialog.findViewById(R.id.button_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.recycler_view);
    }

    @Test
    public void aWebDavDriveAddedInTheScreenIsListedAndSaved() {
        SynchronizationActivity activity = Robolectric.buildActivity(SynchronizationActivity.class).setup().visible().get();
        // The row count before the add, so the new drive is expected at index rows.
        int rows = ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter().getItemCount();
        RecyclerView list = addWebDav(activity);

        DriveAdapter2 adapter = (DriveAdapter2) list.getAdapter();
        assertEquals(rows + 1, adapter.getItemCount());
        // The typed URL gains a trailing slash, so the new row must carry that form.
        assertEquals("http://127.0.0.1:8080/dav/", adapter.getItem(rows).getUrl());
        boolean saved = false;
        // Checks every stored drive and ORs in a match on both URL and account, so the order in
        // storage does not matter.
        for (Object drive : new NoteQueryHelper().listDrives()) {
            saved |= "http://127.0.0.1:8080/dav/".equals(((DriveEntity) drive).getUrl()) && "me".equals(((DriveEntity) drive).getAccount());
        }
        assertTrue(saved);
    }

    @Test
    public void aWebDavRowIsOnScreenAndItsMenuButtonHasASizeAndOpensTheDrivePopup() {
        RecyclerView list = addWebDav(Robolectric.buildActivity(SynchronizationActivity.class).setup().visible().get());
        // The last adapter position is the new drive; its view holder exists only if that row was
        // laid out.
        View row = list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView;
        // The row must lie wholly within the list's bounds; the message gives its top and the list
        // height.
        assertTrue(row.getTop() + " of " + list.getHeight(), row.getTop() >= 0 && row.getBottom() <= list.getHeight());
        View menu = row.findViewById(R.id.iv_menu);
        // A zero width or height would mean the menu icon takes no space in the row.
        assertTrue(menu.getWidth() > 0 && menu.getHeight() > 0);
        menu.performClick();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void googleDrivesSwitchWithoutPlayServicesAsksForAuthorization() {
        // A first visit: the WebDAV drives other tests added would put rows off-screen.
        for (Object drive : new ArrayList<Object>(DriveManager.getInstance().getDrives())) {
            // Loops over a copy of the manager's drives, so removing each one does not change the
            // collection being iterated.
            DriveManager.getInstance().removeDrive((DriveEntity) drive);
        }
        SynchronizationActivity activity = Robolectric.buildActivity(SynchronizationActivity.class).setup().visible().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // With the stored drives gone, row 0 must be the built-in Google Drive entry.
        assertEquals(activity.getString(R.string.google_drive), ((DriveAdapter2) list.getAdapter()).getItem(0).getName());
        // Tapping its switch without Play Services must show the authentication dialog once the
        // looper has run.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.switch_state).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AuthenticationDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theWifiOnlySwitchPersistsAndAutoSyncWithoutPremiumOnlyAsksForActivation() {
        SynchronizationActivity activity = Robolectric.buildActivity(SynchronizationActivity.class).setup().visible().get();
        SwitchCompat wifiOnly = activity.findViewById(R.id.switch_only_on_wifi);
        // The Wi-Fi-only switch starts checked.
        assertTrue(wifiOnly.isChecked());
        wifiOnly.performClick();
        // One click clears the setting at once, and a reopened screen built without visible()
        // shows it unchecked.
        assertFalse(AppSettings.isAutomaticallySynchronizeOnlyOnWifiEnabled());
        SynchronizationActivity reopened = Robolectric.buildActivity(SynchronizationActivity.class).setup().get();
        assertFalse(((SwitchCompat) reopened.findViewById(R.id.switch_only_on_wifi)).isChecked());

        SwitchCompat autoSync = activity.findViewById(R.id.switch_automatically_synchronize);
        autoSync.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Without premium, turning automatic sync on leaves the switch off and the setting false,
        // and shows the activation dialog instead.
        assertFalse(autoSync.isChecked());
        assertFalse(AppSettings.isAutomaticallySynchronizeEnabled());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ActivationDialog);
    }
}
