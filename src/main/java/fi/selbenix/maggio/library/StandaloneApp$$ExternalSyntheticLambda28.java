package fi.selbenix.maggio.library;

import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayerService;
import fi.selbenix.maggio.library.news.NewsArticle;
import fi.selbenix.maggio.library.news.NewsArticleFragment;
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Wraps one captured object as a one-argument function that calls one of three static helpers by
 * id. Id 0 passes a SavedArticlesService and a String to StandaloneApp, and id 1 passes an
 * AudiobookPlayerService and a Unit. Every other id passes a captured NewsArticle and a Throwable
 * argument to a NewsArticleFragment helper.
 */
public final class StandaloneApp$$ExternalSyntheticLambda28 implements Function1 {
    public final int $r8$classId;
    public final Object f$0;

    public StandaloneApp$$ExternalSyntheticLambda28(int i, Object obj) {
        this.$r8$classId = i;
        this.f$0 = obj;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // For example, id 2 or any id other than 0 and 1 treats the argument as a Throwable.
        switch (this.$r8$classId) {
            case 0:
                return StandaloneApp.$r8$lambda$8FFZNTGmbx9r1nXn5vNxwUDvRnU((SavedArticlesService) this.f$0, (String) obj);
            case 1:
                return AudiobookPlayerService.$r8$lambda$BMP7zwr8h7qtlRONzBv4pSuIowE((AudiobookPlayerService) this.f$0, (Unit) obj);
            default:
                return NewsArticleFragment.$r8$lambda$J_92HN_24_0wqliwKRgl6mffluk((NewsArticle) this.f$0, (Throwable) obj);
        }
    }
}
