package fi.selbenix.maggio.library.news

/**
 * The kind of purchase flow a paywall page is opened for; [value] is the name the page is given.
 */
enum class PurchaseFlowType(val value: String) {
    PURCHASE("purchase"),
}
