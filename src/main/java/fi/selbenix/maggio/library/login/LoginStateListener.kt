/*
 * Callback LoginStateProvider calls with the new state when sign-in flips.
 */
package fi.selbenix.maggio.library.login

interface LoginStateListener {
    fun onLoginStateChanged(isLoggedIn: Boolean)
}
