package fi.selbenix.booklibraryui

import android.view.ViewGroup
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single

/**
 * Fills the action bars of the library's pages: [actionBar] puts the bar of a page
 * ([actionBarId] chooses its kind, [actionBarTitle] its title) into [actionBarContainer] and
 * hands back what it holds besides (a miniplayer). Button taps come out of [onButtonClicked].
 */
interface ActionBarProvider {
    sealed class ButtonClick {
        object Back : ButtonClick()
        object BookActions : ButtonClick()
    }

    class ExtraContents(
        val miniplayerView: BooklibraryuiMiniplayerBinding? = null,
        val miniplayerConfig: MiniplayerController.Config? = null
    )

    val onButtonClicked: Observable<ButtonClick>

    fun actionBar(
        actionBarId: Int?,
        actionBarTitle: String?,
        page: ViewGroup,
        actionBarContainer: ViewGroup?
    ): Single<ExtraContents>?

    fun onDestroyView()
}
