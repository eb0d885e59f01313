package fi.selbenix.maggio.library.billing

/**
 * A store product as the paywall pages show it: its identifier and the user's purchase state.
 */
data class SimpleIapProduct(val id: String, val state: State) {
    enum class State {
        UNKNOWN,
        PURCHASING,
        PURCHASED,
        PURCHASE_ERROR,
    }
}
