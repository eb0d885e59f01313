/*
 * Captures two objects and forwards both, together with the invoke argument, to a helper chosen by
 * the id. Id 0 passes a StandaloneApp, a SharedFlowImpl and an Optional argument to a
 * StandaloneApp helper. Every other id passes an AudiobookPlayerService, a PlaybackStateInfo and a
 * Unit argument to an AudiobookPlayerService helper.
 */
package fi.selbenix.maggio.library;

import fi.selbenix.booklibraryui.audiobooks.AudiobookAudioPlayer;
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayerService;
import fi.selbenix.common.Optional;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.flow.SharedFlowImpl;

public final class StandaloneApp$$ExternalSyntheticLambda17 implements Function1 {
    public final int $r8$classId;
    public final Object f$0;
    public final Object f$1;

    /**
     * The id sits between the two captured objects. Swapping obj and obj2 makes the casts in
     * invoke fail.
     */
    public StandaloneApp$$ExternalSyntheticLambda17(Object obj, int i, Object obj2) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$1 = obj2;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.$r8$classId) {
            case 0:
                return StandaloneApp.$r8$lambda$K5BWhEXkPVEYJdUffWeuYBnq9ZA((StandaloneApp) this.f$0, (SharedFlowImpl) this.f$1, (Optional) obj);
            default:
                return AudiobookPlayerService.$r8$lambda$M_AifOGCC6CYCkcS50xERsLyg3o((AudiobookPlayerService) this.f$0, (AudiobookAudioPlayer.PlaybackStateInfo) this.f$1, (Unit) obj);
        }
    }
}
