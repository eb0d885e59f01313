package fi.selbenix.maggio.library.ui.view

import android.view.View

/**
 * The text and the buttons under the latest issue's cover.
 */
data class LatestIssueButtonsViewModel(
    val description: String?,
    val buttons: List<LatestIssueButtonViewModel>,
)

/**
 * One button: its title, its action, and its style (0 a plain button, 1 the purchase button).
 */
data class LatestIssueButtonViewModel(
    val title: String,
    val listener: View.OnClickListener,
    val style: Int,
)
