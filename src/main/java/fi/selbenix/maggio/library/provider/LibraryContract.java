/*
 * Defines the URIs, MIME types and column names shared by the library content provider, its
 * database helper and its clients. The authority is read once from the deployment singleton when
 * the interface is first loaded, and every URI here is built on it: remote_issues for the table,
 * remote_issues/products for the grouped product listing, remote_issues/<guid> for one issue and
 * remote_issues/tag/<tag> for one product. RemoteIssues also holds the projection and index
 * constants for the product listing, whose positions must stay aligned. It also has a helper that
 * nulls an issue's process state through a ContentResolver.
 */
package fi.selbenix.maggio.library.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

import fi.selbenix.maggio.library.LibraryDeployment;

public interface LibraryContract {
    String CONTENT_AUTHORITY = LibraryDeployment.INSTANCE.getAuthority();
    Uri    BASE_CONTENT_URI  = Uri.parse("content://" + CONTENT_AUTHORITY);

    String PATH_ALL = "all";
    /**
     * Matched by the provider as ALL_TABLES; only delete handles it, and there it removes every
     * remote issue row.
     */
    Uri    ALL      = BASE_CONTENT_URI.buildUpon()
                            .appendPath(PATH_ALL)
                            .build();

    String PATH_REMOTE_ISSUES = "remote_issues";

    String PATH_TAG = "tag";

    String PATH_PRODUCTS = "products";

    /**
     * Read by the provider's insert and update: an explicit notify=false on the URI skips the
     * change notification, and an absent parameter counts as true.
     */
    String QUERY_PARAM_NOTIFY = "notify";

    /**
     * Column names of the remote_issues table; LibraryDatabase builds its schema from these, so a
     * new name here also needs a column in onCreate and an upgrade step.
     */
    interface RemoteIssueColumns {
        String GUID = "guid";

        String PACKAGE_VERSION = "package_version";

        String NAME = "name";

        String PRODUCT_NAME = "product_name";

        String PRODUCT_TAG = "product_tag";

        String PUBLISHED_AT = "published_at";

        String CREATED_AT = "created_at";

        String UPDATED_AT = "updated_at";

        /** Whether the remote issue is published or not */
        String PUBLISHED = "published";

        String VARIANT_NAME = "variant_name";

        String ARCHIVE_SIZE = "archive_size";

        String ARCHIVE_URL = "archive_url";

        String ENCRYPTION_IV  = "encryption_iv";

        String ENCRYPTION_KEY = "encryption_key";

        String METADATA_SIZE = "metadata_size";

        String METADATA_URL = "metadata_url";

        String SOURCE_HASH = "source_hash";

        String SOURCE_SIZE = "source_size";

        String METADATA_VERSION = "metadata_version";

        String PROCESS_PROGRESS = "process_progress";

        String PROCESS_MAX = "process_max";

        String PROCESS_STATE = "process_state";

        String BATCH_ID = "batch_id";

        String SINGLE_PRODUCT_ID = "single_product_id";

        String BUNDLE_PRODUCT_ID = "bundle_product";

        String ENCRYPTION_SOURCE_IV = "encryption_source_iv";

        String SUBSCRIPTION_PRODUCT_IDS = "subscription_product_ids";

        String PURCHASES_DESCRIPTION = "purchases_description";

        String DESCRIPTION = "description";

        String COVER_IMAGE_URL = "cover_image_url";

        String COVER_IMAGE_SIZE = "cover_image_size";

        String IS_AVAILABLE_FREE = "is_available_free";
    }

    /**
     * A minimal representation of columns in a remote_issue entity.
     */
    final class RemoteIssues implements RemoteIssueColumns, BaseColumns {
        /**
         * Returned by the provider's getType for the table URI, while CONTENT_ITEM_TYPE is
         * returned for a single guid URI.
         */
        public static final String CONTENT_TYPE      = "vnd.android.cursor.dir/vnd.maggio.remote_issue";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.maggio.remote_issue";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                                                              .appendPath(PATH_REMOTE_ISSUES)
                                                              .build();

        /**
         * Queries on this URI return one row per product tag and name, with columns laid out as in
         * ProductsQuery.PROJECTION.
         */
        public static final Uri PRODUCTS_URI = CONTENT_URI.buildUpon()
                                                          .appendPath(PATH_PRODUCTS)
                                                          .build();

        public static Uri buildRemoteIssueUri(String guid) {
            return CONTENT_URI.buildUpon()
                              .appendPath(guid)
                              .build();
        }

        /**
         * Example: tag news gives .../remote_issues/tag/news, and getTag returns news because it
         * is the last segment.
         */
        public static Uri buildByProductTagUri(final String productTag) {
            return CONTENT_URI.buildUpon()
                              .appendPath(PATH_TAG)
                              .appendPath(productTag)
                              .build();
        }

        /**
         * Both getters return the last path segment, so each one is only meaningful for the URI
         * shape its builder produces; on the table URI they would return remote_issues.
         */
        public static final String getGuid(Uri uri) {
            return uri.getLastPathSegment();
        }

        public static final String getTag(Uri uri) {
            return uri.getLastPathSegment();
        }

        /**
         * Column list for the products query, which groups rows by product tag and name. count(*)
         * gives the number of issues in each group and max(published_at) the latest publish time;
         * in SQLite, with a single max() aggregate, the other plain columns are taken from the row
         * holding that maximum.
         */
        public interface ProductsQuery {
            String[] PROJECTION = new String[] {
                    RemoteIssueColumns.PRODUCT_TAG,
                    RemoteIssueColumns.PRODUCT_NAME,
                    "count(*) as count",
                    "max(published_at)",
                    BaseColumns._ID,
                    RemoteIssueColumns.NAME,
                    RemoteIssueColumns.GUID,
                    RemoteIssueColumns.PROCESS_MAX,
                    RemoteIssueColumns.PROCESS_PROGRESS,
                    RemoteIssueColumns.PROCESS_STATE,
                    RemoteIssueColumns.ENCRYPTION_IV,
                    RemoteIssueColumns.SINGLE_PRODUCT_ID,
                    RemoteIssueColumns.BUNDLE_PRODUCT_ID,
                    RemoteIssueColumns.ENCRYPTION_SOURCE_IV,
                    RemoteIssueColumns.SUBSCRIPTION_PRODUCT_IDS,
                    RemoteIssueColumns.PURCHASES_DESCRIPTION,
                    RemoteIssueColumns.DESCRIPTION,
                    RemoteIssueColumns.COVER_IMAGE_URL,
                    RemoteIssueColumns.COVER_IMAGE_SIZE,
                    RemoteIssueColumns.IS_AVAILABLE_FREE,
            };

            /**
             * Cursor indices into PROJECTION; each must equal its column's position there, so
             * inserting a column means renumbering every index after it. PLACEHOLDER_VALUE reads
             * the _ID column at position 4.
             */
            int PRODUCT_TAG = 0;
            int PRODUCT_NAME = 1;
            int COUNT = 2;
            int LAST_PUBLISHED_AT = 3;
            int PLACEHOLDER_VALUE = 4;

            int NAME = 5;
            int GUID = 6;
            int PROCESS_MAX = 7;
            int PROCESS_VALUE = 8;
            int PROCESS_STATE = 9;
            int IV = 10;
            int SINGLE_PRODUCT_ID = 11;
            int BUNDLE_PRODUCT_ID = 12;
            int SOURCE_IV = 13;
            int SUBSCRIPTION_PRODUCT_IDS = 14;
            int PURCHASES_DESCRIPTION = 15;
            int DESCRIPTION = 16;
            int COVER_IMAGE_URL = 17;
            int COVER_IMAGE_SIZE = 18;
            int IS_AVAILABLE_FREE = 19;

            /**
             * Used by the provider when the caller gives no sort order; it sorts on the count(*)
             * alias so the product with the most issues comes first.
             */
            String DEFAULT_SORT = "count desc";
        }

        /**
         * Writes NULL into process_state on every row the URI selects. The update goes through the
         * provider, so observers are notified unless the URI carries notify=false.
         */
        public static void clearProcessState(final ContentResolver contentResolver, final Uri updateIssueUri) {
            ContentValues values = new ContentValues(1);
            values.put(PROCESS_STATE, (String) null);
            contentResolver.update(updateIssueUri, values, null, null);
        }
    }
}
