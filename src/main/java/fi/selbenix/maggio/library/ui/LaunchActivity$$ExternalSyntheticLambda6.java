/*
 * Adapts two different callbacks to the one-argument Function1 interface: classId picks the static
 * target, which receives the object captured at construction (f$0) and the invocation argument.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.booklibraryui.fragments.PlaylistFragment;
import fi.selbenix.booklibraryui.playlists.PlaylistOpeningPolicy;

import kotlin.jvm.functions.Function1;

public final /* synthetic */ class LaunchActivity$$ExternalSyntheticLambda6 implements Function1 {
    public final /* synthetic */ int classId;
    public final /* synthetic */ Object f$0;

    public /* synthetic */ LaunchActivity$$ExternalSyntheticLambda6(int i, Object obj) {
        this.classId = i;
        this.f$0 = obj;
    }

    public final Object invoke(Object obj) {
        // classId 0 passes a Boolean to LaunchActivity.startFromExternalLogin. Any other value
        // casts f$0 to PlaylistFragment and the argument to PlaylistOpeningPolicy, so a mismatched
        // pair fails with ClassCastException.
        switch (this.classId) {
            case 0:
                return LaunchActivity.startFromExternalLogin((LaunchActivity) this.f$0, (Boolean) obj);
            default:
                return PlaylistFragment.$r8$lambda$fLeRDU8BWPNlow_PD0bTGoinxxM((PlaylistFragment) this.f$0, (PlaylistOpeningPolicy) obj);
        }
    }
}
