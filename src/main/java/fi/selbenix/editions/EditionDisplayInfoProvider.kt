package fi.selbenix.editions

import java.util.UUID

/** Gives what the UI shows of an edition (cover size, title, dates). */
interface EditionDisplayInfoProvider {
    fun displayInfoForEdition(editionId: UUID): EditionDisplayInfo?
}
