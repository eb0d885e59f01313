/*
 * A stateless one-argument function that always passes its argument, cast to Unit, to a single
 * StandaloneApp helper and returns that result.
 */
package fi.selbenix.maggio.library;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class StandaloneApp$$ExternalSyntheticLambda13 implements Function1 {
    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return StandaloneApp.$r8$lambda$cGydPy1CoqSqHrVyL1h0pT2qXNM((Unit) obj);
    }
}
