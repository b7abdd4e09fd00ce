/*
 * Serializable description of one remote file or folder, holding its name, id, size, timestamps,
 * hash, download URL, content type, parent link, optional revision and an arbitrary caller tag.
 * Besides plain accessors, it shortens long names for display and treats names ending in "deleted"
 * as deleted. getMimeType is an alias for the content type, and getPath is an alias for the
 * download URL.
 */
package app.cloud;

import android.text.TextUtils;

import java.io.Serializable;

public class CloudFile implements Serializable {

    private String name;
    private String id;
    private long size;
    private long modified;
    private long created;
    private boolean dirty;
    private String hash;
    private String downloadUrl;
    private Revision revision;
    /**
     * Serialized with the object, so a tag that is not Serializable makes Java serialization throw
     * NotSerializableException.
     */
    private Object tag;
    /**
     * Serializing a file also serializes its whole parent chain.
     */
    private CloudFile parent;
    private String contentType;
    private boolean directory;

    public Revision getRevision() {
        return this.revision;
    }

    public String getHash() {
        return this.hash;
    }

    public long getSize() {
        return this.size;
    }

    public String getId() {
        return this.id;
    }

    public long getCreatedTime() {
        return this.created;
    }

    public String getName() {
        return this.name;
    }

    // Long names keep their first 13 characters and the tail from index 24
    public String getShortName() {
        // Null, empty and names of up to 32 characters come back unchanged.
        if (TextUtils.isEmpty(this.name) || this.name.length() <= 32) {
            return this.name;
        }
        // Characters 13 to 23 are dropped. A 40-character name becomes 13 + 3 + 16 = 32
        // characters, and a 33-character name becomes 13 + 3 + 9 = 25.
        return String.join("...", this.name.substring(0, 13), this.name.substring(24));
    }

    public Object getTag() {
        return this.tag;
    }

    public void setModifiedTime(long j) {
        this.modified = j;
    }

    public void setRevision(Revision revision) {
        this.revision = revision;
    }

    public void setDirty(boolean z) {
        this.dirty = z;
    }

    public void setHash(String str) {
        this.hash = str;
    }

    public void setSize(long j) {
        this.size = j;
    }

    public void setId(String str) {
        this.id = str;
    }

    public void setCreatedTime(long j) {
        this.created = j;
    }

    public void setName(String str) {
        this.name = str;
    }

    public void setParent(CloudFile cloudFile) {
        this.parent = cloudFile;
    }

    public void setTag(Object obj) {
        this.tag = obj;
    }

    public String getDownloadUrl() {
        return this.downloadUrl;
    }

    public void setDownloadUrl(String str) {
        this.downloadUrl = str;
    }

    public String getContentType() {
        return this.contentType;
    }

    public void setContentType(String str) {
        this.contentType = str;
    }

    public void setDirectory(boolean z) {
        this.directory = z;
    }

    public String getMimeType() {
        return this.contentType;
    }

    public boolean isFolder() {
        return this.directory;
    }

    public CloudFile getParent() {
        return this.parent;
    }

    public String getPath() {
        return this.downloadUrl;
    }

    @SuppressWarnings("unchecked")
    public <T> T getPayload() {
        // Unchecked cast: a wrong T shows up as ClassCastException where the caller assigns the
        // result.
        return (T) this.tag;
    }

    public static class Revision implements Serializable {
        private long modified;
        private long size;
        private String revisionId;

        public long getSize() {
            return size;
        }

        public long getModified() {
            return modified;
        }

        public boolean isUnset() {
            // True only while modified holds its default 0, so a revision never given a modified
            // time counts as unset.
            return modified == 0;
        }

        public void setSize(long j) {
            size = j;
        }

        public void setRevisionId(String str) {
            revisionId = str;
        }

        public void setModified(long j) {
            modified = j;
        }

        // The creation time is the size field: SynchronizeExecutor and the Google Drive listing
        // store the creation date through setSize.
        public long getCreated() {
            return size;
        }

        public void setCreated(long j) {
            // Writes the same field as setSize, so whichever setter runs last wins.
            size = j;
        }

    }

    public long getModifiedTime() {
        return this.modified;
    }

    public boolean isDeleted() {
        // Null and empty names never count as deleted.
        if (TextUtils.isEmpty(this.name)) {
            return false;
        }
        // This suffix match is case-sensitive, unlike CloudProvider.shouldSkip, so "a.DELETED" is
        // not deleted here.
        return this.name.endsWith("deleted");
    }

}
