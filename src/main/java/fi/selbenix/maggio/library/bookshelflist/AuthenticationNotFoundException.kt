package fi.selbenix.maggio.library.bookshelflist

/** The user has no token, so the list service can't be asked. */
class AuthenticationNotFoundException : Exception("no user token for the list service")
