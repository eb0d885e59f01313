/*
 * Collects the library UI's colors into one immutable value. It holds a ColorGroup for each screen
 * element, including news, library, thumbnails, issue lists and button states, plus a plain
 * IntArray of gradient colors and nested tab bar and reader color configurations.
 */
package fi.selbenix.maggio.library.ui.config.colors

import fi.selbenix.common.appconfig.ColorGroup

/**
 * Generated equals and hashCode compare the IntArray by reference, so two instances whose gradient
 * arrays hold the same colors count as equal only when they share that array.
 */
data class AppColorConfiguration(
    val newsTitleColor: ColorGroup,
    val libraryTintColor: ColorGroup,
    val newsBackgroundColor: ColorGroup,
    val thumbnailTitleColor: ColorGroup,
    val libraryBackgroundColor: ColorGroup,
    val productBackgroundColor: ColorGroup,
    val primaryButtonTextColor: ColorGroup,
    val primaryButtonTintColor: ColorGroup,
    val purchaseButtonTextColor: ColorGroup,
    val purchaseButtonTintColor: ColorGroup,
    val mainIssuesBackgroundColor: ColorGroup,
    val secondaryIssuesTitleColor: ColorGroup,
    val issueDetailBackgroundColor: ColorGroup,
    val primaryButtonBackgroundColor: ColorGroup,
    val purchaseButtonBackgroundColor: ColorGroup,
    val secondaryIssuesBackgroundColor: ColorGroup,
    val primaryButtonDisabledTextColor: ColorGroup,
    val purchaseButtonDisabledTextColor: ColorGroup,
    val librarySegmentedControlTintColor: ColorGroup,
    val primaryButtonHighlightedTextColor: ColorGroup,
    val purchaseButtonHighlightedTextColor: ColorGroup,
    val mainIssuesBackgroundGradientColorsArray: IntArray,
    val tabBarColorConfiguration: TabBarColorConfiguration,
    val readerColorConfiguration: ReaderColorConfiguration
)
