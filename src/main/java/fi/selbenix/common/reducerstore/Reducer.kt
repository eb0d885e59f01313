package fi.selbenix.common.reducerstore

import fi.selbenix.common.Log

/**
 * A pure state transition: from the current value and an action, the new value and the effects
 * (async work whose results come back as actions) to start.
 */
class Reducer<Value, Action>(val run: (Value, Action) -> Pair<Value, List<Effect<Action>>>)

/**
 * [debug] allows for debugging for a reducer where a function is called after the reducer's execution
 * with the current action and the returned value.
 *
 * @param f - Function which gets current Action & Value.
 *
 * @return [Reducer] whose effects start with one that calls [f].
 */
fun <Value, Action> Reducer<Value, Action>.debug(f: (Action, Value) -> Unit): Reducer<Value, Action> {
    return Reducer { given0, given1 ->
        val (newValue, effects) = run(given0, given1)

        // Copying leaves the wrapped reducer's list unchanged, and index 0 puts this effect first.
        newValue to effects.toMutableList().apply {
            // Never calls its callback, so no action follows. f runs only when the effect runs,
            // not during reduction.
            Effect<Action> {
                f(given1, newValue)
            }.let { effect -> add(0, effect) }
        }
    }
}

/**
 * [logging] logs each reducer run with its action and resulting value.
 *
 * @return [Reducer] whose effects start with one that logs the run.
 */
fun <Value, Action> Reducer<Value, Action>.logging(): Reducer<Value, Action> {
    return Reducer { given0, given1 ->
        val (newValue, effects) = run(given0, given1)

        newValue to effects.toMutableList().apply {
            // Like debug, this logs only when run and dispatches nothing.
            Effect<Action> {
                Log.debug(
                    """Reducer run:
                    |Action: $given1
                    |Value: $newValue
                    |------------------------------------------
                    """.trimMargin()
                )
            }.let { effect -> add(0, effect) }
        }
    }
}
