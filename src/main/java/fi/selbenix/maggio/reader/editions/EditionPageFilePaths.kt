package fi.selbenix.maggio.reader.editions

/** The files of one page of a downloaded issue that the page renderer reads. */
data class EditionPageFilePaths(
    val mdfPath: String,
    val bitmapStorePath: String,
    val textStorePath: String,
    val commonBitmapPath: String,
    val thumbnailPath: String,
)
