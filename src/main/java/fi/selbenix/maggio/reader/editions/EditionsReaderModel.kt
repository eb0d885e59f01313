package fi.selbenix.maggio.reader.editions

import androidx.compose.ui.geometry.Rect
import fi.selbenix.maggio.reader.editions.compose.Link
import java.io.File
import java.util.UUID
import org.json.JSONArray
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

        /** [x, y, width, height] as fractions of the page. */
        private fun JSONArray.toRect(): Rect? {
            if (length() != 4) return null
            val x = optDouble(0).toFloat()
            val y = optDouble(1).toFloat()
            return Rect(x, y, x + optDouble(2).toFloat(), y + optDouble(3).toFloat())
        }

        /**
         * Reads a downloaded issue's folder: its metadata lists the pages, each with its page
         * description (mdf), optional bitmap, text and common bitmap stores, thumbnail, links
         * ({"url", "area": [x, y, w, h]}) and crossword ({"area", "rows", "columns"}).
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
                    links = json.optJSONArray("links")?.let { links ->
                        (0 until links.length()).mapNotNull { i ->
                            val link = links.optJSONObject(i) ?: return@mapNotNull null
                            val area = link.optJSONArray("area")?.toRect() ?: return@mapNotNull null
                            Link(link.optString("url").ifEmpty { return@mapNotNull null }, area)
                        }
                    } ?: emptyList(),
                    crossword = json.optJSONObject("crossword")?.let { crossword ->
                        val area = crossword.optJSONArray("area")?.toRect()
                        val rows = crossword.optInt("rows")
                        val columns = crossword.optInt("columns")
                        if (area != null && rows > 0 && columns > 0) Page.Crossword(area, rows, columns) else null
                    },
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
