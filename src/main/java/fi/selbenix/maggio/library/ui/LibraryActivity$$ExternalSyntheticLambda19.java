/*
 * Hands each Guid given to invoke, together with the captured BookCompletionListener, to a static
 * BookCompletionListener method and returns its result. The switch has only a default branch.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.booklibraryui.readbookslist.BookCompletionListener;
import fi.selbenix.common.Guid;

import kotlin.jvm.functions.Function1;

public final /* synthetic */ class LibraryActivity$$ExternalSyntheticLambda19 implements Function1 {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;

    public /* synthetic */ LibraryActivity$$ExternalSyntheticLambda19(int classId, Object captured) {
        this.$r8$classId = classId;
        this.f$0 = captured;
    }

    @Override
    public final Object invoke(Object argument) {
        switch (this.$r8$classId) {
            default: {
                // f$0 is stored as Object, so its type is checked only by this cast, each time the
                // function is invoked.
                return BookCompletionListener.$r8$lambda$cIHmhirkU88u44pDBFztsSFznPY((BookCompletionListener)this.f$0, (Guid)argument);
            }
        }
    }
}
