package fi.selbenix.maggio.library.notifications

/** The kinds of request sent to the push registration endpoint. */
enum class RequestType {
    REGISTER,
    DEREGISTER,
}
