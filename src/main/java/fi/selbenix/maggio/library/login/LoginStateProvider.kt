package fi.selbenix.maggio.library.login

import fi.selbenix.common.Optional
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.BehaviorSubject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Whether the user is signed in, from the login token: the OAuth2 access token or the entitlements
 * JWT. [currentStateFn] is the token when this is built; each later token arrives through
 * [stateChangeFlow]. A user with a token is signed in.
 */
class LoginStateProvider(
    currentStateFn: String?,
    stateChangeFlow: SharedFlow<Optional<String>>,
    private val refreshStateFn: suspend () -> Unit,
    private val currentUsernameFn: () -> String?,
    private val scope: CoroutineScope,
) {
    private val listeners = mutableListOf<LoginStateListener>()
    private val loginStateSubject = BehaviorSubject.createDefault(currentStateFn != null)

    /** The current login token, null when signed out. */
    var token: String? = currentStateFn
        private set

    val isLoggedIn: Boolean
        get() = token != null

    fun isUserLoggedIn(): Boolean = isLoggedIn

    /** The signed-in user's name, if known. */
    val username: String?
        get() = currentUsernameFn()

    /** The current state at once, then each change. */
    val loginState: Observable<Boolean>
        get() = loginStateSubject.distinctUntilChanged()

    init {
        stateChangeFlow
            .onEach { update(it.value) }
            .launchIn(scope)
    }

    fun addLoginStateListener(listener: LoginStateListener) {
        if (listener !in listeners) listeners.add(listener)
    }

    private fun update(newToken: String?) {
        val wasLoggedIn = isLoggedIn
        token = newToken
        loginStateSubject.onNext(isLoggedIn)
        if (wasLoggedIn != isLoggedIn) {
            listeners.toList().forEach { it.onLoginStateChanged(isLoggedIn) }
        }
    }
}
