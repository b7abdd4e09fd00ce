/*
 * Maps DriveEntity objects to rows of the DRIVE_ENTITY table. Properties fixes each field's column
 * index and name, and createTable emits matching DDL. bindValues writes an entity into statement
 * parameters at index plus one, and both readEntity methods read the same positions back from a
 * cursor. updateKeyAfterInsert copies the SQLite row id into the entity. Column order must match
 * across Properties, createTable, bindValues and both readers.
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

import com.telvira.android.entity.DriveEntity;

/**
 * DAO for table "DRIVE_ENTITY".
 */
public class DriveEntityDao extends AbstractDao<DriveEntity, Long> {

    public static final String TABLENAME = "DRIVE_ENTITY";

    /**
     * Properties of entity DriveEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column position that the readers use; only Id is the primary
         * key, stored in _id. CreationDate is a primitive long because its column is NOT NULL.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Identifier = new Property(1, String.class, "identifier", false, "IDENTIFIER");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Url = new Property(3, String.class, "url", false, "URL");
        public final static Property Account = new Property(4, String.class, "account", false, "ACCOUNT");
        public final static Property Password = new Property(5, String.class, "password", false, "PASSWORD");
        public final static Property CreationDate = new Property(6, long.class, "creationDate", false, "CREATION_DATE");
    }

    public DriveEntityDao(DaoConfig config) {
        super(config);
    }

    public DriveEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With true the statement reads CREATE TABLE IF NOT EXISTS "DRIVE_ENTITY" (...) and does
        // nothing if the table exists; with false an existing table is an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DRIVE_ENTITY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"IDENTIFIER\" TEXT," + // 1: identifier
                "\"NAME\" TEXT," + // 2: name
                "\"URL\" TEXT," + // 3: url
                "\"ACCOUNT\" TEXT," + // 4: account
                "\"PASSWORD\" TEXT," + // 5: password
                "\"CREATION_DATE\" INTEGER NOT NULL );"); // 6: creationDate
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DRIVE_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DriveEntity entity) {
        // Clearing first makes every field skipped below bind as NULL instead of keeping a value
        // bound earlier on the same statement.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Parameters are 1-based, one past the property index, so identifier at index 1 binds
            // to parameter 2. A null id leaves _id NULL, so SQLite assigns a new row id on insert.
            stmt.bindLong(1, id);
        }

        String identifier = entity.getIdentifier();
        if (identifier != null) {
            stmt.bindString(2, identifier);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(4, url);
        }

        String account = entity.getAccount();
        if (account != null) {
            stmt.bindString(5, account);
        }

        String password = entity.getPassword();
        if (password != null) {
            stmt.bindString(6, password);
        }

        // CREATION_DATE is NOT NULL and declared primitive, so it is bound unconditionally.
        stmt.bindLong(7, entity.getCreationDate());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DriveEntity entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, so queries with other columns
        // first still read _id correctly. A NULL _id gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public DriveEntity readEntity(Cursor cursor, int offset) {
        // Each nullable column turns SQL NULL into Java null. The creation date is read directly,
        // matching its NOT NULL column.
        DriveEntity entity = new DriveEntity( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // identifier
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // url
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // account
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // password
            cursor.getLong(offset + 6) // creationDate
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DriveEntity entity, int offset) {
        // Overwrites every field of an existing instance in place, using the same column positions
        // as the constructor call above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setIdentifier(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setAccount(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPassword(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCreationDate(cursor.getLong(offset + 6));
     }

    @Override
    protected final Long updateKeyAfterInsert(DriveEntity entity, long rowId) {
        // Stores the row id that SQLite assigned: an insert returning row 42 sets id to 42, and
        // hasKey then reports true.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DriveEntity entity) {
        // Returns null both for a null entity and for one that has never been inserted.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DriveEntity entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // true, since the entity has the setters that readEntity(Cursor, entity, int) and
        // updateKeyAfterInsert call.
        return true;
    }

}
