package fi.selbenix.common.interfaces

/**
 * Work that was started and can be stopped before it completes.
 */
interface Cancelable {
    fun cancel()
}
