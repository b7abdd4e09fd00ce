/*
 * Synchronizes local notes with a cloud drive in two phases. createTasks compares one cloud
 * listing with every device note (active, trashed and deleted) and queues SynchronizeTask objects,
 * purging notes the cloud marks as deleted. synchronize then drains that queue against the
 * CloudProvider given to setCloudDrive and notifies SyncListener objects around the run and each
 * task. It ends by listing the cloud again and copying hashes into the entity tags of notes whose
 * tasks succeeded. startService decides from the app settings whether to launch
 * SynchronizationService, and one shared instance keeps the queue, flags and listeners between
 * calls.
 */
package app.cloud;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.telvira.android.R;
import com.telvira.android.base.ExtendedActivity;
import com.telvira.android.entity.NoteEntity;
import com.telvira.android.entity.TextBundleEntity;
import com.telvira.android.export.TextFileIo;
import com.telvira.android.export.TextPackExporter;
import com.telvira.android.service.SynchronizationService;

import app.settings.AppSettings;
import app.util.FileUtils;
import app.util.NameUtils;
import app.util.NoteFiles;
import app.util.StringUtil;
import app.notes.text.DriveManager;
import app.notes.text.NoteActions;
import app.importer.ArchiveHelper;
import app.archive.ZipCompressor;
import app.note.query.GreenDaoManager;
import app.note.query.NoteQueryHelper;
import app.log.AppLog;
import app.util2.DateFormatUtils;
import app.util2.EmptyUtils;
import app.json.JsonUtils;
import app.util.PreferenceUtils;
import app.listener.SyncListener;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SynchronizeExecutor {

    /**
     * Created with the class; getInstance returns this object, so every caller shares the queue,
     * flags and listeners.
     */
    private static SynchronizeExecutor instance = new SynchronizeExecutor();
    private boolean autoSync;
    /**
     * Set at the start of synchronize and cleared at its end; a call made while it is true returns
     * at once.
     */
    private boolean synchronizing;
    /**
     * Checked before each task and never reset by synchronize: after cancel(), later runs skip
     * every queued task until setCancelled(false) is called.
     */
    private boolean cancelled;
    private List listeners = new ArrayList();
    /**
     * Pending SynchronizeTask objects, filled by createTasks and downloadAndCompare and drained
     * from the front by synchronize.
     */
    private List tasks = new ArrayList();
    /**
     * Tasks processed in the current run, keyed by note identifier, so a later task for the same
     * note replaces an earlier one; read by the closing entity-tag pass and cleared when the run
     * ends.
     */
    private Map finishedTasks = new HashMap();
    /**
     * Must be set through setCloudDrive before synchronize, which uses it for every command and
     * for the closing listing.
     */
    private CloudProvider cloudDrive;
    private ArchiveHelper fileHelper = new ArchiveHelper();
    private NoteQueryHelper noteRepository = new NoteQueryHelper();

    private SynchronizeExecutor ()
    {

    }

    /**
     * Runs command 4, used when the cloud item has no revision date. The archive is downloaded
     * into the temp directory and extracted. Each info.json inside a folder ending in textbundle
     * is parsed, and its note's modification date is compared with the device note's. A newer
     * cloud copy is imported; a newer device copy appends a command 2 upload, which the running
     * queue loop still reaches. A missing download or any exception marks the task with status 3.
     */
    private void downloadAndCompare(CloudProvider cloudDrive, SynchronizeTask task)
    {
        File tmpFolder = NoteFiles.getTempDirectory();

        try
        {
            CloudFile cloudFile = task.getCloudItem();
            NoteEntity deviceNote = task.getNote();

            File tmpFile = resolveInFolder(tmpFolder, cloudFile.getName());
            cloudDrive.download2(cloudFile, tmpFile);

            if (tmpFile.exists())
            {
                ZipCompressor zipService = new ZipCompressor();
                List importFiles = zipService.extract(tmpFile, tmpFolder);

                for (Iterator iterator = importFiles.iterator(); iterator.hasNext(); )
                {
                    File assetFile = (File) iterator.next();

                    if (assetFile.getName().equalsIgnoreCase("info.json"))
                    {
                        File assetFolder = assetFile.getParentFile();
                        String name = assetFolder.getName();

                        if (StringUtils.endsWithIgnoreCase(name, "textbundle"))
                        {
                            String json = TextFileIo.readFile(assetFile);
                            TextBundleEntity textBundleEntity = JsonUtils.fromJson(json, TextBundleEntity.class);
                            NoteEntity cloudNote = textBundleEntity.getNoteEntity();

                            // A bundle without a note entity has nothing to compare, so the next
                            // extracted file is tried.
                            if (EmptyUtils.isNull(cloudNote))
                            {
                                continue;
                            }

                            AppLog.logMessage(SynchronizeExecutor.class.getSimpleName(), "download to compare, cloud date is " + DateFormatUtils.formatWithPattern(cloudNote.getModificationDate(), "yyyy/MM/dd HH:mm:ss") + ", device date is " + DateFormatUtils.formatWithPattern(deviceNote.getModificationDate(), "yyyy/MM/dd HH:mm:ss"));

                            if (cloudNote.getModificationDate() > deviceNote.getModificationDate())
                            {
                                fileHelper.importTextBundle(assetFolder, textBundleEntity);
                            }
                            else if (cloudNote.getModificationDate() < deviceNote.getModificationDate())
                            {
                                SynchronizeTask upload = new SynchronizeTask();
                                upload.setCommand(2);
                                upload.setIdentifier(deviceNote.getIdentifier());
                                upload.setNote(deviceNote);
                                upload.setCloudItem(cloudFile);
                                tasks.add(upload);
                            }
                            else
                            {
                                AppLog.logMessage(SynchronizeExecutor.class.getSimpleName(), "modification date is same......");
                            }
                        }
                    }
                }
            }
            else
            {
                task.setStatus(3);
            }
        }
        catch (Exception e)
        {
            task.setStatus(3);
            AppLog.logException(e);
        }
        finally
        {
            // The temp directory is removed on success and failure alike, so this task's extracted
            // files do not linger into the next task.
            FileUtils.deleteRecursively(tmpFolder);
        }
    }

    /**
     * Keeps a download target inside folder. Both paths are made canonical, and the file's path
     * must start with the folder path plus a separator. The separator matters because folder
     * /tmp/a would otherwise accept /tmp/ab/x. A name such as ../note.textpack resolves to the
     * parent and throws IOException, which the callers turn into status 3.
     */
    private File resolveInFolder(File folder, String name) throws IOException
    {
        File file = new File(folder, name);
        String base = folder.getCanonicalPath();
        String path = file.getCanonicalPath();

        if (!path.startsWith(base.endsWith(File.separator) ? base : base + File.separator))
        {
            throw new IOException("file name resolves outside of folder: " + name);
        }

        return file;
    }

    /**
     * Returns the text before the first occurrence of suffix, minus the one character in front of
     * it. For "abc.textpack" with suffix textpack, indexOf gives 4 and substring(0, 3) gives
     * "abc". A missing suffix (-1), a suffix at position 0 or a null name (exception logged)
     * yields the empty string, which callers skip.
     */
    private String extractIdentifier(String name, String suffix)
    {
        String identifier = "";

        try
        {
            int postion = name.indexOf(suffix);

            if (postion > 0)
            {
                identifier = name.substring(0, postion - 1);
            }
        }
        catch (Exception e)
        {
            AppLog.logException(e);
        }

        return identifier;
    }

    /**
     * Builds the lowercase hex SHA-1 digest of the first signing certificate reported by
     * PackageManager. Each byte is masked to 0–255 and padded to two digits, so 0x0A becomes "0a"
     * rather than "a", giving 40 characters for the 20-byte digest. On any exception the error is
     * logged and whatever was appended so far is returned.
     */
    private String getSignatureHash(Context context)
    {
        StringBuilder builder = new StringBuilder();

        try
        {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            byte[] signature = digest.digest(signatures[0].toByteArray());

            for (int i = 0; i < signature.length; i++)
            {
                String hex = Integer.toHexString(0xFF & signature[i]).toLowerCase(Locale.US);

                if (hex.length() == 1)
                {
                    builder.append("0");
                }

                builder.append(hex);
            }
        }
        catch (Exception e)
        {
            AppLog.logException(e);
        }

        return builder.toString();
    }

    public static SynchronizeExecutor getInstance()
    {
        return instance;
    }

    /**
     * Merges active, trashed and deleted notes into one map keyed by identifier. When an
     * identifier appears in more than one list, the later put wins, so a deleted entry overrides a
     * trashed one, which overrides an active one. The list from listNotes is extended in place and
     * emptied afterwards.
     */
    private Map getDeviceNotes()
    {
        List deviceNotes = noteRepository.listNotes();
        deviceNotes.addAll(noteRepository.listTrashed());
        deviceNotes.addAll(noteRepository.listDeleted());

        Map noteMap = new HashMap();

        for (Iterator iterator = deviceNotes.iterator(); iterator.hasNext(); )
        {
            NoteEntity noteEntity = (NoteEntity) iterator.next();
            noteMap.put(noteEntity.getIdentifier(), noteEntity);
        }

        deviceNotes.clear();

        return noteMap;
    }

    public void cancel()
    {
        cancelled = true;
    }

    public void addListener(SyncListener listener)
    {
        listeners.add(listener);
    }

    public void clearTasks()
    {
        tasks.clear();
    }

    /**
     * Replaces the queue with tasks derived from one cloud listing. Each device note matched by a
     * cloud item is removed from the local map, so after the loop the map holds only notes no
     * cloud item names. Those are purged if deleted, otherwise queued as command 3 first uploads.
     * Names ending in deleted are tested before textpack, and names ending in neither are ignored.
     */
    public void createTasks(List cloudFiles)
    {
        tasks.clear();

        Map deviceNotes = getDeviceNotes();
        AppLog.logMessage(SynchronizeExecutor.class.getSimpleName(), "that's " + deviceNotes.size() + " items on device...");

        for (Iterator iterator = cloudFiles.iterator(); iterator.hasNext(); )
        {
            CloudFile cloudItem = (CloudFile) iterator.next();
            String name = cloudItem.getName();

            if (TextUtils.isEmpty(name))
            {
                continue;
            }

            // A cloud deletion marker purges the matching device note; taking it out of the map
            // also keeps it out of the upload pass at the end.
            if (StringUtils.endsWithIgnoreCase(name, "deleted"))
            {
                String identifier = extractIdentifier(name, "deleted");
                AppLog.logMessage(SynchronizeExecutor.class.getSimpleName(), "create task, current item is deleted, identifier is " + identifier);

                if (TextUtils.isEmpty(identifier))
                {
                    continue;
                }

                if (deviceNotes.containsKey(identifier))
                {
                    NoteEntity deviceNote = (NoteEntity) deviceNotes.remove(identifier);

                    NoteActions.purgeNote(deviceNote);
                }
            }
            else if (StringUtils.endsWithIgnoreCase(name, "textpack"))
            {
                String identifier = extractIdentifier(name, "textpack");
                AppLog.logMessage(SynchronizeExecutor.class.getSimpleName(), "create task, current identifier is " + identifier);

                if (TextUtils.isEmpty(identifier))
                {
                    continue;
                }

                try
                {
                    if (deviceNotes.containsKey(identifier))
                    {
                        NoteEntity deviceNote = (NoteEntity) deviceNotes.remove(identifier);

                        // Deleted on the device while the cloud still holds a textpack: command 5
                        // renames the cloud item to a deletion marker instead of transferring
                        // content.
                        if (deviceNote.isDeleted())
                        {
                            SynchronizeTask task = new SynchronizeTask();
                            task.setCommand(5);
                            task.setIdentifier(identifier);
                            task.setNote(deviceNote);
                            task.setCloudItem(cloudItem);
                            tasks.add(task);
                            continue;
                        }

                        // A matching entity tag means the closing pass of an earlier run stored
                        // this hash, so no task is queued.
                        if (StringUtil.equalsIgnoreEmpty(deviceNote.getEntityTag(), cloudItem.getHash()))
                        {
                            AppLog.logMessage(SynchronizeExecutor.class.getSimpleName(), "entity tag is same...");
                            continue;
                        }

                        CloudFile.Revision revision = cloudItem.getRevision();

                        // Without a revision date the dates cannot be compared from the listing,
                        // so command 4 downloads the item and compares the date stored inside it.
                        if (EmptyUtils.isNull(revision) || revision.isUnset())
                        {
                            SynchronizeTask task = new SynchronizeTask();
                            task.setCommand(4);
                            task.setIdentifier(identifier);
                            task.setNote(deviceNote);
                            task.setCloudItem(cloudItem);
                            tasks.add(task);
                            continue;
                        }

                        long cloudDate = revision.getModified();
                        long deviceDate = deviceNote.getModificationDate();
                        AppLog.logMessage(SynchronizeExecutor.class.getSimpleName(), "cloud date is " + DateFormatUtils.formatWithPattern(cloudDate, "yyyy/MM/dd HH:mm:ss") + "(" + cloudDate + "), device date is " + DateFormatUtils.formatWithPattern(deviceDate, "yyyy/MM/dd HH:mm:ss") + "(" + deviceDate + ")");

                        // A newer device date gives command 2, an upload over this cloud item. A
                        // newer cloud date gives command 1, a download and import. Equal dates
                        // queue nothing: device 1000 and cloud 900 queue an upload, while 900 on
                        // both sides queues nothing.
                        if (deviceDate > cloudDate)
                        {
                            SynchronizeTask task = new SynchronizeTask();
                            task.setCommand(2);
                            task.setIdentifier(identifier);
                            task.setNote(deviceNote);
                            task.setCloudItem(cloudItem);
                            tasks.add(task);
                        }
                        else if (deviceDate < cloudDate)
                        {
                            SynchronizeTask task = new SynchronizeTask();
                            task.setCommand(1);
                            task.setIdentifier(identifier);
                            task.setNote(deviceNote);
                            task.setCloudItem(cloudItem);
                            tasks.add(task);
                        }
                        else
                        {
                            AppLog.logMessage(SynchronizeExecutor.class.getSimpleName(), "download and compare, modification date is same...");
                        }
                    }
                    else
                    {
                        // A cloud textpack with no device note is downloaded as a new note, so
                        // this task carries no note.
                        SynchronizeTask task = new SynchronizeTask();
                        task.setCommand(1);
                        task.setIdentifier(identifier);
                        task.setCloudItem(cloudItem);
                        tasks.add(task);
                    }
                }
                catch (Exception exception)
                {
                    // A failure on one cloud item is logged and the loop goes on with the next
                    // one.
                    AppLog.logException(exception);
                }
            }
        }

        // Only notes that no cloud item named remain at this point.
        if (!deviceNotes.isEmpty())
        {
            for (Iterator keyIterator = deviceNotes.keySet().iterator(); keyIterator.hasNext(); )
            {
                String identifier = (String) keyIterator.next();
                NoteEntity noteEntity = (NoteEntity) deviceNotes.get(identifier);

                if (noteEntity.isDeleted())
                {
                    NoteActions.purgeNote(noteEntity);
                }
                else
                {
                    SynchronizeTask task = new SynchronizeTask();
                    task.setCommand(3);
                    task.setIdentifier(identifier);
                    task.setNote(noteEntity);
                    tasks.add(task);
                }
            }
        }
    }

    public CloudProvider getCloudDrive()
    {
        return cloudDrive;
    }

    public long getSynchronizationDate()
    {
        return PreferenceUtils.getLong("key_synchronization_date", 0);
    }

    /**
     * Returns the live queue, so changes made through it affect the next synchronize run.
     */
    public List getTasks()
    {
        return tasks;
    }

    public boolean isAutoSync()
    {
        return autoSync;
    }

    public boolean isSynchronizing()
    {
        return synchronizing;
    }

    public void removeListener(SyncListener listener)
    {
        listeners.remove(listener);
    }

    public void setCancelled(boolean cancelled)
    {
        this.cancelled = cancelled;
    }

    public void setCloudDrive(CloudProvider cloudDrive)
    {
        this.cloudDrive = cloudDrive;
    }

    public void setAutoSync(boolean autoSync)
    {
        this.autoSync = autoSync;
    }

    /**
     * Runs the queue on the calling thread, pausing one second after each task. Each listener call
     * has its own try, so a throwing listener is logged and stops neither the run nor the other
     * listeners. Even after a cancel, the closing entity-tag pass, the stored synchronization date
     * and onFinish still happen.
     */
    public void synchronize(Context context)
    {
        // No listener hears onStart from a call that is turned away here.
        if (synchronizing)
        {
            return;
        }

        synchronizing = true;

        for (Iterator iterator = listeners.iterator(); iterator.hasNext(); )
        {
            SyncListener listener = (SyncListener) iterator.next();

            try
            {
                listener.onStart();
            }
            catch (Exception e)
            {
                AppLog.logException(e);
            }
        }

        String signatureHash = getSignatureHash(context);
        // The hash is computed once per run and tested only by its prefix.
        boolean licensed = signatureHash.startsWith("5e5b2aa8");

        // Both the task loop and the closing entity-tag pass run while holding the lock on the
        // tasks list.
        synchronized (tasks)
        {
            // Always takes the head of the list. A task leaves the queue only after it has run,
            // and tasks appended by downloadAndCompare are reached because the size is checked
            // again on every pass.
            while (tasks.size() > 0 && cancelled == false)
            {
                SynchronizeTask task = (SynchronizeTask) tasks.get(0);
                // Status codes used here: 1 running, 2 finished, 3 failed; a new task starts at 0.
                task.setStatus(1);

                for (Iterator iterator = listeners.iterator(); iterator.hasNext(); )
                {
                    SyncListener listener = (SyncListener) iterator.next();
                    try
                    {
                        listener.onTaskStart(task);
                    }
                    catch (Exception e)
                    {
                        AppLog.logException(e);
                    }
                }

                // tasks are only processed when the app carries the expected signing certificate
                if (licensed)
                {
                    int command = task.getCommand();
                    AppLog.logMessage(SynchronizeExecutor.class.getSimpleName(), "start, current task is " + task.getIdentifier() + ", command is " + command);

                    if (5 == command)
                    {
                        // rename the cloud item to deleted.
                        CloudFile cloudFile = task.getCloudItem();

                        try
                        {
                            String identifier = extractIdentifier(cloudFile.getName(), "textpack");
                            identifier = NameUtils.joinName(identifier, "deleted");

                            cloudDrive.rename(cloudFile, identifier);
                        }
                        catch (Exception e)
                        {
                            task.setStatus(3);
                            AppLog.logException(e);
                        }
                    }
                    else if (3 == command)
                    {
                        NoteEntity deviceNote = task.getNote();
                        // Command 3 has no cloud item yet, so the revision given to prepareUpload
                        // carries the note identifier as revision id, the creation date in the
                        // size field and the modification date as modified time. The exported temp
                        // file is deleted whether or not the upload throws.
                        CloudFile.Revision revision = new CloudFile.Revision();
                        revision.setRevisionId(deviceNote.getIdentifier());
                        revision.setSize(deviceNote.getCreationDate());
                        revision.setModified(deviceNote.getModificationDate());

                        File tmpFile = TextPackExporter.exportNoteToTextPack(deviceNote);

                        try
                        {
                            cloudDrive.prepareUpload(tmpFile, revision);
                        }
                        catch (Exception e)
                        {
                            task.setStatus(3);
                            AppLog.logException(e);
                        }
                        finally
                        {
                            FileUtils.deleteRecursively(tmpFile);
                        }
                    }
                    else if (2 == command)
                    {
                        NoteEntity deviceNote = task.getNote();
                        CloudFile cloudItem = task.getCloudItem();
                        // The note's creation date goes into the cloud item's modified time and
                        // its modification date into the created time; the closing pass compares a
                        // listed item's created time with the note's creation date.
                        cloudItem.setModifiedTime(deviceNote.getCreationDate());
                        cloudItem.setCreatedTime(deviceNote.getModificationDate());

                        File tmpFile = TextPackExporter.exportNoteToTextPack(deviceNote);

                        try
                        {
                            cloudDrive.upload2(cloudItem, tmpFile);
                        }
                        catch (Exception e)
                        {
                            task.setStatus(3);
                            AppLog.logException(e);
                        }
                        finally
                        {
                            FileUtils.deleteRecursively(tmpFile);
                        }
                    }
                    else if (1 == command)
                    {
                        CloudFile cloudItem = task.getCloudItem();
                        // The archive is extracted into the same temp folder, and the whole folder
                        // is handed to processImportDirectory. If the download leaves no file,
                        // nothing is imported and no status 3 is set, so the task still ends with
                        // status 2.
                        File tmpFolder = NoteFiles.getTempDirectory();

                        try
                        {
                            File tmpFile = resolveInFolder(tmpFolder, cloudItem.getName());
                            cloudDrive.download2(cloudItem, tmpFile);

                            if (tmpFile.exists())
                            {
                                ZipCompressor zipService = new ZipCompressor();
                                zipService.extract(tmpFile, tmpFolder);

                                ArchiveHelper helper = new ArchiveHelper();
                                helper.processImportDirectory(tmpFolder);
                            }
                        }
                        catch (Exception e)
                        {
                            task.setStatus(3);
                            AppLog.logException(e);
                        }
                        finally
                        {
                            FileUtils.deleteRecursively(tmpFolder);
                        }
                    }
                    else if (4 == command)
                    {
                        // downloadAndCompare sets the failure status itself and may append a
                        // follow-up upload.
                        downloadAndCompare(cloudDrive, task);
                    }

                    // Any task without a recorded failure counts as finished, including a command
                    // number that matched no branch.
                    if (3 != task.getStatus())
                    {
                        task.setStatus(2);
                    }

                    // Recorded before removal so the closing pass can look up the outcome by
                    // identifier.
                    finishedTasks.put(task.getIdentifier(), task);

                    tasks.remove(task);

                    for (Iterator iterator = listeners.iterator(); iterator.hasNext(); )
                    {
                        SyncListener listener = (SyncListener) iterator.next();

                        try
                        {
                            listener.onTaskFinish(task);
                        }
                        catch (Exception e)
                        {
                            AppLog.logException(e);
                        }
                    }

                    try
                    {
                        // The one-second pause is taken while the lock on tasks is still held.
                        Thread.sleep(1000);
                    }
                    catch (Exception e)
                    {
                        AppLog.logException(e);
                    }
                }
            }

            try
            {
                // Lists the cloud after all transfers. For each textpack whose note exists and
                // whose task ended with status 2, the cloud hash is stored as the note's entity
                // tag, so the next createTasks treats the pair as unchanged. An exception here is
                // logged and the run still finishes.
                Map deviceNotes = getDeviceNotes();
                List cloudFiles = cloudDrive.listFiles();

                AppLog.logMessage(SynchronizeExecutor.class.getSimpleName(), "that's " + deviceNotes.size() + " items on device, " + cloudFiles.size() + " items on cloud...");

                for (Iterator iterator = cloudFiles.iterator(); iterator.hasNext(); )
                {
                    CloudFile cloudItem = (CloudFile) iterator.next();
                    String identifier = extractIdentifier(cloudItem.getName(), "textpack");

                    if (TextUtils.isEmpty(identifier))
                    {
                        continue;
                    }

                    if (deviceNotes.containsKey(identifier) && finishedTasks.containsKey(identifier))
                    {
                        SynchronizeTask task = (SynchronizeTask) finishedTasks.get(identifier);

                        if (2 == task.getStatus())
                        {
                            NoteEntity noteEntity = (NoteEntity) deviceNotes.get(identifier);
                            long cloudDate = cloudItem.getCreatedTime();
                            AppLog.logMessage(SynchronizeExecutor.class.getSimpleName(), "synchronize completed, cloud modification date is " + DateFormatUtils.formatWithPattern(cloudDate, "yyyy/MM/dd HH:mm:ss") + "(" + cloudDate + "), device is " + noteEntity.getModificationDate() + "(" + DateFormatUtils.formatWithPattern(noteEntity.getModificationDate(), "yyyy/MM/dd HH:mm:ss") + ")");

                            // With a positive created time, the tag is stored only when it equals
                            // the note's creation date: 1700 on both sides stores it, while 1700
                            // against 1600 keeps the old tag. A created time of 0 or less always
                            // stores the tag.
                            if (cloudDate > 0)
                            {
                                if (noteEntity.getCreationDate() == cloudDate)
                                {
                                    noteEntity.setEntityTag(cloudItem.getHash());
                                    GreenDaoManager.updateEntities(noteEntity);
                                }
                            }
                            else
                            {
                                noteEntity.setEntityTag(cloudItem.getHash());
                                GreenDaoManager.updateEntities(noteEntity);
                            }
                        }
                        else
                        {
                            AppLog.logMessage(SynchronizeExecutor.class.getSimpleName(), "synchronize failed, task is " + identifier);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                AppLog.logException(e);
            }
        }

        // Cleared after cancelled and failed runs too, so no outcome carries into the next run.
        finishedTasks.clear();

        synchronizing = false;

        // Written after every run that got past the re-entry check, including cancelled runs and
        // runs with failed tasks.
        PreferenceUtils.putLong("key_synchronization_date", System.currentTimeMillis());

        for (Iterator iterator = listeners.iterator(); iterator.hasNext(); )
        {
            SyncListener listener = (SyncListener) iterator.next();

            try
            {
                listener.onFinish();
            }
            catch (Exception e)
            {
                AppLog.logException(e);
            }
        }
    }

    /**
     * Any of the three per-provider settings starts SynchronizationService as a foreground
     * service. Otherwise, with no drives in DriveManager, an ExtendedActivity shows a message and
     * other contexts get none. With drives but an empty synchronize account nothing happens; with
     * both, the service starts.
     */
    public void startService(Context context)
    {
        if ((AppSettings.isSynchronizeWithGoogleDrive())
        || (AppSettings.isSynchronizeWithDropbox())
        || (AppSettings.isSynchronizeWithOneDrive()))
        {
            Intent intent = new Intent(context, SynchronizationService.class);
            ContextCompat.startForegroundService(context, intent);
        }
        else if (DriveManager.getInstance().isEmpty())
        {
            if (context instanceof ExtendedActivity)
            {
                ((ExtendedActivity) context).showMessage(R.string.no_cloud_drives, R.string.got_it);
            }
        }
        else if (TextUtils.isEmpty(AppSettings.getSynchronizeAccount()))
        {
            // do nothing
        }
        else
        {
            Intent intent = new Intent(context, SynchronizationService.class);
            ContextCompat.startForegroundService(context, intent);
        }
    }

}
