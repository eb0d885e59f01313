package fi.selbenix.common

import android.os.Handler
import android.os.Looper
import fi.selbenix.common.shared.TokenProvider

/**
 * A [TokenProvider] whose underlying provider can be replaced (e.g. after login configuration
 * changes). Requests go to the current provider on the main thread, and completions are
 * delivered on the main thread.
 */
class UpdatableUiTokenProvider(private var tokenProvider: TokenProvider) : TokenProvider {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun setTokenProvider(tokenProvider: TokenProvider) {
        onMain { this.tokenProvider = tokenProvider }
    }

    override val hasToken: Boolean
        get() = tokenProvider.hasToken

    override fun token(
        requestReason: TokenProvider.RequestReason,
        tokenRequestTrigger: TokenProvider.TokenRequestTrigger,
        completion: (String?) -> Unit
    ) {
        onMain {
            tokenProvider.token(requestReason, tokenRequestTrigger) { token ->
                onMain { completion(token) }
            }
        }
    }

    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }
}
