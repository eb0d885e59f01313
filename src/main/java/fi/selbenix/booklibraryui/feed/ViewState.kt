package fi.selbenix.booklibraryui.feed

/** What a content screen shows: a spinner, its content or an error. */
enum class ViewState {
    LOADING,
    CONTENT,
    ERROR
}
