/*
 * Chooses one of two static targets by $r8$classId, passes each the single captured value and the
 * call's argument, and returns the target's result.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.booklibraryui.feed.AppContentProvider;
import fi.selbenix.booklibraryui.readbookslist.BookCompletionListener;
import fi.selbenix.common.Guid;
import fi.selbenix.editions.internal.provider.CatalogDatabase;

import kotlin.jvm.functions.Function1;

public final /* synthetic */ class LibraryActivity$$ExternalSyntheticLambda16 implements Function1 {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;

    public /* synthetic */ LibraryActivity$$ExternalSyntheticLambda16(int classId, Object captured) {
        this.$r8$classId = classId;
        this.f$0 = captured;
    }

    @Override
    public final Object invoke(Object argument) {
        switch (this.$r8$classId) {
            // With id 1, the captured value must be a Guid and the argument an AppContentProvider,
            // and both go to BookCompletionListener.
            case 1: {
                return BookCompletionListener.$r8$lambda$i4SU_JGFNYjja1AbOckHB3QDeNI((Guid)this.f$0, (AppContentProvider)argument);
            }
            // Any id other than 1, for example 0 or 2, lands here, so the captured value must then
            // be a CatalogDatabase and the argument a String.
            default: {
                return CatalogDatabase.$r8$lambda$3h8TEXHgzzejElPcD8LuC3NOC6Q((CatalogDatabase)this.f$0, (String)argument);
            }
        }
    }
}
