package fi.selbenix.common.reducerstore

import fi.selbenix.rxjava.Scheduler

/**
 * Wraps async code for a [Reducer].
 */
class Effect<A> constructor(
    val run: (callback: (A) -> Unit) -> Unit
) {

    fun <B> map(f: (A) -> B): Effect<B> {
        return Effect { callback ->
            this@Effect.run { given ->
                callback(f(given))
            }
        }
    }

    /**
     * Null results of f are dropped, and the callback is skipped for them.
     */
    fun <B : Any> compactMap(f: (A) -> B?): Effect<B> {
        return Effect { callback ->
            this@Effect.run { value ->
                f(value)?.let(callback)
            }
        }
    }

    /**
     * f's effect starts once for each value that this effect delivers.
     */
    fun <B> flatMap(f: (A) -> Effect<B>): Effect<B> {
        return Effect { callback ->
            this@Effect.run { a ->
                f(a).run { b -> callback(b) }
            }
        }
    }

    /**
     * Delivers the result of this effect on the given [Scheduler].
     *
     * @param scheduler [Scheduler] on which the callback is invoked
     * @return [Effect] with its callback bound to a [Scheduler]
     */
    fun receiveOn(scheduler: Scheduler): Effect<A> {
        return Effect { callback ->
            this@Effect.run { value ->
                scheduler.scheduleDirect {
                    callback(value)
                }
            }
        }
    }

    companion object {
        fun <A> action(a: A): Effect<A> {
            // Calls back synchronously, during run.
            return Effect { it(a) }
        }
    }
}
