/*
 * Builds combined Singles from the project's Single type. The zipToTuple overloads zip two to
 * seven Singles into one Single of a Pair, Triple or TupleN holding their results in argument
 * order. The all function zips a list and subscribes at once, passing the results to a callback.
 * fromClosure adapts a callback-style function into a Single.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.Log
import fi.selbenix.common.utils.Tuple4
import fi.selbenix.common.utils.Tuple5
import fi.selbenix.common.utils.Tuple6
import fi.selbenix.common.utils.Tuple7
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.SingleSource

object Singles {
    /**
     * Arities two and three reuse Kotlin's Pair and Triple; four to seven use the project's Tuple4
     * to Tuple7, so callers destructure by position.
     */
    fun <T1, T2> zipToTuple(s1: Single<T1>, s2: Single<T2>): Single<Pair<T1, T2>> {
        return Single.zip(s1, s2, { o1, o2 -> Pair(o1, o2) })
    }

    fun <T1, T2, T3> zipToTuple(s1: Single<T1>, s2: Single<T2>, s3: Single<T3>): Single<Triple<T1, T2, T3>> {
        return Single.zip(s1, s2, s3, { o1, o2, o3 -> Triple(o1, o2, o3) })
    }

    fun <T1, T2, T3, T4> zipToTuple(
        s1: Single<T1>,
        s2: Single<T2>,
        s3: Single<T3>,
        s4: Single<T4>
    ): Single<Tuple4<T1, T2, T3, T4>> {
        return Single.zip(s1, s2, s3, s4, { o1, o2, o3, o4 -> Tuple4(o1, o2, o3, o4) })
    }

    fun <T1, T2, T3, T4, T5> zipToTuple(
        s1: Single<T1>,
        s2: Single<T2>,
        s3: Single<T3>,
        s4: Single<T4>,
        s5: Single<T5>
    ): Single<Tuple5<T1, T2, T3, T4, T5>> {
        return Single.zip(s1, s2, s3, s4, s5, { o1, o2, o3, o4, o5 -> Tuple5(o1, o2, o3, o4, o5) })
    }

    fun <T1, T2, T3, T4, T5, T6> zipToTuple(
        s1: Single<T1>,
        s2: Single<T2>,
        s3: Single<T3>,
        s4: Single<T4>,
        s5: Single<T5>,
        s6: Single<T6>
    ): Single<Tuple6<T1, T2, T3, T4, T5, T6>> {
        return Single.zip(
            s1,
            s2,
            s3,
            s4,
            s5,
            s6,
            { o1, o2, o3, o4, o5, o6 -> Tuple6(o1, o2, o3, o4, o5, o6) })
    }

    fun <T1, T2, T3, T4, T5, T6, T7> zipToTuple(
        s1: Single<T1>,
        s2: Single<T2>,
        s3: Single<T3>,
        s4: Single<T4>,
        s5: Single<T5>,
        s6: Single<T6>,
        s7: Single<T7>
    ): Single<Tuple7<T1, T2, T3, T4, T5, T6, T7>> {
        return Single.zip(
            s1,
            s2,
            s3,
            s4,
            s5,
            s6,
            s7,
            { o1, o2, o3, o4, o5, o6, o7 -> Tuple7(o1, o2, o3, o4, o5, o6, o7) })
    }

    /**
     * Unlike the overloads, this subscribes immediately and drops the returned handle, so the
     * caller cannot cancel it. block gets the zipped values as an untyped Array<Any?>. Failures
     * are sent to Log.error rather than returned to the caller.
     */
    fun all(singles: List<SingleSource<out Any>>, block: (Array<Any?>) -> Unit) {
        Single.zip(
            singles,
            { a -> block(a) }
        ).subscribe({ }, { Log.error(it) })
    }

    /**
     * Wraps a callback-style closure in a cached Single.
     */
    fun <T: Any?> fromClosure(closure: (onSuccess: (T) -> Unit, onError: (Throwable) -> Unit) -> Unit): Single<T> {
        // The emitter's onSuccess and onError are passed to the closure as plain functions, so the
        // closure never sees the emitter. The closure runs inside create, and cache() lets repeat
        // subscribers share one result.
        return Single.create<T> { emitter ->
            closure({ t -> with(emitter) { onSuccess(t) } }, { throwable -> with(emitter) { onError(throwable) } })
        }.cache()
    }
}
