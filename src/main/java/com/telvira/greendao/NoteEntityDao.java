/*
 * Maps NoteEntity objects to the sixteen columns of NOTE_ENTITY. Properties fixes each column's
 * position, and createTable, bindValues and both readEntity methods walk the same positions 0 to
 * 15. Strings and the styles byte array may be NULL, while the ids, dates, booleans and typography
 * are NOT NULL primitives. Booleans are stored as 1 or 0. Reading a new entity splits the work:
 * the constructor takes columns 0 to 13, and setters fill in starred and tags afterwards.
 */
package com.telvira.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import com.telvira.android.entity.NoteEntity;

/**
 * DAO for table "NOTE_ENTITY".
 */
public class NoteEntityDao extends AbstractDao<NoteEntity, Long> {

    public static final String TABLENAME = "NOTE_ENTITY";

    /**
     * Properties of entity NoteEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Sixteen properties, indexes 0 to 15. Each index is both the cursor offset the readers
         * use and one less than the bind parameter, so Tags at index 15 binds to parameter 16.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property FolderId = new Property(1, long.class, "folderId", false, "FOLDER_ID");
        public final static Property CreationDate = new Property(2, long.class, "creationDate", false, "CREATION_DATE");
        public final static Property ModificationDate = new Property(3, long.class, "modificationDate", false, "MODIFICATION_DATE");
        public final static Property Identifier = new Property(4, String.class, "identifier", false, "IDENTIFIER");
        public final static Property Text = new Property(5, String.class, "text", false, "TEXT");
        public final static Property Images = new Property(6, String.class, "images", false, "IMAGES");
        public final static Property Device = new Property(7, String.class, "device", false, "DEVICE");
        public final static Property EntityTag = new Property(8, String.class, "entityTag", false, "ENTITY_TAG");
        /**
         * The only binary column: a byte[] on the Java side and a BLOB in SQL, bound with bindBlob
         * and read with getBlob.
         */
        public final static Property Styles = new Property(9, byte[].class, "styles", false, "STYLES");
        public final static Property Pinned = new Property(10, boolean.class, "pinned", false, "PINNED");
        public final static Property Trashed = new Property(11, boolean.class, "trashed", false, "TRASHED");
        public final static Property Deleted = new Property(12, boolean.class, "deleted", false, "DELETED");
        public final static Property Typography = new Property(13, int.class, "typography", false, "TYPOGRAPHY");
        public final static Property Starred = new Property(14, boolean.class, "starred", false, "STARRED");
        public final static Property Tags = new Property(15, String.class, "tags", false, "TAGS");
    }

    public NoteEntityDao(DaoConfig config) {
        super(config);
    }

    public NoteEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here must match Properties exactly. With ifNotExists false, an existing
        // NOTE_ENTITY table makes this statement fail.
        db.execSQL("CREATE TABLE " + constraint + "\"NOTE_ENTITY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"FOLDER_ID\" INTEGER NOT NULL ," + // 1: folderId
                "\"CREATION_DATE\" INTEGER NOT NULL ," + // 2: creationDate
                "\"MODIFICATION_DATE\" INTEGER NOT NULL ," + // 3: modificationDate
                "\"IDENTIFIER\" TEXT," + // 4: identifier
                "\"TEXT\" TEXT," + // 5: text
                "\"IMAGES\" TEXT," + // 6: images
                "\"DEVICE\" TEXT," + // 7: device
                "\"ENTITY_TAG\" TEXT," + // 8: entityTag
                "\"STYLES\" BLOB," + // 9: styles
                "\"PINNED\" INTEGER NOT NULL ," + // 10: pinned
                "\"TRASHED\" INTEGER NOT NULL ," + // 11: trashed
                "\"DELETED\" INTEGER NOT NULL ," + // 12: deleted
                "\"TYPOGRAPHY\" INTEGER NOT NULL ," + // 13: typography
                "\"STARRED\" INTEGER NOT NULL ," + // 14: starred
                "\"TAGS\" TEXT);"); // 15: tags
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NOTE_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, NoteEntity entity) {
        // Clearing first leaves every nullable field skipped below as NULL instead of a value
        // bound earlier on the same statement.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        // FOLDER_ID and both dates are NOT NULL primitives, so they are bound without a null
        // check.
        stmt.bindLong(2, entity.getFolderId());

        stmt.bindLong(3, entity.getCreationDate());

        stmt.bindLong(4, entity.getModificationDate());

        String identifier = entity.getIdentifier();
        if (identifier != null) {
            stmt.bindString(5, identifier);
        }

        String text = entity.getText();
        if (text != null) {
            stmt.bindString(6, text);
        }

        String images = entity.getImages();
        if (images != null) {
            stmt.bindString(7, images);
        }

        String device = entity.getDevice();
        if (device != null) {
            stmt.bindString(8, device);
        }

        String entityTag = entity.getEntityTag();
        if (entityTag != null) {
            stmt.bindString(9, entityTag);
        }

        byte[] styles = entity.getStyles();
        if (styles != null) {
            // A null styles array is left unbound and so stored as NULL; otherwise the bytes are
            // stored as given.
            stmt.bindBlob(10, styles);
        }

        // Pinned, trashed and deleted map true to 1 and false to 0, because SQLite has no boolean
        // type.
        stmt.bindLong(11, entity.getPinned() ? 1L: 0L);

        stmt.bindLong(12, entity.getTrashed() ? 1L: 0L);

        stmt.bindLong(13, entity.getDeleted() ? 1L: 0L);

        stmt.bindLong(14, entity.getTypography());

        // The starred getter is isStarred, not getStarred, but it is bound the same way as the
        // other booleans.
        stmt.bindLong(15, entity.isStarred() ? 1L: 0L);

        String tags = entity.getTags();
        if (tags != null) {
            stmt.bindString(16, tags);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, NoteEntity entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset lets this entity's columns start anywhere in the cursor. A NULL _id, such as from
        // an outer join, yields null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public NoteEntity readEntity(Cursor cursor, int offset) {
        // The constructor covers columns 0 to 13 in order, so any change to its parameters must
        // keep these positions. Booleans read as nonzero tests: a stored 1 is true and 0 is false.
        NoteEntity entity = new NoteEntity( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // folderId
            cursor.getLong(offset + 2), // creationDate
            cursor.getLong(offset + 3), // modificationDate
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // identifier
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // text
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // images
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // device
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // entityTag
            cursor.isNull(offset + 9) ? null : cursor.getBlob(offset + 9), // styles
            cursor.getShort(offset + 10) != 0, // pinned
            cursor.getShort(offset + 11) != 0, // trashed
            cursor.getShort(offset + 12) != 0, // deleted
            cursor.getInt(offset + 13) // typography
        );
        // Starred and tags are not constructor arguments, so they are applied here before the
        // entity is returned. Without these two lines a loaded note would keep its default values
        // for them.
        entity.setStarred(cursor.getShort(offset + 14) != 0);
        entity.setTags(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, NoteEntity entity, int offset) {
        // The in-place variant sets all sixteen fields, including starred and tags, through
        // setters in column order.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFolderId(cursor.getLong(offset + 1));
        entity.setCreationDate(cursor.getLong(offset + 2));
        entity.setModificationDate(cursor.getLong(offset + 3));
        entity.setIdentifier(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setText(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setImages(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setDevice(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setEntityTag(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setStyles(cursor.isNull(offset + 9) ? null : cursor.getBlob(offset + 9));
        entity.setPinned(cursor.getShort(offset + 10) != 0);
        entity.setTrashed(cursor.getShort(offset + 11) != 0);
        entity.setDeleted(cursor.getShort(offset + 12) != 0);
        entity.setTypography(cursor.getInt(offset + 13));
        entity.setStarred(cursor.getShort(offset + 14) != 0);
        entity.setTags(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
     }

    @Override
    protected final Long updateKeyAfterInsert(NoteEntity entity, long rowId) {
        // Copies the row id SQLite assigned on insert into the entity. For example, row 7 gives id
        // 7, and hasKey then returns true.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(NoteEntity entity) {
        // Returns null for a null entity and for a note that has not been inserted.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(NoteEntity entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // true, since the entity has the setters called by readEntity(Cursor, entity, int) and
        // updateKeyAfterInsert.
        return true;
    }

}
