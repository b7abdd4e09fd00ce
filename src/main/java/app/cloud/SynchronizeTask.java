/*
 * Holds one unit of sync work for SynchronizeExecutor: the note identifier, the cloud item and
 * device note it concerns, the command to run and its outcome.
 */
package app.cloud;

import com.telvira.android.entity.NoteEntity;

public class SynchronizeTask
{

    private String identifier;
    private CloudFile cloudItem;
    private NoteEntity note;
    /**
     * Codes set by SynchronizeExecutor: 1 download, 2 upload over an existing item, 3 first
     * upload, 4 download and compare, 5 rename to a deletion marker.
     */
    private int command;
    /**
     * 0 until started, 1 while running, 2 when finished, 3 on failure.
     */
    private int status;
    private int progress;

    public SynchronizeTask ()
    {

    }

    public int getCommand()
    {
        return command;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public CloudFile getCloudItem()
    {
        return cloudItem;
    }

    public NoteEntity getNote()
    {
        return note;
    }

    public int getProgress()
    {
        return progress;
    }

    public int getStatus()
    {
        return status;
    }

    public void setCommand(int command)
    {
        this.command = command;
    }

    public void setIdentifier(String identifier)
    {
        this.identifier = identifier;
    }

    public void setCloudItem(CloudFile cloudItem)
    {
        this.cloudItem = cloudItem;
    }

    public void setNote(NoteEntity note)
    {
        this.note = note;
    }

    public void setProgress(int progress)
    {
        this.progress = progress;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

}
