/*
 * Puts two separate callbacks behind one Function1 that hold two stored targets. The call's
 * argument is passed along with both targets to the callback that classId selects.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.booklibraryui.download.BookDownloadInfoDownload
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.swiper.SwiperViewController

import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

internal class NewsArticleFragmentLambda27 : Function1<Any?, Any?> {
    private val classId: Int
    private val first: Any
    private val second: Any

    /**
     * classId sits between the two targets in the parameter list.
     */
    constructor(first: Any, classId: Int, second: Any) {
        this.classId = classId
        this.first = first
        this.second = second
    }

    override operator fun invoke(argument: Any?): Any? {
        // With 0, a swiper controller, pager adapter and list Event go to NewsArticleFragment.
        // Every other value goes to BookDownloadInfoDownload with a Function2, a request reason
        // and a nullable string.
        return when (classId) {
            0 -> NewsArticleFragment.`presentFragmentIn$lambda$47`(first as SwiperViewController, second as NewsPagerAdapter, argument as NewsArticleFragmentArticles.Event)
            else -> BookDownloadInfoDownload.`download$lambda$18`(first as Function2<Any?, Any?, Any?>, second as TokenProvider.RequestReason, argument as String?)
        }
    }
}
