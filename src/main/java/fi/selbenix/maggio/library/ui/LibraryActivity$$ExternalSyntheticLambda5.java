/*
 * Supplies a no-argument function whose result comes from one of two static methods, chosen by
 * $r8$classId, each given the single captured object.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer;
import fi.selbenix.booklibraryui.controllers.BookLoadingController;

import kotlin.jvm.functions.Function0;

public final /* synthetic */ class LibraryActivity$$ExternalSyntheticLambda5 implements Function0 {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;

    public /* synthetic */ LibraryActivity$$ExternalSyntheticLambda5(int classId, Object captured) {
        this.$r8$classId = classId;
        this.f$0 = captured;
    }

    @Override
    public final Object invoke() {
        switch (this.$r8$classId) {
            // Id 1 treats the captured object as an AudiobookPlayer.
            case 1: {
                return AudiobookPlayer.$r8$lambda$Yajne0VMLuI8sLzZ6q_DRS_zFRs((AudiobookPlayer)this.f$0);
            }
            // Any other id, such as 0, treats it as a BookLoadingController, and a capture of the
            // wrong type throws ClassCastException.
            default: {
                return BookLoadingController.$r8$lambda$nUJb9LLxkrCFSGIEgCdlRwn_ORk((BookLoadingController)this.f$0);
            }
        }
    }
}
