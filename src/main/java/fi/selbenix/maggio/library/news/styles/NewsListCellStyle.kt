/*
 * Bundles the colors, first-row top padding, twelve text styles and optional no-access asset that
 * a news list cell is drawn with; every field is read-only and set once at construction.
 */
package fi.selbenix.maggio.library.news.styles

import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle

class NewsListCellStyle(
    val visualBackgroundColor: Int,
    val firstRowPaddingTop: Int,
    val sectionDividerBackgroundColor: Int,
    val featureBackgroundColor: Int,
    val feedTitleStyle: TextViewStyle,
    val titleStyle: TextViewStyle,
    val dateStyle: TextViewStyle,
    val summaryStyle: TextViewStyle,
    val kickerStyle: TextViewStyle,
    val statusLabelStyle: TextViewStyle,
    val statusLabelOverlayStyle: TextViewStyle,
    val listGroupTitleStyle: TextViewStyle,
    val listItemDateStyle: TextViewStyle,
    val listItemTitleStyle: TextViewStyle,
    val sectionDividerTitleStyle: TextViewStyle,
    val bylineStyle: TextViewStyle,
    val noAccessItemAsset: String?,
) {
    /**
     * Int.MIN_VALUE means no custom padding; any other value turns this on, including 0 or a
     * negative number.
     */
    val needsToUseCustomTopPaddingOnFirstRow: Boolean = firstRowPaddingTop != Int.MIN_VALUE
}
