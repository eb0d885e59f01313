package fi.selbenix.editions

import java.util.UUID

/** Told when an edition's download ends; [error] is null when it is downloaded. */
interface EditionsAction {
    fun completed(error: EditionsError?, uuid: UUID)
}
