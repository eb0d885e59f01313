/*
 * Wraps one captured object as a one-argument function whose id, fixed at construction, picks
 * which helper receives the captured value and the argument. Ids 0, 1 and 2 go to StandaloneApp,
 * BookLibraryLoader and CompositionViewModelProvider helpers. Every other id goes to a
 * TopBarConfiguratorKt helper, which receives the captured MiniplayerController and an Optional.
 */
package fi.selbenix.maggio.library;

import fi.selbenix.booklibraryui.MiniplayerController;
import fi.selbenix.booklibraryui.library.BookLibraryLoader;
import fi.selbenix.booklibraryui.viewmodel.CompositionViewModelProvider;
import fi.selbenix.common.Optional;
import fi.selbenix.maggio.library.entitlements.EntitlementsUpdate;
import fi.selbenix.maggio.library.ui.TopBarConfiguratorKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class StandaloneApp$$ExternalSyntheticLambda11 implements Function1 {
    public final int $r8$classId;
    public final Object f$0;

    public StandaloneApp$$ExternalSyntheticLambda11(int i, Object obj) {
        this.$r8$classId = i;
        this.f$0 = obj;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // For example, id 1 casts the captured object to BookLibraryLoader and the argument to
        // Unit. Id 3 or any larger id takes the default branch.
        switch (this.$r8$classId) {
            case 0:
                return StandaloneApp.$r8$lambda$7Ycon2xuWAVp6quU4HXPEbnatmA((StandaloneApp) this.f$0, (EntitlementsUpdate) obj);
            case 1:
                return BookLibraryLoader.$r8$lambda$WJfrTtedQXrqfCV8TX3_gpYQViY((BookLibraryLoader) this.f$0, (Unit) obj);
            case 2:
                // Here the captured value is a List, passed first, and the argument is an
                // Optional. The other branches capture an owner object instead.
                return CompositionViewModelProvider.$r8$lambda$BGJeah2DySvwuPv5ojzBRh2eaAw((List) this.f$0, (Optional) obj);
            default:
                return TopBarConfiguratorKt.$r8$lambda$SYLEJHihb6FjND91kEXQkfZMkik((MiniplayerController) this.f$0, (Optional) obj);
        }
    }
}
