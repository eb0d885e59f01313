/*
 * Turns the callback-based token request into a Single that runs the request on the UI executor
 * and succeeds with the callback's token wrapped in Optional.
 */
package fi.selbenix.common.extensions

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Optional
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers

fun TokenProvider.token(
    reason: TokenProvider.RequestReason,
    trigger: TokenProvider.TokenRequestTrigger
): Single<Optional<String>> =
    Single.create<Optional<String>> { subscriber ->
        this@token.token(reason, trigger) { token ->
            subscriber.onSuccess(Optional(token))
        }
    }.subscribeOn(Schedulers.from(ExecutorPool.uiExecutor))
