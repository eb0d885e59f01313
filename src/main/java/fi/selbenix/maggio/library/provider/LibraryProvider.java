/*
 * Serves the remote issues table to other components through content URIs. Each request maps its
 * URI to a code with sUriMatcher and turns that code into a table and WHERE clause with
 * buildSelection. It then runs the result on the database opened by the LibraryDatabase helper
 * created in onCreate, except the products URI, which runs a grouped query instead. Insert and
 * update notify observers of their URI unless it carries notify=false, while delete always
 * notifies. applyBatch wraps a list of operations in one transaction so they commit or roll back
 * together.
 */
package fi.selbenix.maggio.library.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.SystemClock;

import fi.selbenix.common.Log;
import fi.selbenix.common.StorageOption;
import fi.selbenix.editions.internal.util.DataStorage;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.VersionChecks;
import fi.selbenix.maggio.library.util.SelectionBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LibraryProvider extends ContentProvider {
    public LibraryDatabase mDatabaseHelper;

    /**
     * Match codes returned by sUriMatcher; buildSelection, getType, query, insert and delete
     * switch on them.
     */
    public static final int REMOTE_ISSUES           = 100;
    public static final int REMOTE_ISSUES_ID        = 101;
    public static final int REMOTE_ISSUES_PRODUCTS  = 102;
    public static final int REMOTE_ISSUES_BY_TAG    = 103;
    public static final int REMOTE_ISSUES_BY_TAGS   = 104;
    public static final int ALL_TABLES              = 1;

    public static final UriMatcher sUriMatcher = buildUriMatcher();
    public static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = LibraryContract.CONTENT_AUTHORITY;

        matcher.addURI(authority, LibraryContract.PATH_REMOTE_ISSUES, REMOTE_ISSUES);
        matcher.addURI(authority, LibraryContract.PATH_REMOTE_ISSUES + "/" + LibraryContract.PATH_PRODUCTS, REMOTE_ISSUES_PRODUCTS);
        matcher.addURI(authority, LibraryContract.PATH_REMOTE_ISSUES + "/" + LibraryContract.PATH_TAG + "/*", REMOTE_ISSUES_BY_TAG);
        matcher.addURI(authority, LibraryContract.PATH_REMOTE_ISSUES + "/tags", REMOTE_ISSUES_BY_TAGS);
        matcher.addURI(authority, LibraryContract.PATH_REMOTE_ISSUES + "/*", REMOTE_ISSUES_ID);
        matcher.addURI(authority, LibraryContract.PATH_ALL, ALL_TABLES);

        return matcher;
    }

    public SQLiteStatement sDistinctProducts;

    /**
     * Turns a match code into a table plus the URI's own filter, and callers then add their
     * selection with where. REMOTE_ISSUES_PRODUCTS gets no filter here, so update and delete on
     * that URI act on the whole table.
     */
    public static SelectionBuilder buildSelection(final Uri uri, final int match) {
        SelectionBuilder builder = new SelectionBuilder();

        switch (match) {
            case REMOTE_ISSUES:
            case REMOTE_ISSUES_PRODUCTS:
                return builder.table(LibraryDatabase.Tables.REMOTE_ISSUES);
            case REMOTE_ISSUES_BY_TAG: {
                final String productTag = LibraryContract.RemoteIssues.getTag(uri);

                return builder.table(LibraryDatabase.Tables.REMOTE_ISSUES)
                        .where(LibraryContract.RemoteIssues.PRODUCT_TAG + "=?", productTag);
            }
            // Repeated product_tag query parameters become OR'd placeholders:
            // ?product_tag=a&product_tag=b gives product_tag=? or product_tag=? with args a and b.
            // The first placeholder is always written, so at least one tag parameter is expected.
            case REMOTE_ISSUES_BY_TAGS: {
                final List<String> productTags = uri.getQueryParameters(LibraryContract.RemoteIssueColumns.PRODUCT_TAG);
                final StringBuilder selection = new StringBuilder(LibraryContract.RemoteIssueColumns.PRODUCT_TAG + "=?");
                for (int i = 1; i < productTags.size(); ++i)
                    selection.append(" or ").append(LibraryContract.RemoteIssueColumns.PRODUCT_TAG).append("=?");
                return builder.table(LibraryDatabase.Tables.REMOTE_ISSUES)
                        .where(selection.toString(), productTags.toArray(new String[productTags.size()]));
            }
            case REMOTE_ISSUES_ID: {
                final String guid = LibraryContract.RemoteIssues.getGuid(uri);
                return builder.table(LibraryDatabase.Tables.REMOTE_ISSUES)
                        .where(LibraryContract.RemoteIssues.GUID + "=?", guid);
            }
        }

        // Reached for NO_MATCH and for ALL_TABLES; delete handles ALL_TABLES before it would get
        // here.
        throw new IllegalArgumentException("unsupported uri: " + uri);
    }

    /**
     * Every caller here passes false for syncToNetwork; the notify parameter only decides whether
     * this method is called at all.
     */
    private void notifyChange(final Uri uri, final boolean syncToNetwork) {
        final Context context = getContext();
        if (context != null)
            //noinspection ConstantConditions
            context.getContentResolver().notifyChange(uri, null, syncToNetwork);
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    public boolean onCreate() {
        // Returning false leaves mDatabaseHelper null. That happens when there is no Context, or
        // when no issues cache directory can be resolved for the profile's storage location.
        final Context context = getContext();
        if (context == null) return false;

        Log.level = Log.Level.VERBOSE;

        final UserProfile profile = UserProfile.newInstance(context);
        final StorageOption option = profile.getStorageLocation();
        final File dataStorageDir = DataStorage.issuesCacheDir(context, option);
        if (dataStorageDir == null) return false;

        final File json = DataStorage.issuesJsonFile(context, option);

        VersionChecks checks = VersionChecks.create(context, profile.issuesEtagStore, json);

        // The database checks run before the helper exists; the helper itself opens nothing until
        // the first getReadableDatabase or getWritableDatabase call.
        checks.performDatabaseChecks();

        mDatabaseHelper = new LibraryDatabase(context, dataStorageDir);

        return true;
    }

    // queries

    @Override
    public String getType(final Uri uri) {
        // Only the table and single guid URIs have a MIME type; product, tag, tags and ALL URIs
        // throw.
        final int match = sUriMatcher.match(uri);

        switch (match) {
            case REMOTE_ISSUES: return LibraryContract.RemoteIssues.CONTENT_TYPE;
            case REMOTE_ISSUES_ID: return LibraryContract.RemoteIssues.CONTENT_ITEM_TYPE;
            default: break;
        }

        throw new IllegalArgumentException("unsupported uri: " + uri);
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        final SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        final int match = sUriMatcher.match(uri);

        final Context context = getContext();
        final ContentResolver contentResolver = context != null ? context.getContentResolver() : null;

        switch (match) {
            // Groups by product tag and name and applies the caller's selection as WHERE before
            // the grouping. The caller's projection is ignored in favour of
            // ProductsQuery.PROJECTION, so the cursor must be read with its indices.
            case REMOTE_ISSUES_PRODUCTS: {
                // products listing: one row per product, grouped from the remote issues
                final Cursor cursor = db.query(false,
                        LibraryDatabase.Tables.REMOTE_ISSUES,
                        LibraryContract.RemoteIssues.ProductsQuery.PROJECTION,
                        selection,
                        selectionArgs,
                        LibraryContract.RemoteIssueColumns.PRODUCT_TAG + ", " +
                                LibraryContract.RemoteIssueColumns.PRODUCT_NAME,
                        null,
                        sortOrder != null ? sortOrder : LibraryContract.RemoteIssues.ProductsQuery.DEFAULT_SORT,
                        null);

                // Registers the cursor for changes on the request URI; when there is no Context
                // the resolver passed is null.
                cursor.setNotificationUri(contentResolver, uri);

                return cursor;
            }
            default: {
                final SelectionBuilder builder = buildSelection(uri, match);
                // buildSelection supplies the URI's filter and where adds the caller's selection;
                // an unmatched URI throws IllegalArgumentException at this point.
                final Cursor cursor = builder.where(selection, selectionArgs).query(db, projection, sortOrder);

                cursor.setNotificationUri(contentResolver, uri);

                return cursor;
            }
        }
    }

    // inserts, updates, deletes mutate the table contents

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        // Defaults to true, so only an explicit notify=false on the URI suppresses the
        // notification below.
        final boolean syncToNetwork = uri.getBooleanQueryParameter(LibraryContract.QUERY_PARAM_NOTIFY, true);
        final Uri result;

        switch (match) {
            case REMOTE_ISSUES: {
                // Throws SQLException on failure instead of returning -1. A guid that is already
                // present replaces its old row because of the table's ON CONFLICT REPLACE rule.
                db.insertOrThrow(LibraryDatabase.Tables.REMOTE_ISSUES, null, values);

                if (syncToNetwork) notifyChange(uri, false);

                // Built from the guid in values rather than the new row id, so the returned URI
                // resolves through getGuid to the same issue.
                result = LibraryContract.RemoteIssues.buildRemoteIssueUri( values.getAsString(LibraryContract.RemoteIssues.GUID));

                break;
            }
            default: {
                throw new IllegalArgumentException("cannot insert, unsupported uri: " + uri);
            }
        }

        return result;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        int result = 0;

        SystemClock.uptimeMillis();
        final SelectionBuilder builder = buildSelection(uri, match);
        final boolean syncToNetwork = uri.getBooleanQueryParameter(LibraryContract.QUERY_PARAM_NOTIFY, true);

        // When called from applyBatch, this transaction nests inside the batch's outer one.
        db.beginTransaction();

        try {
            final int count = builder.where(selection, selectionArgs).update(db, values);
            result += count;

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Observers hear nothing when no row changed or when the URI carries notify=false.
        if (syncToNetwork && result > 0) notifyChange(uri, false);

        return result;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        int result = 0;

        // ALL_TABLES is served by calling delete again with the table URI, which matches
        // REMOTE_ISSUES with no filter and removes every row. That inner call notifies the table
        // URI, and the outer transaction wraps it.
        if (ALL_TABLES == match) {
            db.beginTransaction();

            try {
                final int count = delete(LibraryContract.RemoteIssues.CONTENT_URI, null, null);
                result += count;

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } else {
            final SelectionBuilder builder = buildSelection(uri, match);
            result = builder.where(selection, selectionArgs).delete(db);

            // Delete notifies whatever the row count, zero included, and does not read the notify
            // parameter.
            notifyChange(uri, false);
        }

        return result;
    }

    /**
     * Every operation applies through this provider inside one transaction, and results is passed
     * along so an operation can refer back to an earlier result. If any operation throws,
     * endTransaction runs without setTransactionSuccessful and all earlier writes roll back.
     * Notifications already sent by insert, update or delete are not withdrawn.
     */
    @Override
    public ContentProviderResult[] applyBatch(final ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        db.beginTransaction();

        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) results[i] = operations.get(i).apply(this, results, i);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }
}
