package fi.selbenix.maggio.library.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.books.BooksGateway
import fi.selbenix.rxjava.disposables.CompositeDisposable

/**
 * The library screen's books tab: the book library (BookLibraryController) shown in this page
 * once the app has made its controller. LibraryActivity hands the back button to the controller
 * first and lets it go when the activity ends.
 */
class BooksTabFragment : Fragment() {
    private val disposeBag = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = View.generateViewId() }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        disposeBag.add(Provider.bookLibraryController.single.subscribe({ (controller) ->
            // The controller may come from another thread; the library view is made on the main
            // thread, while this page still has its view.
            view.post {
                val activity = activity
                if (controller != null && activity != null && this.view === view) {
                    controller.showLibraryInView(activity, view as ViewGroup, childFragmentManager, tabs = BooksGateway.libraryTabs())
                }
            }
        }, { error ->
            Log.warn("No book library: $error")
        }))
    }

    override fun onDestroyView() {
        disposeBag.clear()
        activity?.let { activity -> Provider.bookLibraryController.get()?.onDestroyView(activity) }
        super.onDestroyView()
    }

    companion object {
        const val TAB_ID = "books"

        fun newInstance(): BooksTabFragment = BooksTabFragment()
    }
}
