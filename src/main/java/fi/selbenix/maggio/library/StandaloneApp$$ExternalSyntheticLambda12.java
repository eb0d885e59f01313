/*
 * Holds no captured object, only an id, so the invoke argument alone is forwarded. Id 0 sends it,
 * as a Map, to a StandaloneApp helper. Every other id sends it, as a LayoutPassSpecification, to a
 * News3000ListController helper.
 */
package fi.selbenix.maggio.library;

import fi.selbenix.maggio.library.news.News3000ListController;

import java.util.Map;

import kotlin.jvm.functions.Function1;

public final class StandaloneApp$$ExternalSyntheticLambda12 implements Function1 {
    public final int $r8$classId;

    public StandaloneApp$$ExternalSyntheticLambda12(int i) {
        this.$r8$classId = i;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // An argument of the wrong type for the chosen branch throws ClassCastException at the
        // cast.
        switch (this.$r8$classId) {
            case 0:
                return StandaloneApp.$r8$lambda$LCjA_Nd01XDt8HqJXG1ayeWUtK4((Map) obj);
            default:
                return News3000ListController.$r8$lambda$3Hazp7FqRmXfG5DxOWgQV3ZovJU((News3000ListController.LayoutPassSpecification) obj);
        }
    }
}
