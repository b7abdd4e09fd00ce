/*
 * Holds one process-wide greenDAO session over the notes.db SQLite file and offers static helpers
 * to insert, update, delete, query and export entities. init must run first. It opens the database
 * through NoteDatabaseHelper, whose onUpgrade hands schema changes to MigrationHelper, and it
 * builds the DaoMaster and DaoSession that the static helpers reach through getInstance. The write
 * helpers log failures instead of throwing, so callers get no signal that a write did not happen.
 */
package app.note.query;

import android.content.Context;
import android.database.CursorWindow;
import android.database.sqlite.SQLiteDatabase;

import com.telvira.greendao.CategoryEntityDao;
import com.telvira.greendao.DaoMaster;
import com.telvira.greendao.DaoSession;
import com.telvira.greendao.DriveEntityDao;
import com.telvira.greendao.FolderEntityDao;
import com.telvira.greendao.NoteEntityDao;
import com.telvira.greendao.RelationEntityDao;
import com.telvira.greendao.TemplateEntityDao;

import app.base.BaseModel;
import app.log.AppLog;
import app.util.FileUtils2;
import app.util2.EmptyUtils;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.query.QueryBuilder;

public class GreenDaoManager {

    /**
     * Created lazily by getInstance; the same object later carries the session that init fills in.
     */
    private static GreenDaoManager instance;

    private DaoSession daoSession;
    private DaoMaster daoMaster;

    /**
     * Also serves as init's flag: while it is null the database has not been opened.
     */
    private SQLiteDatabase database;

    private GreenDaoManager() {}

    /**
     * Opens notes.db with greenDAO's generated schema and, when the version rises, rebuilds the
     * listed tables while keeping their rows.
     */
    class NoteDatabaseHelper extends DaoMaster.OpenHelper {
        final String alterFolderSql = "ALTER TABLE FOLDER_ENTITY ADD COLUMN " + FolderEntityDao.Properties.Category.columnName + " LONG";

        public NoteDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            super.onCreate(db);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            AppLog.logMessage("DatabaseHelper", "old Version is " + oldVersion + ", new Version is " + newVersion);
            // Migration runs only when the version rose, and the class list names every table that
            // gets rebuilt and refilled.
            if (newVersion > oldVersion)
                MigrationHelper.getInstance().migrate(db, new Class[] { CategoryEntityDao.class, FolderEntityDao.class, RelationEntityDao.class, NoteEntityDao.class, DriveEntityDao.class,TemplateEntityDao.class });
        }
    }

    /**
     * Deletes each entity on its own with no transaction, so a failing one is logged and the rest
     * are still deleted. Before init the session is null, so every call fails and is only logged.
     */
    public static void deleteEntities(BaseModel... entities) {
        int i = 0;
        int j = entities.length;
        while (true) {
            if (i >= j) {
                return;
            }
            BaseModel baseModel = entities[i];
            try {
                getInstance().daoSession.delete(baseModel);
            } catch (Exception e) {
                AppLog.logException(e);
            }
            i++;
        }
    }

    /**
     * Streams the raw database file, the same notes.db that init opens, into os; copy errors are
     * logged, not thrown.
     */
    public static void exportDatabase(Context context, OutputStream os) {
        try {
            FileUtils2.copyFileToStream(context.getDatabasePath("notes.db"), os);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }


    /**
     * Creates the singleton on first call but does not open the database, which is init's job.
     */
    public static GreenDaoManager getInstance() {
        if (EmptyUtils.isNull(instance))
            instance = new GreenDaoManager();
        return instance;
    }

    /**
     * Inserts new rows or replaces rows with the same key, one entity at a time; failures are
     * logged and skipped.
     */
    public static void insertOrReplaceEntities(BaseModel... entities) {
        int i = 0;
        int j = entities.length;
        while (true) {
            if (i >= j) {
                return;
            }
            BaseModel baseModel = entities[i];
            try {
                getInstance().daoSession.insertOrReplace(baseModel);
            } catch (Exception e) {
                AppLog.logException(e);
            }
            i++;
        }
    }

    /**
     * This call has no try, so calling it before init throws instead of logging.
     */
    public static QueryBuilder queryBuilderFor(Class entityClass) {
        return getInstance().daoSession.queryBuilder(entityClass);
    }

    /**
     * Updates entities one by one by key; an entity that fails is logged and the loop moves on.
     */
    public static void updateEntities(BaseModel... entities) {
        int i = 0;
        int j = entities.length;
        while (true) {
            if (i >= j) {
                return;
            }
            BaseModel baseModel = entities[i];
            try {
                getInstance().daoSession.update(baseModel);
            } catch (Exception e) {
                AppLog.logException(e);
            }
            i++;
        }
    }

    public static void updateNoteEntities(List notes) {
        try {
            // updateInTx writes the whole list in one transaction, so one failure undoes every
            // update in the list.
            getInstance().daoSession.getNoteEntityDao().updateInTx(notes);
            return;
        } catch (Exception e) {
            AppLog.logException(e);
            return;
        }
    }

    /**
     * Synchronized so two callers cannot both open the database; repeat calls keep the first
     * session.
     */
    public synchronized void init(Context context) {
        if (EmptyUtils.isNull(database)) {
            database = (new NoteDatabaseHelper(context, "notes.db", null)).getWritableDatabase();
            // Collation that depends on locale follows the device default.
            database.setLocale(Locale.getDefault());
            daoMaster = new DaoMaster(database);
            daoSession = daoMaster.newSession();
        }
        // Raise the cursor window size through reflection so large rows can be read.
        try {
            Field field = CursorWindow.class.getDeclaredField("sCursorWindowSize");
            field.setAccessible(true);
            // 134217728 bytes is 128 MiB. The field is static, so the size applies to cursor
            // windows created after this call, and it is set again on every init call.
            field.set(null, Integer.valueOf(134217728));
            return;
        } catch (Exception e) {
            AppLog.logException(e);
            return;
        }
    }
}
