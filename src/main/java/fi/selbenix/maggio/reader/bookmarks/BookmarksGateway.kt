package fi.selbenix.maggio.reader.bookmarks

/** Where the reader keeps page bookmarks of issues (the app's bookmarks provider implements it). */
interface BookmarksGateway {

    /** Told whether a bookmark request succeeded. */
    interface BookmarksGatewayCallback {
        fun onRequestFinished(success: Boolean)
    }

    /** Bookmarks the page [pageNumber] of the issue [issueUuid]. */
    fun addBookmark(pageNumber: Int, issueUuid: String, callback: BookmarksGatewayCallback?)

    /** Removes the bookmark of the page [pageNumber] of the issue [issueUuid]. */
    fun removeBookmark(pageNumber: Int, issueUuid: String, callback: BookmarksGatewayCallback?)
}
