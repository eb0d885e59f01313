package fi.selbenix.common.promise

import fi.selbenix.common.Optional
import fi.selbenix.rxjava.Single

/**
 * Helper method to get a non null value of the observable in a Single<T> format
 */
public fun <T : Optional<R>, R : Any> ProviderCurrentValueWrapper<T>.nonNullSingle(): Single<R> =
    observable
        .filter { it.value != null }
        .take(1)
        .map { it.value!! }
        .singleOrError()
