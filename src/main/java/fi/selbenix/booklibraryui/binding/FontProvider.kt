/*
 * Resolves the typeface for each named text style the layouts bind, with one getter per name that
 * asks the host's provider first and the default provider second. Two settable slots hold those
 * providers: initializeDefaultFontProvider fills the fallback and setProvider fills the host's, in
 * either order. Nothing is cached, so every getter looks the font up again on each read, and a
 * later setProvider call changes what the next read returns. Until either slot is set, every
 * getter yields null and views keep their own typeface.
 */
package fi.selbenix.booklibraryui.binding

import android.content.Context
import android.graphics.Typeface
import androidx.databinding.BaseObservable

/**
 * The typefaces of the book library, by name (the names the layouts bind). A font comes from the
 * host's [DataBindingValueProvider.Fonts] when it has one of that name, else from the default
 * provider; null leaves the view's own typeface.
 */
object FontProvider : BaseObservable() {
    /**
     * The fallback slot, a DefaultFontProvider once initializeDefaultFontProvider has run and null
     * before that.
     */
    private var defaultProvider: DataBindingValueProvider.Fonts? = null
    /**
     * The host's slot; null, whether it is the start value or was passed to setProvider, leaves
     * names to the fallback alone.
     */
    private var provider: DataBindingValueProvider.Fonts? = null

    /**
     * May be called again; each call replaces the fallback with a new DefaultFontProvider for the
     * given context.
     */
    fun initializeDefaultFontProvider(context: Context) {
        defaultProvider = DefaultFontProvider(context)
    }

    /**
     * Passing null clears the host's provider, so every name then resolves through the fallback
     * only.
     */
    fun setProvider(provider: DataBindingValueProvider.Fonts?) {
        this.provider = provider
    }

    /**
     * The host wins only when it answers non-null. With a host that returns null,
     * "detailTitleFont" falls to the default and gets DEFAULT_BOLD because the name contains
     * "Title", while "playerAuthorFont" gets Typeface.DEFAULT. With neither slot set the result is
     * null.
     */
    private fun font(name: String): Typeface? = provider?.font(name) ?: defaultProvider?.font(name)

    /**
     * Each getter passes a literal key equal to its own property name, and hosts answer by these
     * exact strings. When adding a style, keep the key and the name the same.
     */
    val actionBarLabelButtonFont: Typeface?
        get() = font("actionBarLabelButtonFont")

    val actionBarTitleFont: Typeface?
        get() = font("actionBarTitleFont")

    val alertMessageFont: Typeface?
        get() = font("alertMessageFont")

    val bookActionsMenuItemFont: Typeface?
        get() = font("bookActionsMenuItemFont")

    val bookListItemAuthorFont: Typeface?
        get() = font("bookListItemAuthorFont")

    val bookListItemCoverOverlayDescriptionFont: Typeface?
        get() = font("bookListItemCoverOverlayDescriptionFont")

    val bookListItemCoverOverlayTitleFont: Typeface?
        get() = font("bookListItemCoverOverlayTitleFont")

    val bookListItemTitleFont: Typeface?
        get() = font("bookListItemTitleFont")

    val bottomTabBarItemFont: Typeface?
        get() = font("bottomTabBarItemFont")

    val categoryListItemFont: Typeface?
        get() = font("categoryListItemFont")

    val categoryListTitleFont: Typeface?
        get() = font("categoryListTitleFont")

    val compositionItemBookAuthorFont: Typeface?
        get() = font("compositionItemBookAuthorFont")

    val compositionItemBookTitleFont: Typeface?
        get() = font("compositionItemBookTitleFont")

    val compositionItemDescriptionFont: Typeface?
        get() = font("compositionItemDescriptionFont")

    val compositionItemTitleFont: Typeface?
        get() = font("compositionItemTitleFont")

    val compositionItemTitleSmallFont: Typeface?
        get() = font("compositionItemTitleSmallFont")

    val detailAuthorFont: Typeface?
        get() = font("detailAuthorFont")

    val detailBottomDetailTextFont: Typeface?
        get() = font("detailBottomDetailTextFont")

    val detailBottomDetailTitleFont: Typeface?
        get() = font("detailBottomDetailTitleFont")

    val detailButtonFont: Typeface?
        get() = font("detailButtonFont")

    val detailDescriptionFont: Typeface?
        get() = font("detailDescriptionFont")

    val detailRateBookTitleFont: Typeface?
        get() = font("detailRateBookTitleFont")

    val detailReviewCountFont: Typeface?
        get() = font("detailReviewCountFont")

    val detailReviewFont: Typeface?
        get() = font("detailReviewFont")

    val detailReviewTitleFont: Typeface?
        get() = font("detailReviewTitleFont")

    val detailSecondaryButtonContentFont: Typeface?
        get() = font("detailSecondaryButtonContentFont")

    val detailSecondaryButtonFont: Typeface?
        get() = font("detailSecondaryButtonFont")

    val detailSongItemArtistFont: Typeface?
        get() = font("detailSongItemArtistFont")

    val detailSongItemTitleFont: Typeface?
        get() = font("detailSongItemTitleFont")

    val detailTitleFont: Typeface?
        get() = font("detailTitleFont")

    val detailUpcomingTitleFont: Typeface?
        get() = font("detailUpcomingTitleFont")

    val editModeButtonFont: Typeface?
        get() = font("editModeButtonFont")

    val libraryEmptyLibraryButtonFont: Typeface?
        get() = font("libraryEmptyLibraryButtonFont")

    val libraryEmptyLibraryDescriptionFont: Typeface?
        get() = font("libraryEmptyLibraryDescriptionFont")

    val miniplayerRemainingFont: Typeface?
        get() = font("miniplayerRemainingFont")

    val miniplayerTitleFont: Typeface?
        get() = font("miniplayerTitleFont")

    val playerAuthorFont: Typeface?
        get() = font("playerAuthorFont")

    val playerSeekBarPositionFont: Typeface?
        get() = font("playerSeekBarPositionFont")

    val playerSeekBarRemainingFont: Typeface?
        get() = font("playerSeekBarRemainingFont")

    val playerSheetListItemFont: Typeface?
        get() = font("playerSheetListItemFont")

    val playerSleepTimerFont: Typeface?
        get() = font("playerSleepTimerFont")

    val playerSpeedButtonFont: Typeface?
        get() = font("playerSpeedButtonFont")

    val playerTitleFont: Typeface?
        get() = font("playerTitleFont")

    val playerTocEntryDurationFont: Typeface?
        get() = font("playerTocEntryDurationFont")

    val playerTocEntryTitleFont: Typeface?
        get() = font("playerTocEntryTitleFont")

    val playerTotalTimeRemainingFont: Typeface?
        get() = font("playerTotalTimeRemainingFont")

    val podcastEpisodeCountFont: Typeface?
        get() = font("podcastEpisodeCountFont")

    /**
     * By default this resolves to the regular Typeface.DEFAULT, while progressValueFont below gets
     * bold because its name contains "Value".
     */
    val progressUnitFont: Typeface?
        get() = font("progressUnitFont")

    val progressValueFont: Typeface?
        get() = font("progressValueFont")

    val searchViewFont: Typeface?
        get() = font("searchViewFont")

    /**
     * The default provider gives all three segmented control names the same regular font, since
     * none contains "Title" or "Value". Only a host provider can set checked and unchecked apart.
     */
    val segmentedControlCheckedFont: Typeface?
        get() = font("segmentedControlCheckedFont")

    val segmentedControlFont: Typeface?
        get() = font("segmentedControlFont")

    val segmentedControlUncheckedFont: Typeface?
        get() = font("segmentedControlUncheckedFont")
}
