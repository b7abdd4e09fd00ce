/*
 * Maps FolderEntity objects to rows of the FOLDER_ENTITY table. Properties fixes the column
 * positions, and createTable, bindValues and both readEntity methods must follow that same order.
 * The two booleans are stored as integers 1 or 0 and read back as nonzero tests. Inserts without
 * an id get their SQLite row id written back by updateKeyAfterInsert.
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

import com.telvira.android.entity.FolderEntity;

/**
 * DAO for table "FOLDER_ENTITY".
 */
public class FolderEntityDao extends AbstractDao<FolderEntity, Long> {

    public static final String TABLENAME = "FOLDER_ENTITY";

    /**
     * Properties of entity FolderEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Category, Ordered, Type, Pinned and Deletable are primitives because their columns are
         * NOT NULL. Name and Alias are the only columns that may be NULL.
         */
        public final static Property Category = new Property(1, long.class, "category", false, "CATEGORY");
        public final static Property Ordered = new Property(2, long.class, "ordered", false, "ORDERED");
        public final static Property Type = new Property(3, int.class, "type", false, "TYPE");
        public final static Property Pinned = new Property(4, boolean.class, "pinned", false, "PINNED");
        public final static Property Deletable = new Property(5, boolean.class, "deletable", false, "DELETABLE");
        public final static Property Name = new Property(6, String.class, "name", false, "NAME");
        public final static Property Alias = new Property(7, String.class, "alias", false, "ALIAS");
    }

    public FolderEntityDao(DaoConfig config) {
        super(config);
    }

    public FolderEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // CREATE TABLE gains IF NOT EXISTS only when ifNotExists is true. Otherwise an existing
        // FOLDER_ENTITY table makes the statement fail.
        db.execSQL("CREATE TABLE " + constraint + "\"FOLDER_ENTITY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"CATEGORY\" INTEGER NOT NULL ," + // 1: category
                "\"ORDERED\" INTEGER NOT NULL ," + // 2: ordered
                "\"TYPE\" INTEGER NOT NULL ," + // 3: type
                "\"PINNED\" INTEGER NOT NULL ," + // 4: pinned
                "\"DELETABLE\" INTEGER NOT NULL ," + // 5: deletable
                "\"NAME\" TEXT," + // 6: name
                "\"ALIAS\" TEXT);"); // 7: alias
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"FOLDER_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, FolderEntity entity) {
        // Clearing makes a null name or alias bind as NULL rather than keeping a value from an
        // earlier bind on this statement.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        // Primitive columns are bound unconditionally at property index plus one: category at
        // index 1 goes to parameter 2.
        stmt.bindLong(2, entity.getCategory());

        stmt.bindLong(3, entity.getOrdered());

        stmt.bindLong(4, entity.getType());

        // SQLite has no boolean type, so true becomes 1 and false becomes 0.
        stmt.bindLong(5, entity.getPinned() ? 1L: 0L);

        stmt.bindLong(6, entity.getDeletable() ? 1L: 0L);

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(7, name);
        }

        String alias = entity.getAlias();
        if (alias != null) {
            stmt.bindString(8, alias);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, FolderEntity entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public FolderEntity readEntity(Cursor cursor, int offset) {
        // Booleans are decoded as nonzero tests, so a stored 2 would also read as true. Only name
        // and alias can come back null.
        FolderEntity entity = new FolderEntity( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // category
            cursor.getLong(offset + 2), // ordered
            cursor.getInt(offset + 3), // type
            cursor.getShort(offset + 4) != 0, // pinned
            cursor.getShort(offset + 5) != 0, // deletable
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // name
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // alias
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, FolderEntity entity, int offset) {
        // Refreshes an existing instance in place from the same column positions as the
        // constructor call above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCategory(cursor.getLong(offset + 1));
        entity.setOrdered(cursor.getLong(offset + 2));
        entity.setType(cursor.getInt(offset + 3));
        entity.setPinned(cursor.getShort(offset + 4) != 0);
        entity.setDeletable(cursor.getShort(offset + 5) != 0);
        entity.setName(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setAlias(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
     }

    @Override
    protected final Long updateKeyAfterInsert(FolderEntity entity, long rowId) {
        // Writes the SQLite row id back, so a freshly inserted folder reports hasKey true.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(FolderEntity entity) {
        // Null both for a null entity and for a folder that has not been inserted yet.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(FolderEntity entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // true, since the entity has the setters used by readEntity(Cursor, entity, int) and
        // updateKeyAfterInsert.
        return true;
    }

}
