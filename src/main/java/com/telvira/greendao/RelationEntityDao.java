/*
 * Maps RelationEntity objects to RELATION_ENTITY, where each row holds a generated _id and two
 * required integers, NOTE_ID and TAG_ID. Properties fixes the three column positions, and
 * createTable, bindValues and both readers use the same order. The DDL declares no UNIQUE or
 * FOREIGN KEY constraint, so the same pair can be stored more than once and neither value is
 * checked against other tables.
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

import com.telvira.android.entity.RelationEntity;

/**
 * DAO for table "RELATION_ENTITY".
 */
public class RelationEntityDao extends AbstractDao<RelationEntity, Long> {

    public static final String TABLENAME = "RELATION_ENTITY";

    /**
     * Properties of entity RelationEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * NoteId and TagId are primitive longs to match their NOT NULL columns, so only Id can be
         * null.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property NoteId = new Property(1, long.class, "noteId", false, "NOTE_ID");
        public final static Property TagId = new Property(2, long.class, "tagId", false, "TAG_ID");
    }

    public RelationEntityDao(DaoConfig config) {
        super(config);
    }

    public RelationEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // ifNotExists true produces CREATE TABLE IF NOT EXISTS and skips an existing table; false
        // makes an existing table an SQL error.
        db.execSQL("CREATE TABLE " + constraint + "\"RELATION_ENTITY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"NOTE_ID\" INTEGER NOT NULL ," + // 1: noteId
                "\"TAG_ID\" INTEGER NOT NULL );"); // 2: tagId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"RELATION_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, RelationEntity entity) {
        // Clearing ensures that a null id binds as NULL, so SQLite generates the row id instead of
        // reusing a value from an earlier bind.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        // Both link values are bound unconditionally at property index plus one: noteId goes to
        // parameter 2 and tagId to parameter 3.
        stmt.bindLong(2, entity.getNoteId());

        stmt.bindLong(3, entity.getTagId());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, RelationEntity entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public RelationEntity readEntity(Cursor cursor, int offset) {
        // Only the id checks for NULL. The two link columns are read directly, since their NOT
        // NULL constraint guarantees a value.
        RelationEntity entity = new RelationEntity( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // noteId
            cursor.getLong(offset + 2) // tagId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, RelationEntity entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setNoteId(cursor.getLong(offset + 1));
        entity.setTagId(cursor.getLong(offset + 2));
     }

    @Override
    protected final Long updateKeyAfterInsert(RelationEntity entity, long rowId) {
        // Writes the new row id into the entity, so a relation inserted as row 3 reports id 3 and
        // hasKey true.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(RelationEntity entity) {
        // Returns null for a null entity and for a relation that has not been inserted.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(RelationEntity entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
