package fi.selbenix.maggio.library.bookshelflist

/**
 * A request to the list service.
 */
sealed class Operation {
    /** Adds [item] to [list]; [body] is the item's JSON data, if any. */
    data class Add(val list: String, val item: String, val body: String?) : Operation()
    data class Delete(val list: String, val item: String) : Operation()
    object GetAll : Operation()
}
