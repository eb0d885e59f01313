/*
 * Runs one-time cleanups of stale library data, each guarded by a boolean flag in the default
 * shared preferences. One step deletes the issues JSON file and clears the stored etag. The other
 * deletes the whole library database and clears the etag. The flags persist, so each step runs at
 * most once unless preferences are cleared.
 */
package fi.selbenix.maggio.library

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import fi.selbenix.common.Log
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.maggio.library.provider.LibraryDatabase
import java.io.File

/**
 * Keeps all of the code to clean up database and data structures that are not relevant anymore
 */
class VersionChecks(
    private val context: Context,
    private val issuesEtagStore: IssuesEtagStore,
    private val issuesJsonFile: File
) {
    /**
     * Assigned in the init block, which runs during construction, before any method can read the
     * flags.
     */
    private val preferences: SharedPreferences

    private val hasDistV3: Boolean
        get() = preferences.getBoolean("has_dist_v3_2", false)

    fun performClearEtagAndIssuesJsonFor201911039() {
        if (didClearEtagAndIssuesJsonFor201911039) {
            return
        }
        // The flag is written only after the file and etag are cleared, so an interrupted run is
        // repeated on the next call.
        issuesJsonFile.delete()
        issuesEtagStore.setEtag(null)
        setDidClearEtagAndIssuesJsonFor201911039()
    }

    fun performDatabaseChecks() {
        deleteIssuesIfNotOnDistV3()
    }

    private fun deleteIssuesIfNotOnDistV3() {
        if (hasDistV3) {
            return
        }
        // Here the flag is written before the database is deleted, so a failed deletion is not
        // retried.
        setHasDistV3()
        Log.debug { "Dist v3 support not detected, deleting all issues" }
        val deleted = LibraryDatabase.deleteDatabase(context)
        Log.debug { "Database deleted: $deleted" }
        issuesEtagStore.setEtag(null)
    }

    private val didClearEtagAndIssuesJsonFor201911039: Boolean
        get() = preferences.getBoolean("did_clear_etag_and_issues_json_for_201911039", false)

    private fun setDidClearEtagAndIssuesJsonFor201911039() {
        preferences.edit().putBoolean("did_clear_etag_and_issues_json_for_201911039", true).apply()
    }

    private fun setHasDistV3() {
        preferences.edit().putBoolean("has_dist_v3_2", true).apply()
    }


    companion object {
        /**
         * Lets Java callers use VersionChecks.create without going through Companion.
         */
        @JvmStatic
        fun create(context: Context,
                   issuesEtagStore: IssuesEtagStore,
                   issuesJsonFile: File): VersionChecks {
            return VersionChecks(context, issuesEtagStore, issuesJsonFile)
        }
    }

    init {
        preferences = PreferenceManager.getDefaultSharedPreferences(context)
    }
}
