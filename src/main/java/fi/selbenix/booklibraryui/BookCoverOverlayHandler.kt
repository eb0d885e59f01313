package fi.selbenix.booklibraryui

import android.view.View
import android.view.ViewGroup
import fi.selbenix.booklibraryui.metadata.Metadata

/**
 * Puts the host's overlay (from [Provider.coverOverlayProvider]) over a cover: into the overlay
 * container [view], shown when the host gives one for [metadata] and hidden otherwise.
 */
object BookCoverOverlayHandler {
    fun updateCoverOverlay(metadata: Metadata?, view: View?, type: BookCoverOverlayProvider.Type) {
        view ?: return
        val container = view as? ViewGroup
        container?.removeAllViews()
        val overlay = metadata?.let { Provider.coverOverlayProvider?.overlayView(it, view, type) }
        if (overlay == null) {
            view.visibility = View.GONE
            return
        }
        (overlay.parent as? ViewGroup)?.removeView(overlay)
        container?.addView(overlay)
        view.visibility = View.VISIBLE
    }
}
