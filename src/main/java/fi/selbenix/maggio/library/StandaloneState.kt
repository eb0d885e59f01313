package fi.selbenix.maggio.library

import fi.selbenix.rxjava.subjects.BehaviorSubject

/**
 * The launch state of the app, observed by the launch screen.
 */
class StandaloneState {
    val state: BehaviorSubject<AppState> = BehaviorSubject.createDefault(AppState.Uninitialized)

    fun setSdCardMissing() = state.onNext(AppState.SdCardMissing)

    fun setWaitingForAppconfig() = state.onNext(AppState.Waiting)

    fun onAppInitializationFailed(code: String) = state.onNext(AppState.RecoverableError(code))

    fun onAppReadyToLaunch() = state.onNext(AppState.Ok)

    fun reset() = state.onNext(AppState.Uninitialized)

    /**
     * A new app instance is being initialized: the app waits until it reports ready.
     */
    @Suppress("UNUSED_PARAMETER")
    fun update(app: StandaloneApp) = state.onNext(AppState.Waiting)
}
