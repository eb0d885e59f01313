/*
 * Closed set of app states; only RecoverableError carries data, its error code string.
 */
package fi.selbenix.maggio.library

sealed interface AppState {
    data object Uninitialized : AppState
    data object Waiting : AppState
    data object Ok : AppState
    data class RecoverableError(val errorCode: String) : AppState
    data object SdCardMissing : AppState
}
