/*
 * A stateless no-argument function that always returns the result of one StandaloneApp helper.
 */
package fi.selbenix.maggio.library;

import kotlin.jvm.functions.Function0;

public final class StandaloneApp$$ExternalSyntheticLambda27 implements Function0 {
    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        return StandaloneApp.$r8$lambda$3tNw3XVjpvBFnP8EYCuhW_lDKRg();
    }
}
