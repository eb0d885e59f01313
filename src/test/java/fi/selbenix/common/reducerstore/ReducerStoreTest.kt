/*
 * Checks that ReducerStore feeds an effect's result back through the reducer as a new command,
 * even when the effect calls back from another thread. On Load the reducer adds a loading marker
 * and returns an effect. On Loaded it drops the marker and appends the items. After one idle of
 * the main looper, the state and the emitted values must show both steps in order.
 */
package fi.selbenix.common.reducerstore

import android.app.Application
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReducerStoreTest {
    private sealed class Command {
        object Load : Command()
        data class Loaded(val items: List<String>) : Command()
    }

    @Test
    fun effectResultsFromAnotherThreadComeBackAsActionsInOrder() {
        // Load starts background work whose result returns to the store as Loaded.
        val reducer = Reducer<List<String>, Command> { state, command ->
            when (command) {
                is Command.Load -> (state + "loading") to listOf(Effect { callback ->
                    Thread { callback(Command.Loaded(listOf("a", "b"))) }.apply { start(); join() }
                })
                is Command.Loaded -> (state - "loading" + command.items) to emptyList()
            }
        }
        val store = ReducerStore(emptyList(), reducer, Looper.getMainLooper())
        val emitted = mutableListOf<List<String>>()
        store.valueObservable.subscribe { emitted += it }

        store.send(Command.Load)
        // The effect joins its thread before returning, so the callback has already sent Loaded
        // when this single idle runs.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("a", "b"), store.currentValue)
        assertEquals(listOf(listOf("loading"), listOf("a", "b")), emitted)
    }
}
