/*
 * Function1 that casts its argument to List and returns what a static BookLibraryController method
 * gives for it.
 */
package fi.selbenix.booklibraryui;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class BookLibraryControllerLambda51 implements Function1 {
    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object p0) {
        return BookLibraryController.$r8$lambda$3DG_kSYGQpr5_YHxZxOCEZRT2yo((List) p0);
    }
}
