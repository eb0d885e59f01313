/*
 * Wraps one captured object as a one-argument function and dispatches on the id to one of four
 * static helpers, each receiving the captured value and the argument. Id 0 pairs a StandaloneApp
 * with an Optional, id 1 pairs a URL with an Optional, and id 2 pairs an AudiobookPlayer with a
 * Position. Every other id pairs a WeakReference with a NewsArticle.
 */
package fi.selbenix.maggio.library;

import fi.selbenix.booklibraryui.BookLibraryController;
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer;
import fi.selbenix.booklibraryui.audiobooks.Position;
import fi.selbenix.booklibraryui.controllers.ListeningPositionController;
import fi.selbenix.common.Optional;
import fi.selbenix.maggio.library.news.News3000ListController;
import fi.selbenix.maggio.library.news.NewsArticle;

import java.lang.ref.WeakReference;
import java.net.URL;

import kotlin.jvm.functions.Function1;

public final class StandaloneApp$$ExternalSyntheticLambda19 implements Function1 {
    public final int $r8$classId;
    public final Object f$0;

    public StandaloneApp$$ExternalSyntheticLambda19(int i, Object obj) {
        this.$r8$classId = i;
        this.f$0 = obj;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // For example, id 2 casts the captured object to AudiobookPlayer and the argument to
        // Position. Id 3 and any id above it fall to default.
        switch (this.$r8$classId) {
            case 0:
                return StandaloneApp.$r8$lambda$_dX_PpuvD_xoL47sgOz6XPt4vZ8((StandaloneApp) this.f$0, (Optional) obj);
            case 1:
                return BookLibraryController.$r8$lambda$Zwl29Xasm66pZ75Re7V2UbVbWmk((URL) this.f$0, (Optional) obj);
            case 2:
                return ListeningPositionController.$r8$lambda$vFRmy6QafKKS4u1xVIjGEHz8g_4((AudiobookPlayer) this.f$0, (Position) obj);
            default:
                // The captured WeakReference is passed on as it is; it is not dereferenced here.
                return News3000ListController.$r8$lambda$JBSOyyya7g5KaRJoVModOPrK044((WeakReference) this.f$0, (NewsArticle) obj);
        }
    }
}
