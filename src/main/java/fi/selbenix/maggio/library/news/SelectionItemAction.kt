package fi.selbenix.maggio.library.news

/**
 * What a tap on a feed item or a link led to: something was presented (an article, an edition),
 * the app navigated (a section, a sign-in view), the item handled it in place (a saved-article
 * toggle, an action), or nothing took it.
 */
enum class SelectionItemAction {
    PRESENTED,
    NAVIGATION_HANDLED,
    INTERACTION_HANDLED,
    NOT_HANDLED,
}
