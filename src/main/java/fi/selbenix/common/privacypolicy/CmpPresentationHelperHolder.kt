package fi.selbenix.common.privacypolicy

import fi.selbenix.maggio.library.ui.FragmentPresenter

/**
 * The presenter through which the consent management platform shows its pages: the one of the
 * library activity in front (set by it; null before).
 */
object CmpPresentationHelperHolder {
    @Volatile
    var presentationHelper: FragmentPresenter? = null
}
