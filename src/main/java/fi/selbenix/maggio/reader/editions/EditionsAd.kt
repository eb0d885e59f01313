package fi.selbenix.maggio.reader.editions

/**
 * An ad shown between spreads: a dynamic one from the ad server's slot flight, or a static one in
 * the issue (by its id in the ad container, or a slot flight).
 */
sealed class EditionsAd {
    class Dynamic(val slotAdFlight: Any) : EditionsAd()
    class Static(val adId: String?, val containerPath: String, val slotAdFlight: Any?) : EditionsAd()
}
