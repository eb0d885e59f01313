package fi.selbenix.common.playservices

/**
 * The app set ID of this device (shared by the publisher's apps) and its scope (app or
 * developer); empty when Play services cannot give one.
 */
data class AppSetInfo(val identifier: String?, val scope: Int) {
    companion object {
        /** Scope value of an empty AppSetInfo; Play services' scopes are 1 (app) and 2 (developer). */
        private const val SCOPE_UNKNOWN = 0

        @JvmStatic
        fun empty(): AppSetInfo = AppSetInfo(null, SCOPE_UNKNOWN)
    }
}
