package fi.selbenix.maggio.reader.editions.ads

/** Hands out the next dynamic ad flight to show between spreads, or null when there is none. */
interface EditionsDynamicAdProviderInterface {
    fun nextFlight(): Any?
}
