package fi.selbenix.maggio.library.entitlements

import fi.selbenix.maggio.library.UserProfile

/**
 * The user's token kept in the user profile (the token the sign-in hands back).
 */
class DistFreeTokenGateway(private val userProfile: UserProfile) : TokenGateway {
    override var token: String?
        get() = userProfile.distfreeToken
        set(value) {
            userProfile.distfreeToken = value
        }
}
