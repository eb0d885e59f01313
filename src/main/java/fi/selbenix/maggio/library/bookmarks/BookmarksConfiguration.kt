package fi.selbenix.maggio.library.bookmarks

/**
 * The app config's "maggio_bookmarks" section. Its presence turns the issue page bookmarks on;
 * [url] is the bookmarks service of the signed-in user.
 */
class BookmarksConfiguration {
    var url: String? = null
}
