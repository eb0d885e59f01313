/*
 * Creates and migrates the SQLite database holding the remote_issues table that the library
 * provider reads and writes. onCreate builds the full current schema in one statement. onUpgrade
 * adds, in version order, each column introduced after the stored version, so an upgraded database
 * ends with the same columns as a new one. The helper keeps the issues directory so that a rebuild
 * can delete the downloaded issue files together with the tables.
 */
package fi.selbenix.maggio.library.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import fi.selbenix.common.IOUtils;
import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.provider.LibraryContract.RemoteIssueColumns;

import java.io.File;

public class LibraryDatabase extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "maggio-library.db";

    /**
     * SQLite type names spliced into the DDL strings below.
     */
    public static final String INTEGER = "INTEGER";
    public static final String TEXT    = "TEXT";

    /**
     * Schema version history: each constant names the version that introduced a change. CURRENT,
     * which is passed to the helper as LATEST, must point at the newest one.
     */
    public interface Versions {
        int LAUNCH         = 10;
        int BATCH_ID       = 11;
        int WEBSTORE       = 14;
        int IV_UPDATE      = 15;
        int IAP            = 16;
        int BUNDLE_PRODUCTS = 17;
        int ISSUE_DESCRIPTION = 18;
        int MASTER_COVER = 19;
        int ISSUE_IS_AVAILABLE_FREE = 20;
        int CURRENT        = ISSUE_IS_AVAILABLE_FREE;
    }

    private static final int LATEST = Versions.CURRENT;

    public interface Tables {
        String REMOTE_ISSUES = "remote_issues";

        String[] ALL = {REMOTE_ISSUES};
    }

    /**
     * Directory of downloaded issue files; it is deleted only when reCreateDatabase runs.
     */
    public final File mIssuesDir;

    public LibraryDatabase(final Context context, final File issuesDir) {
        super(context, DATABASE_NAME, null, LATEST);

        mIssuesDir = issuesDir;
    }

    /**
     * Adds a nullable column to remote_issues, and rows that already exist get NULL in it. The SQL
     * is built by concatenation, so names must come from the column constants.
     */
    private void addColumn(final SQLiteDatabase db, final String columnName, final String columnType) {
        Log.debug(columnName + ", " + columnType);

        db.execSQL("ALTER TABLE " + Tables.REMOTE_ISSUES +
                " ADD COLUMN " + columnName + " " + columnType);
    }

    /**
     * Static, so it can run without opening the helper; it returns the Context's result, which is
     * true only when a database file was deleted.
     */
    public static boolean deleteDatabase(final Context context) {
        // removes the database but does not delete the issues directory
        return context.deleteDatabase(DATABASE_NAME);
    }

    /**
     * Runs inside whatever transaction the caller holds on db. Only tables listed in Tables.ALL
     * are dropped, so a new table must be added there to be rebuilt here.
     */
    private void reCreateDatabase(final SQLiteDatabase db) {
        // delete all issues
        IOUtils.deleteDirQuietly(mIssuesDir);

        // drop all tables
        for (String table : Tables.ALL) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }

        // recreate the database
        this.onCreate(db);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        Log.debug("");

        // GUID is unique with ON CONFLICT REPLACE, so inserting a row whose guid already exists
        // deletes the old row and writes the new one under a new _id. NOT NULL columns must be
        // supplied on every insert, while the later optional columns may be left out.
        db.execSQL("CREATE TABLE " + Tables.REMOTE_ISSUES + " (" +
                BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                RemoteIssueColumns.GUID + " " + TEXT + " NOT NULL," +
                RemoteIssueColumns.CREATED_AT + " " + TEXT + " NOT NULL," +
                RemoteIssueColumns.UPDATED_AT + " " + TEXT + " NOT NULL," +
                RemoteIssueColumns.NAME + " " + TEXT + " NOT NULL," +
                RemoteIssueColumns.PRODUCT_NAME + " " + TEXT + " NOT NULL," +
                RemoteIssueColumns.PRODUCT_TAG + " " + TEXT + " NOT NULL," +
                RemoteIssueColumns.PUBLISHED + " " + INTEGER + " NOT NULL," +
                RemoteIssueColumns.PUBLISHED_AT + " " + TEXT + " NOT NULL," +
                RemoteIssueColumns.VARIANT_NAME + " " + TEXT + " NOT NULL," +
                RemoteIssueColumns.ARCHIVE_SIZE + " " + INTEGER + "," +
                RemoteIssueColumns.ARCHIVE_URL + " " + TEXT + "," +
                RemoteIssueColumns.ENCRYPTION_IV + " " + TEXT + "," +
                RemoteIssueColumns.ENCRYPTION_KEY + " " + TEXT + "," +
                RemoteIssueColumns.METADATA_SIZE + " " + INTEGER + "," +
                RemoteIssueColumns.METADATA_URL + " " + TEXT + "," +
                RemoteIssueColumns.SOURCE_HASH + " " + TEXT + "," +
                RemoteIssueColumns.SOURCE_SIZE + " " + INTEGER + "," +
                RemoteIssueColumns.METADATA_VERSION + " " + INTEGER + " NOT NULL," +
                RemoteIssueColumns.PACKAGE_VERSION + " " + INTEGER + " NOT NULL," +
                RemoteIssueColumns.PROCESS_PROGRESS + " " + INTEGER + "," +
                RemoteIssueColumns.PROCESS_MAX + " " + INTEGER + "," +
                RemoteIssueColumns.PROCESS_STATE + " " + TEXT + "," +
                RemoteIssueColumns.BATCH_ID + " " + TEXT + "," +
                RemoteIssueColumns.SINGLE_PRODUCT_ID + " " + TEXT + "," +
                RemoteIssueColumns.BUNDLE_PRODUCT_ID + " " + TEXT + "," +
                RemoteIssueColumns.ENCRYPTION_SOURCE_IV + " " + TEXT + "," +
                RemoteIssueColumns.SUBSCRIPTION_PRODUCT_IDS + " " + TEXT + "," +
                RemoteIssueColumns.PURCHASES_DESCRIPTION + " " + TEXT + "," +
                RemoteIssueColumns.DESCRIPTION + " " + TEXT + "," +
                RemoteIssueColumns.COVER_IMAGE_URL + " " + TEXT + "," +
                RemoteIssueColumns.COVER_IMAGE_SIZE + " " + TEXT + "," +
                RemoteIssueColumns.IS_AVAILABLE_FREE + " " + INTEGER + "," +
                "UNIQUE (" + RemoteIssueColumns.GUID + ") ON CONFLICT REPLACE" +
                ")");
    }

    /**
     * Each step compares the stored version with the version that introduced its columns, and the
     * steps run oldest first. Example: from version 15 the first three steps are skipped (15 is
     * not below 11, 14 or 15), and the IAP, bundle, description, cover and free-availability steps
     * run, five in all.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Log.debug("upgrading library database from: " + oldVersion + " to " + newVersion);

        int currentVersion = oldVersion;

        if (currentVersion < Versions.CURRENT) {
            if (currentVersion < Versions.BATCH_ID) {
                addColumn(db, RemoteIssueColumns.BATCH_ID, TEXT);
            }

            if (currentVersion < Versions.WEBSTORE) {
                addColumn(db, RemoteIssueColumns.SINGLE_PRODUCT_ID, TEXT);
                addColumn(db, RemoteIssueColumns.BUNDLE_PRODUCT_ID, TEXT);
            }

            if (currentVersion < Versions.IV_UPDATE) {
                addColumn(db, RemoteIssueColumns.ENCRYPTION_SOURCE_IV, TEXT);
            }

            if (currentVersion < Versions.IAP) {
                addColumn(db, RemoteIssueColumns.SUBSCRIPTION_PRODUCT_IDS, TEXT);
            }

            if (currentVersion < Versions.BUNDLE_PRODUCTS) {
                addColumn(db, RemoteIssueColumns.PURCHASES_DESCRIPTION, TEXT);
            }

            if (currentVersion < Versions.ISSUE_DESCRIPTION) {
                addColumn(db, RemoteIssueColumns.DESCRIPTION, TEXT);
            }

            if (currentVersion < Versions.MASTER_COVER) {
                addColumn(db, RemoteIssueColumns.COVER_IMAGE_URL, TEXT); // replace old data below
                addColumn(db, RemoteIssueColumns.COVER_IMAGE_SIZE, TEXT); // replace old data below

                // Copies cover data from large_cover_image_url and large_cover_image_size, columns
                // that onCreate never defines, so this step depends on databases older than
                // MASTER_COVER still having them. The old columns are left in place.
                db.execSQL("UPDATE " + Tables.REMOTE_ISSUES +
                        " SET " + RemoteIssueColumns.COVER_IMAGE_URL + "=large_cover_image_url");

                db.execSQL("UPDATE " + Tables.REMOTE_ISSUES +
                        " SET " + RemoteIssueColumns.COVER_IMAGE_SIZE + "=large_cover_image_size");
            }

            if (currentVersion < Versions.ISSUE_IS_AVAILABLE_FREE) {
                addColumn(db, RemoteIssueColumns.IS_AVAILABLE_FREE, INTEGER);
            }

            // Every step up to CURRENT has run by this point, so the check below is false on any
            // ordinary upgrade.
            currentVersion = Versions.CURRENT;
        }

        // Reached only when oldVersion is above CURRENT; the tables and the issue directory are
        // then rebuilt empty.
        if (currentVersion != Versions.CURRENT) {
            // should not happen
            Log.debug("database not upgraded to current version, re-creating");

            reCreateDatabase(db);
        }
    }
}
