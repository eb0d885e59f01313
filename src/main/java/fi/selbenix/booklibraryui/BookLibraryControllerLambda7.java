package fi.selbenix.booklibraryui;

import fi.selbenix.common.Optional;

import kotlin.jvm.functions.Function1;

public final class BookLibraryControllerLambda7 implements Function1 {
    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object p0) {
        // Expects a fi.selbenix.common.Optional; other types fail with ClassCastException.
        return BookLibraryController.$r8$lambda$Gss1Qke_Y6Syl4cROHSIWMk0Sq0((Optional) p0);
    }
}
