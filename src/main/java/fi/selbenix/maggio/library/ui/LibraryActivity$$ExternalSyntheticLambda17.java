/*
 * Passes a String argument and the captured CatalogDatabase to a static CatalogDatabase method,
 * whatever value $r8$classId holds, and returns its result.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.editions.internal.provider.CatalogDatabase;

import kotlin.jvm.functions.Function1;

public final /* synthetic */ class LibraryActivity$$ExternalSyntheticLambda17 implements Function1 {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;

    public /* synthetic */ LibraryActivity$$ExternalSyntheticLambda17(int classId, Object captured) {
        this.$r8$classId = classId;
        this.f$0 = captured;
    }

    @Override
    public final Object invoke(Object argument) {
        switch (this.$r8$classId) {
            default: {
                // A captured value that is not a CatalogDatabase fails here, when the function is
                // called, rather than at construction.
                return CatalogDatabase.$r8$lambda$YwR_xQwTy87Qxok0VCzYtLLOESs((CatalogDatabase)this.f$0, (String)argument);
            }
        }
    }
}
