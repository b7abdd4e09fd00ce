/*
 * Registers the six DAO classes of schema version 2 with greenDAO and offers static helpers that
 * create or drop all six tables in one fixed order. The constructor's registration fills
 * daoConfigMap, which newSession hands to each DaoSession so it can build its DAOs. OpenHelper
 * runs createAllTables when Android creates a new database file.
 */
package com.telvira.greendao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 2): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to both the open helper and the base class; raising it makes Android call the
     * helper's upgrade path on an existing file.
     */
    public static final int SCHEMA_VERSION = 2;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        // ifNotExists true adds IF NOT EXISTS to each CREATE, so tables that are already present
        // are skipped instead of raising an SQL error.
        NoteEntityDao.createTable(db, ifNotExists);
        FolderEntityDao.createTable(db, ifNotExists);
        CategoryEntityDao.createTable(db, ifNotExists);
        DriveEntityDao.createTable(db, ifNotExists);
        TemplateEntityDao.createTable(db, ifNotExists);
        RelationEntityDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        NoteEntityDao.dropTable(db, ifExists);
        FolderEntityDao.dropTable(db, ifExists);
        CategoryEntityDao.dropTable(db, ifExists);
        DriveEntityDao.dropTable(db, ifExists);
        TemplateEntityDao.dropTable(db, ifExists);
        RelationEntityDao.dropTable(db, ifExists);
    }

    public DaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // A DAO class left out here gets no daoConfigMap entry, and DaoSession's lookup for it
        // would then return null.
        registerDaoClass(NoteEntityDao.class);
        registerDaoClass(FolderEntityDao.class);
        registerDaoClass(CategoryEntityDao.class);
        registerDaoClass(DriveEntityDao.class);
        registerDaoClass(TemplateEntityDao.class);
        registerDaoClass(RelationEntityDao.class);
    }

    public DaoSession newSession() {
        // Session scope makes repeated loads of one key through the same session return the same
        // cached object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Calls {@link #createAllTables(Database, boolean)} in {@link #onCreate(Database)}
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            // A plain CREATE TABLE is enough because onCreate only runs for a database file that
            // has no tables yet.
            createAllTables(db, false);
        }
    }

}
