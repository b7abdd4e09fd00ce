/*
 * Maps TemplateEntity objects to rows of the TEMPLATE_ENTITY table for greenDAO. The static
 * createTable and dropTable build or remove the table. When saving, the bindValues methods copy
 * the entity's six fields into a statement, in column order. When loading, readKey and the
 * readEntity methods read them back from a cursor, starting at a given column offset. After an
 * insert, updateKeyAfterInsert writes the new row id into the entity. The Properties ordinals, the
 * cursor offsets and the bind indexes all follow the same column order, so a column change has to
 * be made in every one of these places.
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

import com.telvira.android.entity.TemplateEntity;

/**
 * DAO for table "TEMPLATE_ENTITY".
 */
public class TemplateEntityDao extends AbstractDao<TemplateEntity, Long> {

    /**
     * Must match the quoted table name written out in createTable and dropTable.
     */
    public static final String TABLENAME = "TEMPLATE_ENTITY";

    /**
     * Properties of entity TemplateEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first number is the column's position, which readEntity uses as offset + 0; true
         * marks the primary key, stored in the "_id" column that Android cursor adapters expect.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Text = new Property(2, String.class, "text", false, "TEXT");
        public final static Property Description = new Property(3, String.class, "description", false, "DESCRIPTION");
        public final static Property Styles = new Property(4, byte[].class, "styles", false, "STYLES");
        /**
         * A primitive int, unlike the other properties, because the column is INTEGER NOT NULL;
         * bindValues and readEntity therefore never check it for null.
         */
        public final static Property Ordered = new Property(5, int.class, "ordered", false, "ORDERED");
    }

    public TemplateEntityDao(DaoConfig config) {
        super(config);
    }

    public TemplateEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement does nothing when the table already exists; with
        // false, creating an existing table makes SQLite throw.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // "_id" is declared INTEGER PRIMARY KEY, so SQLite uses it as the rowid and assigns one
        // when an insert leaves it NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"TEMPLATE_ENTITY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"TEXT\" TEXT," + // 2: text
                "\"DESCRIPTION\" TEXT," + // 3: description
                "\"STYLES\" BLOB," + // 4: styles
                "\"ORDERED\" INTEGER NOT NULL );"); // 5: ordered
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TEMPLATE_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, TemplateEntity entity) {
        // Clears any values left from the previous entity on a reused statement; null fields are
        // then simply left unbound, and SQLite stores unbound parameters as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Bind indexes are 1-based, so each is the property's ordinal plus one: id at 0 binds
            // at 1, ordered at 5 binds at 6.
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String text = entity.getText();
        if (text != null) {
            stmt.bindString(3, text);
        }

        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(4, description);
        }

        byte[] styles = entity.getStyles();
        if (styles != null) {
            stmt.bindBlob(5, styles);
        }

        // Always bound, since ORDERED is NOT NULL and the getter returns an int.
        stmt.bindLong(6, entity.getOrdered());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, TemplateEntity entity) {
        // Wraps the platform statement so that both statement types share the one binding routine
        // above.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset lets this entity's columns start partway along a row, as they do when several
        // tables are read together; a NULL _id gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public TemplateEntity readEntity(Cursor cursor, int offset) {
        // The constructor's arguments must follow the cursor's column order; a NULL column becomes
        // null, except ordered, where getInt is used directly.
        TemplateEntity entity = new TemplateEntity( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // text
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // description
            cursor.isNull(offset + 4) ? null : cursor.getBlob(offset + 4), // styles
            cursor.getInt(offset + 5) // ordered
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, TemplateEntity entity, int offset) {
        // Refills an existing entity in place, with the same column-to-field mapping as the
        // constructor path above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setText(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDescription(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setStyles(cursor.isNull(offset + 4) ? null : cursor.getBlob(offset + 4));
        entity.setOrdered(cursor.getInt(offset + 5));
     }

    @Override
    protected final Long updateKeyAfterInsert(TemplateEntity entity, long rowId) {
        // With _id as INTEGER PRIMARY KEY, the rowId returned by the insert is the new _id, so the
        // entity now carries its stored key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(TemplateEntity entity) {
        // A null entity gives a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(TemplateEntity entity) {
        // An entity whose id is still null has not been inserted yet, so it counts as having no
        // key.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
