package fi.selbenix.maggio.library.ads

import fi.selbenix.common.AdViewContainer

/**
 * The ad views of a section front by banner id, so that a banner scrolled away and back (or laid
 * out again) shows the same ad view rather than a new ad.
 */
class FrontSectionBannerAdStorage {
    private val views = LinkedHashMap<String, AdViewContainer>()

    val adViews: Collection<AdViewContainer>
        get() = views.values.toList()

    operator fun get(bannerId: String): AdViewContainer? = views[bannerId]

    operator fun set(bannerId: String, view: AdViewContainer) {
        views[bannerId] = view
    }

    /** Forgets and disposes every view. */
    fun clear() {
        val all = views.values.toList()
        views.clear()
        all.forEach { it.dispose() }
    }
}
