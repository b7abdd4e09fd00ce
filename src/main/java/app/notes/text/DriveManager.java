/*
 * Holds the sync drive entries in an eagerly created singleton list, filled from storage by
 * loadDrives. The current drive is the one whose identifier equals the sync account stored in
 * AppSettings, and getDrives recomputes each entry's enabled flag from that same comparison.
 */
package app.notes.text;

import android.text.TextUtils;

import com.telvira.android.entity.DriveEntity;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import app.note.query.GreenDaoManager;
import app.note.query.NoteQueryHelper;
import app.settings.AppSettings;

public class DriveManager {

    private static final DriveManager instance = new DriveManager();

    /**
     * Starts empty; isEmpty and the lookups see only what loadDrives or addDrive put here.
     */
    private List drives = new LinkedList();

    private DriveManager() {
    }

    public static final DriveManager getInstance() {
        return instance;
    }

    /**
     * Adds the new entry to the list only; no storage call is made here, unlike removeDrive.
     */
    public DriveEntity addDrive(String url, String account, String password) {
        DriveEntity driveEntity = new DriveEntity();
        driveEntity.setUrl(url);
        driveEntity.setAccount(account);
        driveEntity.setPassword(password);
        driveEntity.setDeletable(true);
        drives.add(driveEntity);
        return driveEntity;
    }

    /**
     * Returns null when no account is set or no drive's identifier matches it.
     */
    public DriveEntity getCurrentDrive() {
        String account = AppSettings.getSynchronizeAccount();
        if (!TextUtils.isEmpty(account)) {
            for (Iterator iterator = drives.iterator(); iterator.hasNext(); ) {
                DriveEntity drive = (DriveEntity) iterator.next();
                if (TextUtils.equals(drive.getIdentifier(), account)) {
                    return drive;
                }
            }
        }
        return null;
    }

    public synchronized void loadDrives() {
        NoteQueryHelper noteQueryHelper = new NoteQueryHelper();
        // Appends without clearing, so each call adds the stored drives again.
        drives.addAll(noteQueryHelper.listDrives());
    }

    public boolean isEmpty() {
        return drives.isEmpty();
    }

    public List getDrives() {
        for (Iterator iterator = drives.iterator(); iterator.hasNext(); ) {
            DriveEntity driveEntity = (DriveEntity) iterator.next();
            driveEntity.setDeletable(true);
            driveEntity.setEnabled(TextUtils.equals(driveEntity.getIdentifier(), AppSettings.getSynchronizeAccount()));
        }
        // Returns the live list itself, so changes made by the caller affect this manager.
        return drives;
    }

    public void removeDrive(DriveEntity drive) {
        drives.remove(drive);
        GreenDaoManager.deleteEntities(drive);
    }

}
