/*
 * Wraps one captured object as a one-argument function that calls one of three static helpers by
 * id. Id 0 passes a TabConfiguration array and a String, and id 1 passes an AudiobookPlayerService
 * and a Unit. Every other id passes a captured Guid and a Boolean argument to a LocalItemStore
 * helper.
 */
package fi.selbenix.maggio.library;

import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayerService;
import fi.selbenix.booklibraryui.library.LocalItemStore;
import fi.selbenix.common.Guid;
import fi.selbenix.maggio.library.model.TabConfiguration;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class StandaloneApp$$ExternalSyntheticLambda24 implements Function1 {
    public final int $r8$classId;
    public final Object f$0;

    public StandaloneApp$$ExternalSyntheticLambda24(int i, Object obj) {
        this.$r8$classId = i;
        this.f$0 = obj;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // Case 0 has the same captured and argument types as id 0 in
        // StandaloneApp$$ExternalSyntheticLambda22, but it calls a different StandaloneApp helper.
        switch (this.$r8$classId) {
            case 0:
                return StandaloneApp.$r8$lambda$3BCDeGJ21ex6dI7MQpSDCiE1fuE((TabConfiguration[]) this.f$0, (String) obj);
            case 1:
                return AudiobookPlayerService.$r8$lambda$KaMbvVWQy4CW_hVYx2QgC3BX9A8((AudiobookPlayerService) this.f$0, (Unit) obj);
            default:
                return LocalItemStore.$r8$lambda$kBR1T__pxYZfByGnxfGChoKPXIM((Guid) this.f$0, (Boolean) obj);
        }
    }
}
