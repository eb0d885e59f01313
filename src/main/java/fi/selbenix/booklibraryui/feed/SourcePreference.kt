package fi.selbenix.booklibraryui.feed

/** Where content is read from first: the local copy or the network. */
enum class SourcePreference {
    LOCAL,
    NETWORK
}
