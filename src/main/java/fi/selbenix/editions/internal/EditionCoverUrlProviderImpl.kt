/*
 * Builds a cover image URL for an edition by looking up the issue's cover URL in the catalog and
 * passing it to the scaled-image URL builder in fit mode, with the bounding box as the target
 * size.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.IntSize
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.editions.EditionCoverUrlProvider
import fi.selbenix.editions.internal.catalog.IssueCatalog
import java.net.URL
import java.util.UUID

internal class EditionCoverUrlProviderImpl(val issueCatalog: IssueCatalog) : EditionCoverUrlProvider {
    override fun coverUrlForEdition(editionId: UUID, boundingBoxSize: IntSize): URL? {
        val originalImageUrl: String? = issueCatalog.issue(editionId)?.coverImageUrl

        // An edition missing from the catalog, or one with no cover URL, yields null rather than a
        // URL.
        originalImageUrl ?: return null

        // The image is fitted inside the bounding box without changing its aspect ratio
        val newImageSize = boundingBoxSize

        val newUrl = ScaledImageUrlProvider.scaledImageUrl(
            originalImageUrl = originalImageUrl,
            size = newImageSize,
            scaleFactor = 1,
            mode = ScaledImageUrlProvider.ScaledImageMode.FIT
        )

        return URL(newUrl)
    }

}
