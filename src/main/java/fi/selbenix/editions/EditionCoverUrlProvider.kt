package fi.selbenix.editions

import fi.selbenix.common.IntSize
import java.net.URL
import java.util.UUID

/** Gives the URL of an edition's cover image scaled to fit a bounding box. */
interface EditionCoverUrlProvider {
    fun coverUrlForEdition(editionId: UUID, boundingBoxSize: IntSize): URL?
}
