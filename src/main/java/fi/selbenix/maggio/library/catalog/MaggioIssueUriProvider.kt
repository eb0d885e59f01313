/*
 * Maps a catalog entry to the remote issue URI that LibraryContract builds from the entry's guid.
 */
package fi.selbenix.maggio.library.catalog

import android.net.Uri

import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.maggio.library.provider.LibraryContract

object MaggioIssueUriProvider {
    fun uriForIssue(issue: CatalogEntry): Uri {
        return LibraryContract.RemoteIssues.buildRemoteIssueUri(issue.guid)
    }
}
