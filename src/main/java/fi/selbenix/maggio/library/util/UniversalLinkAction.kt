package fi.selbenix.maggio.library.util

/** What [UniversalLinkOpener.tryToOpenUniversalLink] did with a link. */
enum class UniversalLinkAction {
    ARTICLE_PRESENTED,
    EDITION_PRESENTED,
    SECTION_NAVIGATION,
    SIGN_IN,
    REGISTER_USER,
    PURCHASE_FLOW,
    NOT_HANDLED,
}
