/*
 * Builds the book library screen inside a given container and keeps it in step with a
 * ContentState. The init block inflates the layout, keeps either the top or the bottom tab bar,
 * and creates the action bar, the tab bar controller and an optional miniplayer. It then
 * subscribes to content state changes, and updateViews shows the waiting or failed view to match.
 * The public methods mostly delegate to the TabBarController. onDestroyView drops every reference,
 * after which those methods do nothing because the fields are null.
 */
package fi.selbenix.booklibraryui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import fi.selbenix.booklibraryui.controllers.ActionBarController
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMainLayoutBinding
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.library.Item
import fi.selbenix.booklibraryui.playlists.PlaylistResponse
import fi.selbenix.common.Log
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.ui.tabbar.ITab
import fi.selbenix.common.ui.tabbar.TabBarController
import fi.selbenix.common.ui.tabbar.TabFragment
import fi.selbenix.rxjava.disposables.CompositeDisposable

internal class BookLibraryViewController(
    bookLibraryController: BookLibraryController,
    activity: Activity, containerView: ViewGroup,
    fragmentManager: FragmentManager?,
    tabBarType: TabBarType = TabBarType.TOP,
    tabs: List<ITab>,
    initialTab: ITab,
    uiConfiguration: BookLibraryUiConfiguration?,
    tabSelectionListener: TabBarController.TabSelectionListener,
    contentState: ContentState,
    provider: ActionBarProvider?,
    featuredHeaderViewUpdater: FeaturedHeaderViewUpdater?
) {
    var actionBarProvider: ActionBarProvider? = null
        private set

    var tabBarController: TabBarController? = null
        private set

    var miniplayerController: MiniplayerController? = null
        private set

    val uiConfiguration: BookLibraryUiConfiguration?

    var activity: Activity? = null
        private set

    var featuredHeaderViewUpdater: FeaturedHeaderViewUpdater? = null
        private set

    var contentState: ContentState? = null
        private set
    /**
     * Kept as one stored function so onDestroyView can remove the same instance it registered. A
     * fresh lambda would not match on removal.
     */
    private val contentUpdateListener: (ContentState.State) -> Unit = {
        updateViews()
    }
    private var fragmentManager: FragmentManager? = null

    private val disposeBag = CompositeDisposable()
    private var binding: BooklibraryuiMainLayoutBinding? = null

    internal val currentTab: ITab?
        get() = tabBarController?.currentTab

    init {
        this.fragmentManager = fragmentManager
        this.uiConfiguration = uiConfiguration
        this.activity = activity
        this.featuredHeaderViewUpdater = featuredHeaderViewUpdater
        this.contentState = contentState

        val layoutInflater = activity.layoutInflater
        // With attachToRoot set to true, the inflated layout is added to containerView at once.
        binding = BooklibraryuiMainLayoutBinding.inflate(layoutInflater, containerView, true)

        // For BOTTOM, the top bar is hidden and only the bottom bar is passed on. The TOP branch
        // below mirrors this, so any other type leaves both variables null.
        val bottomTabBar: BottomNavigationView? = if (tabBarType == TabBarType.BOTTOM) {
            binding!!.booklibraryuiTopTabBar.visibility = View.GONE
            binding!!.booklibraryuiBottomTabBar
        } else null
        val tabTabBar: TabLayout? = if (tabBarType == TabBarType.TOP) {
            binding!!.booklibraryuiBottomTabBar.visibility = View.GONE
            binding!!.booklibraryuiTopTabBar
        } else null
        // With zero or one tab, the chosen bar is hidden as well. The same flag is passed to
        // ActionBarController.
        val singleTab = tabs.size <= 1
        if (singleTab) {
            if (bottomTabBar != null) {
                bottomTabBar.visibility = View.GONE
            }
            tabTabBar?.visibility = View.GONE
        }

        // Only the built-in action bar handles its back button here; a supplied provider handles its own.
        actionBarProvider = provider ?: ActionBarController(
            activity,
            tabTabBar, uiConfiguration, singleTab, bookLibraryController
        ).also { controller ->
            controller.onButtonClicked.filter { it is ActionBarProvider.ButtonClick.Back }
                .subscribeBy {
                    // Back clicks from the built-in action bar are forwarded to the activity. The
                    // subscription lives in disposeBag until onDestroyView.
                    activity.onBackPressed()
                }
                .disposeIn(disposeBag)
        }

        // Tab fragments are placed in booklibraryui_content_view through the stored fragment
        // manager, which may be null.
        tabBarController = TabBarController(
            activity, this.fragmentManager,
            bottomTabBar, tabTabBar,
            R.id.booklibraryui_content_view,
            tabs,
            initialTab, tabSelectionListener,
            activity.resources.getBoolean(R.bool.booklibraryui_bottom_tab_bar_show_labels)
        )
        // A miniplayer is created only when the resource flag is true; otherwise the field stays
        // null.
        miniplayerController = if (activity.resources.getBoolean(R.bool.booklibraryui_miniplayer_enabled))
            MiniplayerController(binding!!.booklibraryuiMiniplayer) else null

        contentState.addListener(contentUpdateListener)
        // Applies the current state right away, before any change is reported.
        updateViews()
    }

    /**
     * Returns false when there is no fragment manager, either because none was passed in or
     * because onDestroyView has run.
     */
    fun handleBackPressed(): Boolean {
        val fm = fragmentManager
        return fm?.let { TabFragment.handleBackPressed(it) } ?: false
    }

    fun hasTab(tab: Tab): Boolean {
        return tabBarController?.hasTab(tab) ?: false
    }

    /**
     * The tab bar and action bar are torn down before their references are cleared. The listener
     * must be removed before contentState is set to null, or it could not be reached. Disposing
     * the bag ends the back-button subscription.
     */
    fun onDestroyView() {
        tabBarController?.onDestroyView()
        tabBarController = null

        actionBarProvider?.onDestroyView()
        actionBarProvider = null

        fragmentManager = null
        binding = null

        miniplayerController = null

        activity = null
        featuredHeaderViewUpdater = null

        contentState?.removeListener(contentUpdateListener)

        contentState = null

        disposeBag.dispose()
    }

    /**
     * Returns at once after onDestroyView. Entries start the intent from audiobookIntent only when
     * it is non-null. Playlists are opened through the store's callback with the activity captured
     * here. Any other Item type only logs a warning.
     */
    fun openAudioPlayerWithItemGuid(item: Item) {
        val activity = this.activity ?: return
        if (item is BookLibraryEntry) {
            item.audiobookIntent(activity)?.let { activity.startActivity(it) }
        } else if (item is PlaylistResponse) {
            Provider.playlistStore.get {
                it.value?.openPlaylist(activity, item.guid, false)
            }
        } else {
            Log.warn { "Item is null" }
        }
    }

    fun openTab(tab: Tab) {
        tabBarController?.switchToTab(tab)
    }

    fun resetViewState() {
        tabBarController?.popAllTabsToRoot()
    }

    /**
     * WAITING shows the progress view and FAILED shows the failure view, each hiding the other;
     * READY hides both. A null state leaves the views unchanged, and after onDestroyView the null
     * binding makes every branch a no-op.
     */
    fun updateViews() {
        when (contentState?.state) {
            ContentState.State.WAITING -> {
                binding?.booklibraryuiWaitingForContentProgress?.visibility = View.VISIBLE
                binding?.booklibraryuiContentLoadingFailed?.visibility = View.GONE
            }
            ContentState.State.READY -> {
                hideContentLoadingViews()
            }
            ContentState.State.FAILED -> {
                binding?.booklibraryuiWaitingForContentProgress?.visibility = View.GONE
                binding?.booklibraryuiContentLoadingFailed?.visibility = View.VISIBLE
            }
            else -> {}
        }
    }

    /**
     * Delegates to the tab bar controller's own check; does nothing once the controller is gone.
     */
    fun verifyStateAfterActivityRestore() {
        tabBarController?.checkTabBarState()
    }

    private fun hideContentLoadingViews() {
        binding?.booklibraryuiWaitingForContentProgress?.visibility = View.GONE
        binding?.booklibraryuiContentLoadingFailed?.visibility = View.GONE
    }
}
