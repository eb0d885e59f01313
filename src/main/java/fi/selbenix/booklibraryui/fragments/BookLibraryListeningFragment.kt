/*
 * Base fragment that calls onBookLibraryUpdated on each library update and records error-reporting
 * breadcrumbs when it resumes or its tab becomes visible. The subscription is set up in onCreate
 * and runs in lifecycleScope, so it is cancelled when the fragment's lifecycle ends.
 */
package fi.selbenix.booklibraryui.fragments

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.CreationExtras
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.common.ui.tabbar.TabVisibility
import fi.selbenix.common.utils.RichieErrorReporting
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

abstract class BookLibraryListeningFragment : Fragment(), TabVisibility {

    private val bookLibrary = Provider.bookLibrary

    /**
     * Uses [CreationExtras.Empty] instead of the default creation extras for this fragment's view models.
     */
    override val defaultViewModelCreationExtras: CreationExtras
        get() = CreationExtras.Empty

    /**
     * Called with the resolved library on each emission of its onLibraryUpdated flow.
     */
    abstract fun onBookLibraryUpdated(bookLibrary: BookLibrary)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The library is awaited inside the launched block, so collection starts only once it is
        // available. The collector is then launched in lifecycleScope and is cancelled with it.
        launchWithOuterScope(lifecycleScope) {
            val library = bookLibrary.single.valueOrThrow()
            library.onLibraryUpdated
                .onEach { onBookLibraryUpdated(library) }
                .launchIn(lifecycleScope)
        }

    }

    override fun onResume() {
        super.onResume()
        RichieErrorReporting.addBreadcrumb("Opened fragment: $javaClass")
    }

    override fun onTabVisibilityChanged(visible: Boolean) {
        // Only a change to visible is recorded; hiding the tab adds no breadcrumb.
        if (visible)
            RichieErrorReporting.addBreadcrumb("Tab became visible with fragment: $javaClass")
    }
}
