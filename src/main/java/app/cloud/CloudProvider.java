/*
 * Base for one cloud storage backend. Subclasses connect, initialize, list, upload, download,
 * rename and sync files described by CloudFile. This class holds the Android context, the icon and
 * title shown for the backend, and an enabled flag, and decides which file names are skipped.
 */
package app.cloud;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.dropbox.core.DbxException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class CloudProvider {

    protected Context context;
    private Drawable icon;
    private CharSequence title;
    /**
     * There is no setter here; being protected, it is written by subclasses and read through
     * isEnabled.
     */
    protected boolean enabled;

    public abstract void initialize(Context context) throws IOException;

    /**
     * A raw List, so the element type is not fixed by this signature.
     */
    public abstract List listFiles() throws DbxException, IOException;

    public abstract void upload2(CloudFile file, File textPackFile) throws IOException;

    public abstract void download2(CloudFile cloudFile, File textPackFile) throws IOException;

    public abstract void sync() throws DbxException, IOException;

    public void setIcon(Drawable drawable) {
        this.icon = drawable;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public abstract void rename(CloudFile cloudFile, String name) throws DbxException, IOException;

    public void setTitle(CharSequence charSequence) {
        this.title = charSequence;
    }

    public Drawable getIcon() {
        return this.icon;
    }

    public CharSequence getTitle() {
        return this.title;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public abstract void connect() throws DbxException, IOException;

    public abstract void prepareUpload(File file, CloudFile.Revision revision) throws IOException;

    // True when forced, or when the name ends with one of the pack suffixes
    public boolean shouldSkip(boolean z, String str) {
        // A true z forces a skip whatever the name is.
        if (z) {
            return true;
        }
        // The check is case-insensitive and null-safe. "Notes.TEXTPACK" and "x.Deleted" are
        // skipped, "notes.txt" is not, and a null name is skipped only when forced.
        return StringUtils.endsWithIgnoreCase(str, "textpack") || StringUtils.endsWithIgnoreCase(str, "deleted");
    }

}
