package fi.selbenix.editions

/** Why an edition could not be opened. */
enum class OpenError {
    /** No such edition in the feed. */
    NOT_FOUND,
    /** The edition is not downloaded (or not unpacked) yet. */
    NOT_DOWNLOADED,
    /** The edition's files could not be read. */
    INVALID_CONTENT,
}
