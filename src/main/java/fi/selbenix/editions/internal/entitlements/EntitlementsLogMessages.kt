package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.Log

/** An entitlements request that sent credentials failed with an error nothing handles. */
internal class UnhandledAuthenticationErrorMessage(private val result: DistNetworkGateway.Result) : Log.LogMessage {
    override fun message(): String = "Unhandled entitlements error after authentication: ${result.error}"
}

/** An anonymous entitlements request failed with an error nothing handles. */
internal class UnhandledErrorMessage(private val result: DistNetworkGateway.Result) : Log.LogMessage {
    override fun message(): String = "Unhandled entitlements error: ${result.error}"
}

internal object MissingEntitlementsMessage : Log.LogMessage {
    override fun message(): String = "Authorization response has no entitlements"
}
