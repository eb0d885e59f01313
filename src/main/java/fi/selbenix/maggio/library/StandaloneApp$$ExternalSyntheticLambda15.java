/*
 * Adapts a held Kotlin function into the rxjava Function interface, so apply forwards the held
 * function and the incoming value to a static helper chosen by id. Ids 0 and 1 expect the held
 * function to be a StandaloneApp$$ExternalSyntheticLambda14 and go to StandaloneApp and
 * BookLibraryController helpers. Every other id expects an
 * AudiobookPlayerService$$ExternalSyntheticLambda20 and goes to CompositionViewModelProvider.
 */
package fi.selbenix.maggio.library;

import fi.selbenix.booklibraryui.BookLibraryController;
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayerService$$ExternalSyntheticLambda20;
import fi.selbenix.booklibraryui.viewmodel.CompositionViewModelProvider;
import fi.selbenix.rxjava.functions.Function;

import kotlin.jvm.functions.Function1;

public final class StandaloneApp$$ExternalSyntheticLambda15 implements Function {
    public final int $r8$classId;
    public final Function1 f$0;

    /**
     * The function comes first and the id second, which is the reverse of the sibling classes that
     * take the id first.
     */
    public StandaloneApp$$ExternalSyntheticLambda15(Function1 function, int i) {
        this.$r8$classId = i;
        this.f$0 = function;
    }

    @Override // fi.selbenix.rxjava.functions.Function
    public final Object apply(Object obj) {
        // The field is typed as Function1 but is cast to a concrete class per branch. A held
        // function of another class throws ClassCastException, while the value itself is passed
        // through uncast.
        switch (this.$r8$classId) {
            case 0:
                return StandaloneApp.$r8$lambda$3eykn2zyYnJEymEg5iZ12ZIV4ww((StandaloneApp$$ExternalSyntheticLambda14) this.f$0, obj);
            case 1:
                return BookLibraryController.$r8$lambda$y6TypmgrncNsUdV4T9uy_jakM4E((StandaloneApp$$ExternalSyntheticLambda14) this.f$0, obj);
            default:
                return CompositionViewModelProvider.$r8$lambda$H5qXOpUzR0hP_x8OqQ9T23__zVA((AudiobookPlayerService$$ExternalSyntheticLambda20) this.f$0, obj);
        }
    }
}
