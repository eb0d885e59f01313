/*
 * Parses and validates issue-bookmark push data and derives its notification id.
 * isValidIssueBookmark is a key-presence test used for routing, while create does the real parse
 * and returns null on any failure, so presenters call create and stop on null. A bookmark names
 * its issue by guid or by title, and titleKeys also requires a product tag.
 */
package fi.selbenix.maggio.library.notifications

import fi.selbenix.common.Log
import fi.selbenix.common.notifications.PushNotificationDataHandlerDataKeyProvider

internal class NotificationIssueBookmarkDescription private constructor(
    data: Map<String, String>,
) {
    val body = data[KEY_BODY]
    val issueGuid = data[KEY_ISSUE_GUID]
    val issueTitle = data[KEY_ISSUE_TITLE]
    val issueProductTag = data[KEY_ISSUE_PRODUCT_TAG]
    /**
     * A non-numeric page throws NumberFormatException here, which create catches just like a
     * failed check below.
     */
    val issuePage = data[KEY_ISSUE_PAGE]?.toInt()

    init {
        // An issue is identified either by its guid or by its title
        check(body != null && (issueGuid != null || issueTitle != null) && issuePage != null)
    }

    /**
     * Title-only bookmarks use the title's hash for the guid part, so title bookmarks for
     * different issues on the same page get different ids.
     */
    val notificationIdentifier: Int
        get() = ((issueGuid ?: issueTitle)?.hashCode() ?: 0) xor (issuePage?.hashCode() ?: 0)

    companion object : PushNotificationDataHandlerDataKeyProvider {
        const val KEY_BODY = "body"
        const val KEY_ISSUE_GUID = "issue-guid"
        const val KEY_ISSUE_PAGE = "issue-page"
        const val KEY_ISSUE_TITLE = "issue-title"
        const val KEY_ISSUE_PRODUCT_TAG = "issue-product-tag"
        const val KEY_TASK_ID = "task_id"

        fun isValidIssueBookmark(data: Map<String, String>): Boolean {
            // Both key sets include task_id, so data without it is rejected here even though the
            // constructor never reads it. Only the presence of keys is checked, not their values.
            val validIds = data.keys.containsAll(idKeys)
            val validTitles = data.keys.containsAll(titleKeys)
            return validIds || validTitles
        }

        fun create(data: Map<String, String>): NotificationIssueBookmarkDescription? {
            return try {
                NotificationIssueBookmarkDescription(data)
            } catch (e: Exception) {
                Log.error(e)
                null
            }
        }

        // The full set of keys this class understands, exposed through
        // PushNotificationDataHandlerDataKeyProvider.
        override val dataKeys = listOf(
            KEY_BODY,
            KEY_ISSUE_GUID,
            KEY_ISSUE_PAGE,
            KEY_ISSUE_TITLE,
            KEY_ISSUE_PRODUCT_TAG,
            KEY_TASK_ID,
        )

        private val idKeys = listOf(
            KEY_BODY,
            KEY_ISSUE_GUID,
            KEY_ISSUE_PAGE,
            KEY_TASK_ID,
        )

        private val titleKeys = listOf(
            KEY_BODY,
            KEY_ISSUE_TITLE,
            KEY_ISSUE_PRODUCT_TAG,
            KEY_ISSUE_PAGE,
            KEY_TASK_ID,
        )
    }
}
