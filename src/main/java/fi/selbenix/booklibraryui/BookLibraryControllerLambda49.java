/*
 * Adapts two single-argument functions to Function1. With classId 0, the argument is cast to List
 * and passed to a static BookLibraryController method. With any other classId, it is cast to
 * MultiMetadataResult and passed to one on BookMetadataProvider.
 */
package fi.selbenix.booklibraryui;

import fi.selbenix.booklibraryui.metadata.BookMetadataProvider;
import fi.selbenix.booklibraryui.metadata.MultiMetadataResult;

import java.util.List;

import kotlin.jvm.functions.Function1;

// Shared lambda class; classId selects which body runs.
public final class BookLibraryControllerLambda49 implements Function1 {
    public final int classId;

    public BookLibraryControllerLambda49(int i) {
        this.classId = i;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object it) {
        switch (this.classId) {
            case 0:
                return BookLibraryController.$r8$lambda$gunFXOxeAO7vAsgy74XCQ9QM1LI((List) it);
            default:
                return BookMetadataProvider.$r8$lambda$kh4IkKB5shIyzI69FcjlLwFWmWw((MultiMetadataResult) it);
        }
    }
}
