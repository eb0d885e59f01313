/*
 * Adapts a stored function into an rxjava Function. apply passes that function and the data to
 * NewsArticleFragment when classId is 0, and to ProviderActivityLifecycleCurrentValueWrapper
 * otherwise.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.promise.ProviderActivityLifecycleCurrentValueWrapper
import fi.selbenix.rxjava.functions.Function

import kotlin.jvm.functions.Function1

internal class NewsArticleFragmentLambda9(
    private val function: Function1<Any?, Any?>,
    private val classId: Int
) : Function<Any?, Any?> {

    override fun apply(data: Any?): Any? {
        when (classId) {
            // The stored function must be a NewsArticleFragmentLambda8, or the cast throws.
            0 -> return NewsArticleFragment.`cache3Articles$lambda$8`(function as NewsArticleFragmentLambda8, data)
            else -> return ProviderActivityLifecycleCurrentValueWrapper.`currentValue$lambda$7`(function as NewsArticleFragmentLambda8, data)
        }
    }
}
