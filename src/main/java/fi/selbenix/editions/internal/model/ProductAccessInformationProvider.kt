/*
 * Keeps the latest product access information in one process-wide slot and notifies a single
 * listener on every change.
 */
package fi.selbenix.editions.internal.model

/** Holds the product access information of the latest authorization response. */
object ProductAccessInformationProvider {

    interface UpdateListener {
        fun onProductAccessUpdated()
    }

    private var current: ProductAccessInformation? = null
    private var updateListener: UpdateListener? = null

    val productAccessInformation: ProductAccessInformation?
        get() = current

    /**
     * Notifies even when the value is null or unchanged.
     */
    fun setProductAccessInformation(productAccessInformation: ProductAccessInformation?) {
        current = productAccessInformation
        updateListener?.onProductAccessUpdated()
    }

    /**
     * A second call replaces the first listener, and null stops notifications.
     */
    fun setUpdateListener(listener: UpdateListener?) {
        updateListener = listener
    }
}
