/*
 * Combines a captured Guid with the Optional passed to invoke and forwards both to a static
 * PodcastFragment method, returning its result.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.booklibraryui.fragments.PodcastFragment;
import fi.selbenix.common.Guid;
import fi.selbenix.common.Optional;

import kotlin.jvm.functions.Function1;

public final /* synthetic */ class LibraryActivity$$ExternalSyntheticLambda20 implements Function1 {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;

    public /* synthetic */ LibraryActivity$$ExternalSyntheticLambda20(int classId, Object captured) {
        this.$r8$classId = classId;
        this.f$0 = captured;
    }

    @Override
    public final Object invoke(Object argument) {
        switch (this.$r8$classId) {
            default: {
                // Every $r8$classId value reaches this branch. The Guid is fixed for each
                // instance, while the Optional changes with each call.
                return PodcastFragment.$r8$lambda$Pm5BnjWsA3CdTZfBp9caZR2pvv8((Guid)this.f$0, (Optional)argument);
            }
        }
    }
}
