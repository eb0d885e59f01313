package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import java.util.concurrent.ConcurrentHashMap

/**
 * The injection contexts of the pages the app's web views show, by uuid: a page URL names its
 * context ("injectionContext-<uuid>/"), so the page's scripts can be handed it.
 */
object InjectionContextProvider {
    val contexts: MutableMap<String, PurchaseFlowViewPresenter.InjectionContext> = ConcurrentHashMap()
}
