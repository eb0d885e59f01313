/*
 * Keeps the reading list in memory and writes its book GUIDs to private shared preferences, then
 * restores them at construction so the list survives restarts. Only GUIDs are stored, so every
 * restored item gets the restore time as its date.
 */
package fi.selbenix.booklibraryui

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.booklibraryui.model.ReadingList
import fi.selbenix.booklibraryui.model.ReadingListHost
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListItem
import fi.selbenix.common.Guid
import java.util.Date

class DefaultReadingListHost(context: Context) : ReadingListHost {

    private val preferences: SharedPreferences =
        context.getSharedPreferences("prefs_reading_list", Context.MODE_PRIVATE)

    private var readingList: ReadingList? = null

    override fun emptyListPlaceholder() = null
    override fun onEmptyListPlaceholderButtonClicked() {
    }

    override fun readingList() = readingList

    override fun onDidUpdateReadingList(list: ReadingList, previous: ReadingList?) {
        preferences.edit()
            .putStringSet("reading_list_guids", list.bookGuids.map { guid -> guid.toString() }.toSet())
            .apply()
        readingList = list
    }

    init {
        preferences.getStringSet("reading_list_guids", setOf())
            ?.mapNotNull { Guid.newGuid(it) }
            ?.let {
                // One timestamp is shared by all restored items because no per-item date is saved.
                val date = Date()
                readingList =
                    ReadingList(it.map { guid -> ReadingListItem(guid, date) })
            }
    }

}
