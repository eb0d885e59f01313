/*
 * Adapts a one-argument function call into a call on a static RatingsProvider method, passing the
 * two values captured at construction together with the argument. The switch on $r8$classId has
 * only a default branch, so every id value goes to the same method.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.booklibraryui.ratings.RatingsProvider;
import fi.selbenix.common.networking.EtagDownload;
import fi.selbenix.rxjava.subjects.SingleSubject;

import kotlin.jvm.functions.Function1;

public final /* synthetic */ class LibraryActivity$$ExternalSyntheticLambda12 implements Function1 {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;

    /**
     * The constructor takes classId between the two captured values, an order that differs from
     * the field order.
     */
    public /* synthetic */ LibraryActivity$$ExternalSyntheticLambda12(Object captured0, int classId, Object captured1) {
        this.$r8$classId = classId;
        this.f$0 = captured0;
        this.f$1 = captured1;
    }

    @Override
    public final Object invoke(Object argument) {
        switch (this.$r8$classId) {
            default: {
                // The argument is cast to EtagDownload.Result, so an argument of any other type
                // throws ClassCastException.
                return RatingsProvider.$r8$lambda$eqAk0_yCQ8h_0S3Q_6Il6v6MHr0((RatingsProvider)this.f$0, (EtagDownload.Result)argument, (SingleSubject)this.f$1);
            }
        }
    }
}
