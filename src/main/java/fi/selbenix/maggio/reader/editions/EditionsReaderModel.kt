package fi.selbenix.maggio.reader.editions

import java.io.File
import java.util.UUID
import org.json.JSONObject

/** An open issue as the reader shows it: its spreads in reading order. */
data class EditionsReaderModel(
    val issueId: UUID,
    val pages: List<Page>,
    val spreads: List<EditionsSpreadModel>,
) {
    /** The index of the spread showing the page of [pageNumber], or -1. */
    fun spreadIndexOfPage(pageNumber: Int): Int =
        spreads.indexOfFirst { spread -> spread.pages.any { it.number == pageNumber } }

    companion object {
        private const val METADATA_FILENAME = "metadata.json"

        /**
         * Reads a downloaded issue's folder: its metadata lists the pages, each with its page
         * description (mdf), optional bitmap, text and common bitmap stores, and thumbnail.
         */
        fun load(issueDir: File): EditionsReaderModel {
            val metadata = JSONObject(File(issueDir, METADATA_FILENAME).readText())
            val pagesJson = metadata.getJSONArray("pages")
            fun path(json: JSONObject, key: String, fallback: String) =
                File(issueDir, json.optString(key, fallback)).path
            val pages = (0 until pagesJson.length()).map { index ->
                val json = pagesJson.getJSONObject(index)
                val number = json.optInt("number", index + 1)
                Page(
                    id = UUID.fromString(json.getString("id")),
                    number = number,
                    paths = EditionPageFilePaths(
                        mdfPath = path(json, "mdf", "pages/$number.mdf"),
                        bitmapStorePath = path(json, "bitmap_store", "bitmaps.store"),
                        textStorePath = path(json, "text_store", "texts.store"),
                        commonBitmapPath = path(json, "common_bitmap", "common.bitmap"),
                        thumbnailPath = path(json, "thumbnail", "pages/$number.png"),
                    ),
                )
            }.sortedBy { it.number }
            return EditionsReaderModel(
                issueId = UUID.fromString(metadata.getString("guid")),
                pages = pages,
                spreads = EditionsSpreadModel.layOut(pages),
            )
        }
    }
}
