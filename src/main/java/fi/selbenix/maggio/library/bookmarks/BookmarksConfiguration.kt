package fi.selbenix.maggio.library.bookmarks

/**
 * The app config's "maggio_bookmarks" section. Its presence turns the issue page bookmarks on; no
 * member of it is read yet.
 */
class BookmarksConfiguration
