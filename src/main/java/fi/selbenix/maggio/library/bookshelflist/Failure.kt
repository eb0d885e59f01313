package fi.selbenix.maggio.library.bookshelflist

/**
 * Why a list service request failed.
 */
sealed class Failure(val operation: Operation, message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** No answer came. */
    class NetworkError(operation: Operation, cause: Throwable) : Failure(operation, "network error in $operation", cause)

    /** The answer's status was not a success. */
    class BadStatus(operation: Operation, val statusCode: Int) : Failure(operation, "status $statusCode for $operation")

    /** The answer could not be read. */
    class BadData(operation: Operation, cause: Exception) : Failure(operation, "bad data for $operation", cause)
}
