/*
 * Builds in code a vertical card for one issue: the cover with a progress overlay stacked over it
 * in a frame, then the name, an optional description and a column of buttons. setIssue shows the
 * name, starts the cover load and then hands the issue to the interactor. This view is registered
 * in init as the interactor's view model listener, so the interactor's answer arrives through
 * onViewModelUpdate, which fills the description and the buttons. A tap on the cover goes to the
 * interactor's interaction listener together with the issue last set.
 */
package fi.selbenix.maggio.library.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.timesunion.newsapp.R
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.maggio.library.ui.ImageLoading

/**
 * The latest issue of a product: its cover (`m_image`, with the download progress over it), its
 * name (`m_name`) and the buttons and text that [interactor] gives for it (read or download, sign
 * in, purchase options, no access).
 */
@SuppressLint("ViewConstructor")
class LatestIssueView(
    context: Context,
    private val interactor: LatestIssueViewInteractor,
) : LinearLayout(context), LatestIssueViewInteractor.LatestIssueViewInteractorViewModelListener {

    private val coverView = ImageView(context).apply {
        id = R.id.m_image
        adjustViewBounds = true
        scaleType = ImageView.ScaleType.FIT_CENTER
    }
    private val titleView = TextView(context).apply {
        id = R.id.m_name
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        setTypeface(typeface, Typeface.BOLD)
        gravity = Gravity.CENTER_HORIZONTAL
    }
    /** The issue's download progress over the cover, as on the grid's covers (IssueViewHolder shows it). */
    private val loadingProgressView = FrameLayout(context).apply {
        // Starts as GONE. Nothing in this class makes it visible; other code reaches it and its
        // children through their ids.
        id = R.id.m_issue_loading_progress
        visibility = GONE
        addView(
            ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply { id = R.id.m_progress },
            FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER),
        )
        addView(
            TextView(context).apply { id = R.id.m_progress_text },
            FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM),
        )
    }
    private val descriptionView = TextView(context).apply {
        gravity = Gravity.CENTER_HORIZONTAL
        visibility = GONE
    }
    private val buttonsLayout = LinearLayout(context).apply {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
    }
    /**
     * Null until setIssue runs, so a cover tap before then passes null to onCoverClick.
     */
    private var issue: CatalogEntry? = null

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        addView(
            FrameLayout(context).apply {
                addView(coverView)
                // The overlay is MATCH_PARENT in the frame, so it covers the cover image's whole
                // area.
                addView(loadingProgressView, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            },
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT),
        )
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(descriptionView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(buttonsLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        coverView.setOnClickListener { interactor.interactionListener?.onCoverClick(issue) }
        // This is done in init, before any setIssue, so the interactor's answer to the first issue
        // already reaches this view.
        interactor.viewModelListener = this
        // Padding is on by default. Callers can turn it off with false, which sets it to 0.
        setUseInternalPaddingInPortraitMode(true)
    }

    fun setIssue(issue: CatalogEntry) {
        this.issue = issue
        titleView.text = issue.name
        // A cover without a known size is passed as 0 by 0 when the thumbnail size is worked out.
        val maxSize = ImageLoading.maximumSizeForCoverThumbnail(context, issue.coverImageSize ?: IntSize(0, 0))
        // An issue without a cover URL gives a null URL, which is passed on to the placeholder
        // loader as is.
        val url = issue.coverImageUrl?.let {
            ScaledImageUrlProvider.scaledImageUrl(it, maxSize, 1, ScaledImageUrlProvider.ScaledImageMode.STRETCH)
        }
        ImageLoading.loadImageWithPlaceholders(resources, url, maxSize, coverView)
        // The interactor answers with the buttons for this issue through onViewModelUpdate.
        interactor.issue = issue
    }

    fun setUseInternalPaddingInPortraitMode(usePadding: Boolean) {
        // All four sides get the same value: the horizontal margin dimension, or 0.
        val padding = if (usePadding) resources.getDimensionPixelSize(R.dimen.m_activity_horizontal_margin) else 0
        setPadding(padding, padding, padding, padding)
    }

    override fun onViewModelUpdate(viewModel: LatestIssueButtonsViewModel) {
        descriptionView.text = viewModel.description
        // Both a null and an empty description hide the view.
        descriptionView.visibility = if (viewModel.description.isNullOrEmpty()) GONE else VISIBLE
        // Buttons from the previous update are removed first, so each update replaces the list
        // rather than adding to it.
        buttonsLayout.removeAllViews()
        val horizontalMargin = resources.getDimensionPixelSize(R.dimen.m_card_button_horizontal_margin)
        val verticalMargin = resources.getDimensionPixelSize(R.dimen.m_card_button_vertical_margin)
        viewModel.buttons.forEach { model ->
            val button = Button(context).apply {
                text = model.title
                setOnClickListener(model.listener)
                // Only style 1 is drawn bold; any other style value gives a plain button.
                if (model.style == PURCHASE_BUTTON_STYLE) {
                    setTypeface(typeface, Typeface.BOLD)
                }
                // At least 160 dp wide; at density 2 this is 320 px.
                minWidth = Helpers.convertDpToPixels(context, 160f).toInt()
            }
            val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin)
            }
            buttonsLayout.addView(button, params)
        }
    }

    private companion object {
        const val PURCHASE_BUTTON_STYLE = 1
    }
}
