/*
 * Wraps one of two callbacks as a Kotlin Function1, chosen by $r8$classId. Id 0 passes the
 * argument as an Exception, with f$0 as an IOUtils.DeleteCompletion, to a static IOUtils method.
 * Every other id passes it as a NewsArticleFeedArticle, with f$0 as a NewsArticleFragment, to a
 * static NewsArticleFragment method.
 */
package fi.selbenix.common;

import fi.selbenix.maggio.library.news.NewsArticleFeedArticle;
import fi.selbenix.maggio.library.news.NewsArticleFragment;

import kotlin.jvm.functions.Function1;

// Shared lambda class; $r8$classId selects which lambda body runs.
public final class IOUtils$$ExternalSyntheticLambda1 implements Function1 {
    public final int $r8$classId;
    public final Object f$0;

    public IOUtils$$ExternalSyntheticLambda1(int classId, Object target) {
        this.$r8$classId = classId;
        this.f$0 = target;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object argument) {
        switch (this.$r8$classId) {
            case 0:
                return IOUtils.$r8$lambda$Cu4AGTxiTpIA6BFZ4qlle0eYfFg((IOUtils.DeleteCompletion) this.f$0, (Exception) argument);
            // Any id other than 0 lands here; a target or argument of the wrong type for the
            // chosen id fails with ClassCastException.
            default:
                return NewsArticleFragment.$r8$lambda$r4C26NlxScqpvG4xaAh1lFoP0jM((NewsArticleFragment) this.f$0, (NewsArticleFeedArticle) argument);
        }
    }
}
