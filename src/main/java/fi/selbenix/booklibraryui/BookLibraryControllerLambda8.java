package fi.selbenix.booklibraryui;

import fi.selbenix.common.Optional;

import kotlin.jvm.functions.Function1;

public final class BookLibraryControllerLambda8 implements Function1 {
    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object p0) {
        // Expects a fi.selbenix.common.Optional; other types fail with ClassCastException.
        return BookLibraryController.$r8$lambda$K4OMuFkfR2g7Q0eSh6YhcFIQArw((Optional) p0);
    }
}
