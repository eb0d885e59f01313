package fi.selbenix.editions

/** Why an edition could not be downloaded. */
enum class EditionsError {
    /** The user may not read the edition. */
    NO_ACCESS,
    CANCELLED,
    /** The edition's download info, files or unpacking failed. */
    DOWNLOAD_FAILED,
}
