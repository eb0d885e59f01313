/*
 * Keeps a reading list as items or bare book guids and lazily builds whichever form is missing
 * from the other, caching it for later reads.
 */
package fi.selbenix.booklibraryui.model

import com.google.gson.annotations.SerializedName
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListItem
import fi.selbenix.common.Guid
import java.util.Date

data class ReadingList(

	private var _items: List<ReadingListItem>?,

	@field:SerializedName("bookGuids")
	private var _bookGuids: List<Guid>? = null,
) {
	val bookGuids: List<Guid>
		get() {
			// When neither field is set this returns an empty list, and caches that empty list
			// too.
			return _bookGuids ?: (_items?.map { it.guid } ?: emptyList()).also { _bookGuids = it }
		}

	val items: List<ReadingListItem>
		get() {
			return _items ?: run {
				// All items derived from the guids share the same timestamp
				val date = Date()
				(_bookGuids?.map {
					ReadingListItem(it, date)
				} ?: emptyList()).also { _items = it }
			}
		}
}
