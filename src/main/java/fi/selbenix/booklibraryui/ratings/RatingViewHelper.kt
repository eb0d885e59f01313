package fi.selbenix.booklibraryui.ratings

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import fi.selbenix.booklibraryui.library.rating
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderSingleWrapper
import java.util.Locale

/** Shows an item's ratings summary (average and count) in a list item or composition cell. */
object RatingViewHelper {
    enum class Type {
        LIST_ITEM,
        COMPOSITION,
    }

    /** Hides the rating views when there is no provider or no summary for [metadata]. */
    fun setImagesAndResourcesIfNeeded(
        ratingsProvider: ProviderSingleWrapper<Optional<RatingsProvider>>,
        metadata: Metadata,
        type: Type,
        container: View?,
        label: TextView?,
        icon: ImageView?,
    ) {
        val summary = ratingsProvider.get()?.value?.rating(metadata)?.summary
        if (summary == null || summary.count == 0) {
            container?.visibility = View.GONE
            return
        }
        container?.visibility = View.VISIBLE
        icon?.visibility = View.VISIBLE
        label?.text = when (type) {
            Type.LIST_ITEM -> String.format(Locale.getDefault(), "%.1f (%d)", summary.average, summary.count)
            Type.COMPOSITION -> String.format(Locale.getDefault(), "%.1f", summary.average)
        }
    }
}
