package fi.selbenix.booklibraryui.readinglist.sync

import fi.selbenix.booklibraryui.model.ReadingList

data class ReadingListResponse(val items: List<ReadingListItem>?) {
    /**
     * Returns a ReadingList object from the response.
     */
    val readingList: ReadingList
        get() {
            // A response with no items gives an empty reading list.
            return ReadingList(items ?: listOf())
        }
}
