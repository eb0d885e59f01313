package fi.selbenix.maggio.library.books

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import fi.selbenix.booklibraryui.Tab
import fi.selbenix.booklibraryui.TabBarType

/**
 * The books tab of the app: the book library (BookLibraryController.showLibraryInView) in this
 * fragment's view, with the library's default tabs (featured, my books, podcasts, all books) and
 * search when the books app config has a search service.
 */
class BooksFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val controller = BooksGateway.bookLibraryController() ?: return
        controller.showLibraryInView(
            requireActivity(),
            view as ViewGroup,
            childFragmentManager,
            TabBarType.TOP,
            BooksGateway.libraryTabs(),
            Tab.FEATURED
        )
    }

    override fun onDestroyView() {
        activity?.let { BooksGateway.bookLibraryController()?.onDestroyView(it) }
        super.onDestroyView()
    }
}
