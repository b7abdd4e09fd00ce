/*
 * Rebuilds greenDAO tables across a schema change without losing rows. migrate copies each
 * existing table into a NAME_TEMPORARY table holding only the columns that the old table and the
 * entity share. It then drops and recreates every table from the generated schema, adds any new
 * columns to each temporary table with defaults, copies the rows back and drops the temporary
 * table. Each table is handled on its own: a failure is logged and the other tables go on, and the
 * restore step runs even when drop or create fails.
 */
package app.note.query;

import android.database.Cursor;
import android.text.TextUtils;

import com.telvira.greendao.DaoMaster;

import app.log.AppLog;
import app.util2.EmptyUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.internal.DaoConfig;

public class MigrationHelper {
    /**
     * Created lazily by getInstance; the helper keeps no other state.
     */
    private static MigrationHelper instance;

    /**
     * Skips tables that do not exist yet. Example: old columns _id and TITLE with an entity that
     * also has COLOR give a temporary table of _id INTEGER PRIMARY KEY and TITLE TEXT, filled with
     * all old rows; COLOR is added later in restoreTableData.
     */
    private void createTempTable(Database database, Class daoClass) {
        DaoConfig daoConfig = new DaoConfig(database, daoClass);
        String tableName = daoConfig.tablename;
        if (tableExists(database, tableName)) {
            String tempTableName = daoConfig.tablename.concat("_TEMPORARY");
            StringBuilder createSql = new StringBuilder();
            createSql.append("CREATE TABLE ");
            createSql.append(tempTableName);
            createSql.append(" (");
            ArrayList columns = new ArrayList();
            String divider = "";
            Property[] properties = daoConfig.properties;
            for (int i = 0; i < properties.length; i++) {
                String columnName = properties[i].columnName;
                // Only columns present in the old table are copied, so the INSERT below names no
                // column the old table lacks. The column names are queried again for each
                // property.
                if (getColumnNames(database, tableName).contains(columnName)) {
                    columns.add(columnName);
                    String columnType;
                    try {
                        // getColumnType throws for types it does not map; the message is logged
                        // and the column is written with a null type.
                        columnType = getColumnType(daoConfig.properties[i].type);
                    } catch (Exception exception) {
                        AppLog.logMessage("DatabaseHelper", exception.getMessage());
                        columnType = null;
                    }
                    createSql.append(divider).append(columnName).append(" ").append(columnType);
                    if (daoConfig.properties[i].primaryKey)
                        createSql.append(" PRIMARY KEY");
                    // The comma goes only before the second and later columns.
                    divider = ",";
                }
            }
            createSql.append(");");
            database.execSQL(createSql.toString());
            // Copies every row of the old table into the temporary table, matching columns by
            // name.
            database.execSQL("INSERT INTO " + tempTableName + " (" + TextUtils.join(",", columns) + ") SELECT "
                    + TextUtils.join(",", columns) + " FROM " + tableName + ";");
        }
    }

    /**
     * A failure on one class is logged and does not stop the others.
     */
    private void createTempTables(Database database, Class... daoClasses) {
        int i = 0;
        while (true) {
            if (i >= daoClasses.length)
                return;
            try {
                createTempTable(database, daoClasses[i]);
            } catch (Exception e) {
                AppLog.logException(e);
            }
            i++;
        }
    }

    /**
     * Returns an empty list if the query fails.
     */
    private static List getColumnNames(Database database, String tableName) {
        ArrayList arrayList = new ArrayList();
        Cursor cursor = null;
        try {
            // LIMIT 1 keeps the read small, and the column names come from the query even when the
            // table has no rows.
            cursor = database.rawQuery("SELECT * FROM " + tableName + " limit 1", null);
            if (EmptyUtils.isNotNull(cursor)) {
                String[] columnNames = cursor.getColumnNames();
                arrayList = new ArrayList<>(Arrays.asList(columnNames));
            }
        } catch (Exception exception) {
            AppLog.logException(exception);
        } finally {
            if (EmptyUtils.isNotNull(cursor))
                cursor.close();
        }
        return arrayList;
    }

    public static MigrationHelper getInstance() {
        if (EmptyUtils.isNull(instance))
            instance = new MigrationHelper();
        return instance;
    }

    /**
     * Builds the type and default clause for a column added to a temporary table; the leading
     * space separates it from the column name. Only primitive int, long and boolean get DEFAULT 0,
     * so copied rows hold 0 there. String and every other type, boxed Long included, become TEXT,
     * and existing rows get NULL.
     */
    private Object getColumnDefaultSql(Class type) {
        if (type.equals(int.class))
            return " INTEGER DEFAULT 0";
        if (type.equals(long.class))
            return " LONG DEFAULT 0";
        if (type.equals(String.class))
            return " TEXT";
        if (type.equals(boolean.class))
            return " NUMERIC DEFAULT 0";
        return " TEXT";
    }

    /**
     * Maps a property type to the column type of the temporary table: String, Long, Integer, long
     * and Boolean are covered and anything else throws.
     */
    private String getColumnType(Class type) throws Exception {
        if (type.equals(String.class))
            return "TEXT";
        if (type.equals(Long.class) || type.equals(Integer.class) || type.equals(long.class))
            return "INTEGER";
        if (type.equals(Boolean.class))
            return "BOOLEAN";
        throw new Exception("MIGRATION HELPER - CLASS DOESN'T MATCH WITH THE CURRENT PARAMETERS" + " - Class: " + type.toString());
    }

    /**
     * Looks the name up in sqlite_master with bound parameters; any query failure counts as no
     * table, so callers skip it.
     */
    private static boolean tableExists(Database database, String tableName) {
        boolean exists = false;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[] { "table", tableName });
            if (cursor.moveToFirst() && cursor.getInt(0) > 0)
                exists = true;
        } catch (Exception exception) {
            AppLog.logException(exception);
            exists = false;
        } finally {
            if (EmptyUtils.isNotNull(cursor))
                cursor.close();
        }
        return exists;
    }

    /**
     * Runs after the tables are recreated and does nothing for a table that had no temporary copy.
     */
    private void restoreTableData(Database database, Class daoClass) {
        DaoConfig daoConfig = new DaoConfig(database, daoClass);
        String tempTableName = daoConfig.tablename.concat("_TEMPORARY");
        if (tableExists(database, tempTableName)) {
            ArrayList columns = new ArrayList();
            List tempColumns = getColumnNames(database, tempTableName);
            Property[] properties = daoConfig.properties;
            for (int i = 0; i < properties.length; i++) {
                String columnName = properties[i].columnName;
                // Every entity column is listed, so the copy back fills the full new schema;
                // columns the old table lacked are added to the temporary table just below.
                columns.add(columnName);
                // Columns missing from the old table are added with a default value before copying back.
                if (!tempColumns.contains(columnName))
                    try {
                        String alterSql = "ALTER TABLE " + tempTableName + " ADD COLUMN " + columnName + getColumnDefaultSql(daoConfig.properties[i].type);
                        AppLog.logMessage("MigrationHelper", "sql is " + alterSql);
                        database.execSQL(alterSql);
                    } catch (Exception exception) {
                        AppLog.logException(exception);
                    }
            }
            database.execSQL("INSERT INTO " + daoConfig.tablename + " (" + TextUtils.join(",", columns) + ") SELECT "
                    + TextUtils.join(",", columns) + " FROM " + tempTableName + ";");
            // Reached only when the copy above did not throw.
            database.execSQL("DROP TABLE " + tempTableName);
        }
    }

    /**
     * Restores each class on its own; one failure is logged and the rest still run.
     */
    private void restoreTables(Database database, Class... daoClasses) {
        int i = 0;
        while (true) {
            if (i >= daoClasses.length)
                return;
            try {
                restoreTableData(database, daoClasses[i]);
            } catch (Exception e) {
                AppLog.logException(e);
            }
            i++;
        }
    }

    /** Copies the data into temporary tables, recreates all tables and copies the data back. */
    public void migrate(Database database, Class... daoClasses) {
        // Has to run before the drop, because it reads the old tables.
        createTempTables(database, daoClasses);
        try {
            // The true flags let the drop skip absent tables and the create skip tables that
            // already exist.
            DaoMaster.dropAllTables(database, true);
            DaoMaster.createAllTables(database, true);
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            // Sits in finally so rows are copied back even if recreating the schema threw.
            restoreTables(database, daoClasses);
        }
    }
}
