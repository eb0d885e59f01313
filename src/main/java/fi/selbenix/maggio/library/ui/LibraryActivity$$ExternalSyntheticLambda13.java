/*
 * Forwards the Throwable given to invoke, together with a captured view and PlaylistFragment, to a
 * static PlaylistFragment method and returns its result.
 */
package fi.selbenix.maggio.library.ui;

import android.view.KeyEvent;
import android.view.View;

import fi.selbenix.booklibraryui.fragments.PlaylistFragment;

import kotlin.jvm.functions.Function1;

public final /* synthetic */ class LibraryActivity$$ExternalSyntheticLambda13 implements Function1 {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ KeyEvent.Callback f$0;
    public final /* synthetic */ Object f$1;

    public /* synthetic */ LibraryActivity$$ExternalSyntheticLambda13(KeyEvent.Callback callback, Object captured, int classId) {
        this.$r8$classId = classId;
        this.f$0 = callback;
        this.f$1 = captured;
    }

    @Override
    public final Object invoke(Object argument) {
        switch (this.$r8$classId) {
            default: {
                // f$0 is declared as KeyEvent.Callback but is cast to View here, and f$1 is cast
                // to PlaylistFragment. A mismatched capture or a non-Throwable argument fails with
                // ClassCastException. Every classId takes this branch.
                return PlaylistFragment.$r8$lambda$AsLqsO7xXcQimf6eARxD3DhzlOY((View)this.f$0, (PlaylistFragment)this.f$1, (Throwable)argument);
            }
        }
    }
}
