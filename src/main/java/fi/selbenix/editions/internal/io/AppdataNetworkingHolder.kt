package fi.selbenix.editions.internal.io

import fi.selbenix.common.interfaces.AppdataNetworking

/** The app data networking that editions requests go through, set where the app sets up editions. */
object AppdataNetworkingHolder {

    /** The holder itself, for callers that reach it the way Java does. */
    val INSTANCE: AppdataNetworkingHolder
        get() = this

    lateinit var appdataNetworking: AppdataNetworking
}
