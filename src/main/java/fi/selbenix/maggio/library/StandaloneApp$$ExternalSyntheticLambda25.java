package fi.selbenix.maggio.library;

import android.content.SharedPreferences;

import fi.selbenix.booklibraryui.BookLibraryController;
import fi.selbenix.maggio.library.assetpacks.AssetPack;

import kotlin.jvm.functions.Function1;

/**
 * Holds only an id and forwards the invoke argument alone. Id 0 sends it, as an AssetPack, to a
 * StandaloneApp helper. Every other id sends it, as a SharedPreferences.Editor, to a
 * BookLibraryController helper.
 */
public final class StandaloneApp$$ExternalSyntheticLambda25 implements Function1 {
    public final int $r8$classId;

    public StandaloneApp$$ExternalSyntheticLambda25(int i) {
        this.$r8$classId = i;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // The argument is cast before the call, so a wrong type throws ClassCastException.
        switch (this.$r8$classId) {
            case 0:
                return StandaloneApp.$r8$lambda$jzsua8hK9p3b91b5Wliw10FlNmc((AssetPack) obj);
            default:
                return BookLibraryController.$r8$lambda$cvENDg8Ab4UVH42WXHf9mb0zf5c((SharedPreferences.Editor) obj);
        }
    }
}
