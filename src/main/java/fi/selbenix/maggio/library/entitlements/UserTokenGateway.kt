/*
 * Keeps the token in the configured profile's authorization value with a "MaggioBearer " prefix,
 * removing the prefix on read; configure must run first, or the lateinit profile throws.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.maggio.library.UserProfile

internal object UserTokenGateway : TokenGateway {
    private lateinit var userProfile: UserProfile

    fun configure(userProfile: UserProfile) {
        this.userProfile = userProfile
    }

    override var token: String?
        get() = userProfile.authorization?.replace("MaggioBearer ", "")
        set(value) {
            userProfile.authorization = value?.let { "MaggioBearer $it" }
        }
}
