/*
 * Builds the library's action bar for each page and turns its button taps into ButtonClick events
 * on onButtonClicked. actionBar clears the target container, paints the page with the default
 * action bar colour, and then inflates the playlist bar or the title bar depending on actionBarId.
 * Either way it returns an already completed Single with empty extra contents. onDestroyView
 * completes the click stream, so subscribers get no clicks after that.
 */
package fi.selbenix.booklibraryui.controllers

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import fi.selbenix.booklibraryui.ActionBarProvider
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.BookLibraryUiConfiguration
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.Tab
import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.PublishSubject

/**
 * The library's own action bars. A page of the playlist gets the playlist bar (back, cancel,
 * edit); every other page the title bar: its title, a back button on pages below a tab's root,
 * and the buttons pages may show (right button, delete mode, book actions).
 */
class ActionBarController(
    private val activity: Activity,
    private val tabLayout: TabLayout?,
    private val uiConfiguration: BookLibraryUiConfiguration?,
    private val singleTab: Boolean,
    private val bookLibraryController: BookLibraryController
) : ActionBarProvider {

    private val clicks = PublishSubject.create<ActionBarProvider.ButtonClick>()
    override val onButtonClicked: Observable<ActionBarProvider.ButtonClick> = clicks

    init {
        // The library's pages may ask for their action bars before the view controller that
        // makes this one is done.
        bookLibraryController.shownActionBarProvider = this
    }

    override fun actionBar(
        actionBarId: Int?,
        actionBarTitle: String?,
        page: ViewGroup,
        actionBarContainer: ViewGroup?
    ): Single<ActionBarProvider.ExtraContents>? {
        // With no dedicated container the bar goes straight into the page, and removeAllViews then
        // clears the page's own children too.
        val container = actionBarContainer ?: page
        container.removeAllViews()
        val inflater = LayoutInflater.from(activity)
        page.setBackgroundColor(ColorProvider.defaultActionBarBackgroundColor)
        // In the playlist bar only the back button gets a listener here.
        if (actionBarId == R.id.booklibraryui_navigation_playlist) {
            val bar = inflater.inflate(R.layout.booklibraryui_action_bar_playlist, container, true)
            bar.findViewById<View>(R.id.backButton).setOnClickListener { clicks.onNext(ActionBarProvider.ButtonClick.Back) }
            return Single.just(ActionBarProvider.ExtraContents())
        }
        val bar = inflater.inflate(R.layout.booklibraryui_action_bar_title, container, true)
        // A page counts as a tab root when its id equals some Tab's id, and root pages hide the
        // back button.
        val isTabRoot = actionBarId != null && Tab.entries.any { it.getId() == actionBarId }
        bar.findViewById<TextView>(R.id.booklibraryui_action_bar_title).apply {
            // An explicit title wins. With none, a tab root shows its tab's title string, and any
            // other page shows an empty title.
            text = actionBarTitle ?: if (isTabRoot) activity.getString(Tab.entries.first { it.getId() == actionBarId }.identifierInfo.titleId) else ""
            setTextColor(ColorProvider.defaultActionBarTitleColor)
        }
        bar.findViewById<View>(R.id.backButton).apply {
            visibility = if (isTabRoot) View.GONE else View.VISIBLE
            setOnClickListener { clicks.onNext(ActionBarProvider.ButtonClick.Back) }
        }
        // The delete mode button appears only on the library page, and only when the
        // booklibraryui_library_edit_mode_enabled resource is true.
        bar.findViewById<View>(R.id.booklibraryui_action_bar_delete_mode_button).visibility =
            if (actionBarId == R.id.booklibraryui_navigation_library && activity.resources.getBoolean(R.bool.booklibraryui_library_edit_mode_enabled)) View.VISIBLE else View.GONE
        // Only the listener is set here; the visibility of this button stays as the layout
        // declares it.
        bar.findViewById<View>(R.id.booklibraryui_action_bar_book_actions_button).setOnClickListener {
            clicks.onNext(ActionBarProvider.ButtonClick.BookActions)
        }
        return Single.just(ActionBarProvider.ExtraContents())
    }

    override fun onDestroyView() {
        // Completing the subject ends the stream; clicks.onNext calls made afterwards reach no
        // subscriber.
        clicks.onComplete()
    }
}
