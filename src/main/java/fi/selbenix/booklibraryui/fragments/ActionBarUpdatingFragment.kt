/*
 * Shows or hides this fragment's custom action bar view and asks the shared ActionBarProvider to
 * fill it with content for this page, using actionBarId and actionBarTitle from subclasses. If
 * that content carries a miniplayer view, a MiniplayerController is attached to it and fed audio
 * player states. The action bar is built once in onViewCreated and rebuilt on each
 * actionBarUpdated emission while the view lifecycle lasts. disposeBag holds the action bar
 * requests and miniplayerDisposeBag holds the current miniplayer's state subscription; both are
 * emptied when the view is destroyed.
 */
package fi.selbenix.booklibraryui.fragments

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.CreationExtras
import fi.selbenix.booklibraryui.ActionBarProvider
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.MiniplayerController
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding
import fi.selbenix.common.Optional
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Subclasses supply the id and title passed to the provider; a subclass can override
 * isActionBarHidden to collapse the bar instead.
 */
abstract class ActionBarUpdatingFragment : BookLibraryListeningFragment() {
    open val isActionBarHidden: Boolean
        get() = false

    abstract val actionBarId: Int?
    abstract val actionBarTitle: String?

    private val bookLibraryController: Single<BookLibraryController> = Provider.bookLibraryController.single

    val actionBarProvider: Single<ActionBarProvider> =
        Provider.bookLibraryController.single.map { it.actionBarProvider }
    private val disposeBag = CompositeDisposable()
    private val miniplayerDisposeBag = CompositeDisposable()

    private var miniplayerController: MiniplayerController? = null

    /**
     * With an empty value, view models created through the default factory get no extras from this
     * fragment.
     */
    override val defaultViewModelCreationExtras: CreationExtras
        get() = CreationExtras.Empty

    /**
     * Does nothing while the fragment has no view, so emissions that arrive without a view are
     * ignored.
     */
    fun updateActionBar() {
        view?.let { updateActionBar(it) }
    }

    private fun updateActionBar(view: View) {
        // When hidden, the provider is not called at all, so no miniplayer is set up.
        if (isActionBarHidden) {
            view.findViewById<ViewGroup>(R.id.booklibrary_custom_action_bar)?.visibility =
                View.GONE
        } else {
            view.findViewById<ViewGroup>(R.id.booklibrary_custom_action_bar)?.let { actionBarView ->
                actionBarView.visibility = View.VISIBLE

                // The provider may return null instead of a Single; it is turned into an empty
                // Optional so the success branch still runs and simply finds no extra contents.
                actionBarProvider.flatMap { actionBarProvider ->
                    actionBarProvider
                        .actionBar(
                            actionBarId = actionBarId,
                            actionBarTitle = actionBarTitle,
                            // Specific view for Custom ActionBar
                            page = actionBarView,
                            // Container for Custom ActionBar
                            actionBarContainer = actionBarView.findViewById<ViewGroup>(R.id.booklibraryui_custom_action_bar),
                        )?.map { Optional(it) }
                        ?: Single.just(Optional(null))
                }.subscribeBy(
                    onSuccess = { (extraContents) ->
                        extraContents
                            ?.let { contents -> contents.miniplayerView?.let { updateMiniplayer(it, contents.miniplayerConfig) } }
                    }
                ).disposeIn(disposeBag)
            }
        }
    }

    private fun updateMiniplayer(binding: BooklibraryuiMiniplayerBinding, config: MiniplayerController.Config?) {
        // The previous controller is stopped and its subscription dropped first, so only one
        // controller receives playback states after each rebuild.
        miniplayerController?.stopUpdating()
        miniplayerDisposeBag.clear()
        MiniplayerController(binding).also {
            if (config != null) {
                it.applyConfiguration(config)
            }
            miniplayerController = it

            // States are sent through the miniplayerController field rather than the local
            // controller, so after onDestroyView sets it to null, any late state is dropped.
            bookLibraryController
                .toObservable()
                .flatMap { it.audioPlayerGateway.state }
                .subscribeBy { state ->
                    miniplayerController?.onPlaybackStateChanged(state)
                }
                .disposeIn(miniplayerDisposeBag)
        }
    }

    override fun onDestroy() {
        // onDestroyView only clears the bag between views; here the fragment itself ends, so the
        // bag is disposed.
        disposeBag.dispose()
        super.onDestroy()
    }

    /**
     * Tears down everything tied to the old view: the miniplayer controller, its state
     * subscription and pending action bar requests.
     */
    override fun onDestroyView() {
        miniplayerController?.stopUpdating()
        miniplayerController = null
        miniplayerDisposeBag.clear()

        disposeBag.clear()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateActionBar(view)

        // Collection runs in the view lifecycle scope, so it stops with the view; each emission
        // rebuilds the bar for the current view.
        viewLifecycleOwner.lifecycleScope.launchWithOuterScope {
            bookLibraryController.valueOrThrow().actionBarUpdated
                .onEach { updateActionBar() }
                .launchIn(this)
        }
    }
}
