/*
 * Routes a String argument, plus a captured RatingsProvider and SingleSubject, into a static
 * RatingsProvider method and returns what that method returns.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.booklibraryui.ratings.RatingsProvider;
import fi.selbenix.rxjava.subjects.SingleSubject;

import kotlin.jvm.functions.Function1;

public final /* synthetic */ class LibraryActivity$$ExternalSyntheticLambda14 implements Function1 {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;

    public /* synthetic */ LibraryActivity$$ExternalSyntheticLambda14(Object captured0, int classId, Object captured1) {
        this.$r8$classId = classId;
        this.f$0 = captured0;
        this.f$1 = captured1;
    }

    @Override
    public final Object invoke(Object argument) {
        switch (this.$r8$classId) {
            default: {
                // The call order differs from the capture order: f$1 goes second as the
                // SingleSubject and the argument goes last as a String. Any classId reaches this
                // branch.
                return RatingsProvider.$r8$lambda$Tkf34_N13WCRbU9_LvCS1uT6NuE((RatingsProvider)this.f$0, (SingleSubject)this.f$1, (String)argument);
            }
        }
    }
}
