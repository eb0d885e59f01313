/*
 * Holds one of three load states, starting at WAITING, and publishes each change both through a
 * StateFlow and to plain callbacks registered with addListener.
 */
package fi.selbenix.booklibraryui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Whether the library's content is there: waited for, ready or failed to load. Listeners run on change. */
class ContentState {
    enum class State {
        WAITING,
        READY,
        FAILED
    }

    private val stateFlow = MutableStateFlow(State.WAITING)
    private val listeners = mutableListOf<(State) -> Unit>()

    val state: State
        get() = stateFlow.value

    val contentStateFlow: StateFlow<State> = stateFlow.asStateFlow()

    fun addListener(listener: (State) -> Unit) {
        listeners += listener
    }

    fun removeListener(listener: (State) -> Unit) {
        listeners -= listener
    }

    fun onContentReady() = update(State.READY)

    fun onContentFetchFailed() = update(State.FAILED)

    fun onContentWaitingForUpdate() = update(State.WAITING)

    /**
     * Setting the current state again does nothing, so listeners hear only real changes; they are
     * called over a copy of the list, so a listener may remove itself while being notified.
     */
    private fun update(state: State) {
        if (stateFlow.value == state) {
            return
        }
        stateFlow.value = state
        listeners.toList().forEach { it(state) }
    }
}
