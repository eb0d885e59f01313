/*
 * Wraps one captured object as a one-argument function dispatching on the id. Id 0 passes a
 * captured TabConfiguration array and a String argument to a StandaloneApp helper. Every other id
 * passes a captured LocalItemStore and a Guid argument to a LocalItemStore helper.
 */
package fi.selbenix.maggio.library;

import fi.selbenix.booklibraryui.library.LocalItemStore;
import fi.selbenix.common.Guid;
import fi.selbenix.maggio.library.model.TabConfiguration;

import kotlin.jvm.functions.Function1;

public final class StandaloneApp$$ExternalSyntheticLambda22 implements Function1 {
    public final int $r8$classId;
    public final Object f$0;

    public StandaloneApp$$ExternalSyntheticLambda22(int i, Object obj) {
        this.$r8$classId = i;
        this.f$0 = obj;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // Only 0 is matched, so ids such as 1 or 5 all take the LocalItemStore branch.
        switch (this.$r8$classId) {
            case 0:
                return StandaloneApp.$r8$lambda$oAbP88r3JTOuHsPZ9sQF5K5T0nY((TabConfiguration[]) this.f$0, (String) obj);
            default:
                return LocalItemStore.$r8$lambda$asXQsfg6gi72iaD_3fwx6Stgldw((LocalItemStore) this.f$0, (Guid) obj);
        }
    }
}
