/*
 * Holds only an id and forwards the invoke argument alone to one of three static helpers. Id 0
 * casts it to NewsNetworkingArticleData for StandaloneApp, id 1 casts it to Optional for
 * BookLibraryController, and every other id casts it to List for News3000ListController.
 */
package fi.selbenix.maggio.library;

import fi.selbenix.booklibraryui.BookLibraryController;
import fi.selbenix.common.Optional;
import fi.selbenix.maggio.library.news.News3000ListController;
import fi.selbenix.maggio.library.news.NewsNetworkingArticleData;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class StandaloneApp$$ExternalSyntheticLambda14 implements Function1 {
    public final int $r8$classId;

    public StandaloneApp$$ExternalSyntheticLambda14(int i) {
        this.$r8$classId = i;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // For example, id 2 or any id other than 0 and 1 treats the argument as a List.
        switch (this.$r8$classId) {
            case 0:
                return StandaloneApp.$r8$lambda$a_8_FtArp2gaM2UxGgN4y31K1gU((NewsNetworkingArticleData) obj);
            case 1:
                return BookLibraryController.$r8$lambda$GfW6cGEje3TfCaXuGX9pDzXBHu8((Optional) obj);
            default:
                return News3000ListController.$r8$lambda$icWfd_S58WY7IjgVeaaq1ZGvkIo((List) obj);
        }
    }
}
