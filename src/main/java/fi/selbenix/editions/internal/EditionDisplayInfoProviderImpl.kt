/*
 * Maps a catalog issue onto the display info of an edition by copying its name, description,
 * publish and download dates and free flag. An edition id the catalog does not know yields null.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.IntSize
import fi.selbenix.editions.EditionDisplayInfo
import fi.selbenix.editions.EditionDisplayInfoProvider
import fi.selbenix.editions.internal.catalog.IssueCatalog
import java.util.UUID

internal class EditionDisplayInfoProviderImpl(val issueCatalog: IssueCatalog) : EditionDisplayInfoProvider {
    override fun displayInfoForEdition(editionId: UUID): EditionDisplayInfo? {
        val issue = issueCatalog.issue(editionId) ?: return null
        // A missing cover size becomes 0 by 0, so the display info always carries a size.
        val coverSize = issue.coverImageSize ?: IntSize(0, 0)
        return EditionDisplayInfo(
            coverSize = coverSize,
            title = issue.name,
            description = issue.description,
            date = issue.publishDate,
            downloadDate = issue.downloadDate,
            isFree = issue.isAvailableFree
        )
    }
}
