/*
 * Wraps one captured object as a one-argument function that picks its target from the id given at
 * construction. Id 0 passes the captured NewsNetworking and the argument, as a NewsArticle, to a
 * StandaloneApp helper. Every other id passes the captured LibraryFilterController and the
 * argument, as a List, to a LibraryFilterController helper.
 */
package fi.selbenix.maggio.library;

import fi.selbenix.booklibraryui.controllers.LibraryFilterController;
import fi.selbenix.maggio.library.news.NewsArticle;
import fi.selbenix.maggio.library.news.NewsNetworking;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class StandaloneApp$$ExternalSyntheticLambda0 implements Function1 {
    public final int $r8$classId;
    public final Object f$0;

    public StandaloneApp$$ExternalSyntheticLambda0(int i, Object obj) {
        this.$r8$classId = i;
        this.f$0 = obj;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // Only 0 is matched, so any id such as 1 or 7 goes to default. If the captured object or
        // the argument has the wrong type, the cast throws ClassCastException.
        switch (this.$r8$classId) {
            case 0:
                return StandaloneApp.$r8$lambda$7DOoFG_IP8whcEcwjGYtZaM42qM((NewsNetworking) this.f$0, (NewsArticle) obj);
            default:
                return LibraryFilterController.$r8$lambda$rOnGnD5T1pktw3z6CnGDSPhUv_4((LibraryFilterController) this.f$0, (List) obj);
        }
    }
}
