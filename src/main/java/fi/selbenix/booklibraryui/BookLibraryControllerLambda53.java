/*
 * Function1 that passes a SerializersModuleBuilder to a static BookLibraryController method and
 * returns its result; any other argument type throws ClassCastException.
 */
package fi.selbenix.booklibraryui;

import kotlin.jvm.functions.Function1;

import kotlinx.serialization.modules.SerializersModuleBuilder;

public final class BookLibraryControllerLambda53 implements Function1 {
    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object p0) {
        return BookLibraryController.$r8$lambda$D6zB23mvmUlEP3gqF4q_LeblHUY((SerializersModuleBuilder) p0);
    }
}
