/*
 * Holds one issue cell and switches its overlays between idle, waiting and downloading states.
 * issueId acts as the key: assigning a different non-null id resets all overlays, so a recycled
 * holder drops the previous issue's progress. waiting and start show an indeterminate spinner, and
 * updateDownloadingProgress shows a shrinking mask over the cover with a percent label. done
 * returns the cell to the idle state.
 */
package fi.selbenix.maggio.library.ui

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.timesunion.newsapp.R

import java.util.Locale
import java.util.UUID

public class IssueViewHolder @JvmOverloads constructor(issueView: View, hideInfoArea: Boolean = false) : RecyclerView.ViewHolder(issueView) {

    var issueId: UUID? = null
        set(value) {
            // Assigning null or the same id keeps the current progress display.
            if (value != null && value != field) reset()
            field = value
        }

    /**
     * These views are required, so a layout missing one throws at construction; the overlay and
     * info area below are looked up as optional.
     */
    private val titleView: TextView = issueView.requireViewById(R.id.m_name)
    public val imageView: ImageView = issueView.requireViewById(R.id.m_image)
    private val loadingProgressView: FrameLayout = issueView.requireViewById(R.id.m_issue_loading_progress)
    private val progressBar: ProgressBar = issueView.requireViewById(R.id.m_progress)
    private val progressTitle: TextView = issueView.requireViewById(R.id.m_progress_text)
    private val selectedOverlay: View? = issueView.findViewById(R.id.m_selected_issue_overlay)
    private val infoArea: View? = issueView.findViewById(R.id.m_info_area)

    init {
        if (hideInfoArea && infoArea != null) {
            infoArea.visibility = View.GONE
        }
    }

    private fun reset() {
        loadingProgressView.visibility = View.GONE
        titleView.visibility = View.VISIBLE
        progressTitle.visibility = View.GONE
        progressBar.visibility = View.INVISIBLE
        // Reset also clears the selection overlay.
        setSelected(false)
    }

    private fun showIndeterminateProgressBar() {
        loadingProgressView.visibility = View.GONE
        titleView.visibility = View.INVISIBLE
        progressBar.visibility = View.VISIBLE
        progressBar.isIndeterminate = true
        progressTitle.visibility = View.GONE
    }

    private fun updateDownloadProgress(progress: Int, progressText: String?) {
        loadingProgressView.visibility = View.VISIBLE
        titleView.visibility = View.VISIBLE
        progressBar.visibility = View.INVISIBLE
        progressTitle.visibility = View.VISIBLE
        updateProgressView(progress, progressText)
    }

    private fun updateProgressView(progress: Int, progressText: String?) {
        if (progress < 0) {
            // Do not change anything in UI if there is a problem with progress response
            return
        }

        val params = loadingProgressView.layoutParams
        // The mask covers the part of the cover not yet downloaded. With a 200 px wide image and
        // progress 25, the width is 200 - 50 = 150 px, and progress 100 gives 0.
        val loadingViewWidth = imageView.width - (progress.toFloat() / 100 * imageView.width).toInt()

        if (loadingViewWidth == params.width) {
            // If nothing should change between old and new values, return
            return
        }

        // The label below is rewritten only when the mask width changes.
        params.width = loadingViewWidth
        // The height follows the image so that the mask overlays the whole cover.
        params.height = imageView.height
        loadingProgressView.layoutParams = params
        // Progress 25 with text "MB" gives "25% MB", and null text gives "25% "; Locale.US keeps
        // the digits ASCII.
        val progressTitleText = String.format(Locale.US, "%d%% %s", progress, progressText.orEmpty())
        progressTitle.text = progressTitleText
    }

    public fun waiting() {
        showIndeterminateProgressBar()
    }

    public fun done() {
        reset()
    }

    public fun updateDownloadingProgress(progress: Int, progressText: String?) {
        updateDownloadProgress(progress, progressText)
    }

    public fun setSelected(isSelected: Boolean) {
        // Layouts without the overlay ignore selection.
        selectedOverlay?.visibility = if (isSelected) View.VISIBLE else View.GONE
    }

    public fun setTitle(title: String?) {
        titleView.text = title
    }

    public fun start() {
        showIndeterminateProgressBar()
    }
}
