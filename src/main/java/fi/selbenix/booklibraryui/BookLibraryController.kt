package fi.selbenix.booklibraryui

import androidx.fragment.app.Fragment
import fi.selbenix.common.Scopes
import fi.selbenix.common.rx.valueResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

public fun openFragmentInCurrentBookLibraryTab(fragment: Fragment): Job =
    Scopes.main.launch {
        // If the controller result holds no value, the fragment is silently not opened.
        Provider.bookLibraryController.single.valueResult().getOrNull()?.openFragmentInCurrentTab(fragment)
    }
