/*
 * greenDAO data-access object that maps CategoryEntity to the CATEGORY_ENTITY table. Properties
 * gives each column an index, a Java type and a column name. The same index orders the CREATE
 * TABLE columns, the statement bindings (index plus one) and the cursor reads (offset plus index),
 * so all three must change together. The id is the SQLite row key: it is bound only when set,
 * copied back after an insert, and a null id marks an entity that has not been stored.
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

import com.telvira.android.entity.CategoryEntity;

/**
 * DAO for table "CATEGORY_ENTITY".
 */
public class CategoryEntityDao extends AbstractDao<CategoryEntity, Long> {

    public static final String TABLENAME = "CATEGORY_ENTITY";

    /**
     * Properties of entity CategoryEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * "_id" is the column name, and true marks this property as the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Ordered = new Property(1, long.class, "ordered", false, "ORDERED");
        public final static Property Color = new Property(2, int.class, "color", false, "COLOR");
        public final static Property Type = new Property(3, int.class, "type", false, "TYPE");
        /**
         * The boolean is stored in an INTEGER column as 1 or 0.
         */
        public final static Property Expanded = new Property(4, boolean.class, "expanded", false, "EXPANDED");
        public final static Property Name = new Property(5, String.class, "name", false, "NAME");
    }

    public CategoryEntityDao(DaoConfig config) {
        super(config);
    }

    public CategoryEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Passing true gives "CREATE TABLE IF NOT EXISTS", so running it on an existing database
        // does not fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"CATEGORY_ENTITY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"ORDERED\" INTEGER NOT NULL ," + // 1: ordered
                "\"COLOR\" INTEGER NOT NULL ," + // 2: color
                "\"TYPE\" INTEGER NOT NULL ," + // 3: type
                "\"EXPANDED\" INTEGER NOT NULL ," + // 4: expanded
                "\"NAME\" TEXT);"); // 5: name
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CATEGORY_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, CategoryEntity entity) {
        // Without clearing, a null id or name would keep the previous entity's bound value instead
        // of NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id stays NULL, so SQLite assigns the row id on insert.
            stmt.bindLong(1, id);
        }

        // Statement parameters count from 1, so the column at property index 1 binds at 2.
        stmt.bindLong(2, entity.getOrdered());

        stmt.bindLong(3, entity.getColor());

        stmt.bindLong(4, entity.getType());

        stmt.bindLong(5, entity.getExpanded() ? 1L: 0L);

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(6, name);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, CategoryEntity entity) {
        // Wraps the raw statement so that both overloads share one binding path.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets the key be read when this table's columns start partway into a joined
        // row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public CategoryEntity readEntity(Cursor cursor, int offset) {
        // NOT NULL columns are read directly, while the nullable id and name are checked with
        // isNull first.
        CategoryEntity entity = new CategoryEntity( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // ordered
            cursor.getInt(offset + 2), // color
            cursor.getInt(offset + 3), // type
            cursor.getShort(offset + 4) != 0, // expanded
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // name
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, CategoryEntity entity, int offset) {
        // Refills an existing instance in place instead of creating a new one.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setOrdered(cursor.getLong(offset + 1));
        entity.setColor(cursor.getInt(offset + 2));
        entity.setType(cursor.getInt(offset + 3));
        // Any nonzero stored value reads as true.
        entity.setExpanded(cursor.getShort(offset + 4) != 0);
        entity.setName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
     }

    @Override
    protected final Long updateKeyAfterInsert(CategoryEntity entity, long rowId) {
        // Copies the new row id into the entity, so later updates and deletes address that row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(CategoryEntity entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(CategoryEntity entity) {
        // Unlike getKey, this dereferences the entity, so the entity must not be null.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true allows update calls to rewrite existing rows.
        return true;
    }

}
