package fi.selbenix.booklibraryui

/** The forms a book can be read or listened in. */
enum class BookType {
    EPUB,
    AUDIOBOOK,
    EDITION
}
