/*
 * Sends one argument to one of two static lambdas chosen by classId. With 0,
 * NewsNetworkingArticleData goes through NewsArticleFragment, and any other value sends an
 * Optional through ProviderActivityLifecycleCurrentValueWrapper.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderActivityLifecycleCurrentValueWrapper

import kotlin.jvm.functions.Function1

internal class NewsArticleFragmentLambda8(private val classId: Int) :
    Function1<Any?, Any?> {
    override operator fun invoke(argument: Any?): Any? {
        when (classId) {
            0 -> return NewsArticleFragment.`cache3Articles$lambda$7`(argument as NewsNetworkingArticleData)
            else -> return ProviderActivityLifecycleCurrentValueWrapper.`currentValue$lambda$5`(argument as Optional<*>)
        }
    }
}
