package fi.selbenix.booklibraryui

import android.view.View
import fi.selbenix.booklibraryui.feed.ViewState

/** Shows the view of [state]: the spinner while loading, the content, or the error view. */
fun updateViewsWithViewState(state: ViewState, content: View?, loading: View, error: View) {
    content?.visibility = if (state == ViewState.CONTENT) View.VISIBLE else View.GONE
    loading.visibility = if (state == ViewState.LOADING) View.VISIBLE else View.GONE
    error.visibility = if (state == ViewState.ERROR) View.VISIBLE else View.GONE
}

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.GONE
}
