/*
 * Resolves each named colour afresh on every read. The host provider is asked first, and a null
 * answer falls back to one of six default slots chosen by the getter's kind. The slots start as
 * fixed values, and initializeDefaultColorProvider overwrites them from resources, so that call
 * should come before the first read. setProvider only swaps the source; bound views and
 * colorsUpdated subscribers learn of the change when notifyChange runs. Nothing is cached, so a
 * getter read after a swap already sees the new provider.
 */
package fi.selbenix.booklibraryui.binding

import android.content.res.Resources
import android.graphics.Color
import androidx.core.content.res.ResourcesCompat
import androidx.databinding.BaseObservable
import fi.selbenix.booklibraryui.R
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject

/**
 * The colours of the book library, by name (the names the layouts bind). A colour comes from the
 * host's [DataBindingValueProvider.Colors] when it has one of that name, else from the default of
 * its kind (text, secondary text, background, accent, divider, disabled) in the app's resources.
 * [notifyChange] tells bindings and [colorsUpdated] subscribers that colours changed.
 */
object ColorProvider : BaseObservable() {
    /**
     * These are slot indices into defaults. Each must stay within 0..5, the size the array is
     * built with, and every getter names one of them as its fallback kind.
     */
    private const val TEXT = 0
    private const val SECONDARY_TEXT = 1
    private const val BACKGROUND = 2
    private const val ACCENT = 3
    private const val DIVIDER = 4
    private const val DISABLED = 5

    /**
     * Until resources are read, the background slot holds 0xFFFFFFFF and the other five hold
     * 0xFF000000. These literals are Long in Kotlin, so toInt wraps them, e.g. 0xFFFFFFFF becomes
     * -1.
     */
    private val defaults = IntArray(6) { if (it == BACKGROUND) 0xFFFFFFFF.toInt() else 0xFF000000.toInt() }
    /**
     * While this is null, every getter returns its default slot, and transparentColor returns
     * Color.TRANSPARENT.
     */
    private var provider: DataBindingValueProvider.Colors? = null
    /**
     * Kept private and exposed below only as an Observable, so outside code can listen but only
     * notifyChange emits.
     */
    private val colorsUpdatedSubject = PublishSubject.create<Unit>()

    val colorsUpdated: Observable<Unit> = colorsUpdatedSubject

    /**
     * Overwrites all six slots, reading each colour with a null theme; later reads return these
     * resource values wherever the provider gives none.
     */
    fun initializeDefaultColorProvider(resources: Resources) {
        defaults[TEXT] = ResourcesCompat.getColor(resources, R.color.booklibraryui_text_color, null)
        defaults[SECONDARY_TEXT] = ResourcesCompat.getColor(resources, R.color.booklibraryui_secondary_text_color, null)
        defaults[BACKGROUND] = ResourcesCompat.getColor(resources, R.color.booklibraryui_background_color, null)
        defaults[ACCENT] = ResourcesCompat.getColor(resources, R.color.booklibraryui_accent_color, null)
        defaults[DIVIDER] = ResourcesCompat.getColor(resources, R.color.booklibraryui_divider_color, null)
        defaults[DISABLED] = ResourcesCompat.getColor(resources, R.color.booklibraryui_disabled_color, null)
    }

    /**
     * Calls no notify itself: views bound earlier keep their old colours until notifyChange is
     * called.
     */
    fun setProvider(provider: DataBindingValueProvider.Colors?) {
        this.provider = provider
    }

    /**
     * Data binding is told first, then one Unit goes to colorsUpdated subscribers, so both react
     * to the same change.
     */
    override fun notifyChange() {
        super.notifyChange()
        colorsUpdatedSubject.onNext(Unit)
    }

    /**
     * The provider is asked name by name: if it answers accentColor but returns null for
     * primaryColor, accentColor comes from the provider while primaryColor falls back to the
     * accent slot.
     */
    private fun color(name: String, kind: Int): Int = provider?.color(name) ?: defaults[kind]

    /**
     * Several names share the accent slot, so without provider entries accentColor,
     * actionBarButtonTintColor and actionBarLabelButtonColor all resolve to the same value.
     */
    val accentColor: Int
        get() = color("accentColor", ACCENT)

    val actionBarButtonTintColor: Int
        get() = color("actionBarButtonTintColor", ACCENT)

    val actionBarLabelButtonColor: Int
        get() = color("actionBarLabelButtonColor", ACCENT)

    /**
     * Borders and dividers fall back to the divider slot, not to text.
     */
    val backgroundBorderColor: Int
        get() = color("backgroundBorderColor", DIVIDER)

    val bookActionsMenuItemTintColor: Int
        get() = color("bookActionsMenuItemTintColor", ACCENT)

    val bookCoverLoadingBackgroundColor: Int
        get() = color("bookCoverLoadingBackgroundColor", BACKGROUND)

    /**
     * Detail titles and detail text share the secondary-text slot, unlike bookListItemTitleColor,
     * which falls back to the text slot.
     */
    val bookDetailDetailColor: Int
        get() = color("bookDetailDetailColor", SECONDARY_TEXT)

    val bookDetailTitleColor: Int
        get() = color("bookDetailTitleColor", SECONDARY_TEXT)

    /**
     * Top and bottom both fall back to the background slot, so they differ only when the provider
     * gives at least one of them.
     */
    val bookDetailsBackgroundBottomColor: Int
        get() = color("bookDetailsBackgroundBottomColor", BACKGROUND)

    val bookDetailsBackgroundTopColor: Int
        get() = color("bookDetailsBackgroundTopColor", BACKGROUND)

    val bookDetailsBookAuthorColor: Int
        get() = color("bookDetailsBookAuthorColor", SECONDARY_TEXT)

    val bookDetailsBookTitleColor: Int
        get() = color("bookDetailsBookTitleColor", SECONDARY_TEXT)

    val bookDetailsReviewBackgroundColor: Int
        get() = color("bookDetailsReviewBackgroundColor", BACKGROUND)

    val bookDetailsTextColor: Int
        get() = color("bookDetailsTextColor", SECONDARY_TEXT)

    val bookListItemAuthorColor: Int
        get() = color("bookListItemAuthorColor", SECONDARY_TEXT)

    /**
     * The overlay draws on three slots: background for its fill, secondary text for the
     * description and text for the title.
     */
    val bookListItemCoverOverlayBackgroundColor: Int
        get() = color("bookListItemCoverOverlayBackgroundColor", BACKGROUND)

    val bookListItemCoverOverlayDescriptionColor: Int
        get() = color("bookListItemCoverOverlayDescriptionColor", SECONDARY_TEXT)

    val bookListItemCoverOverlayTitleColor: Int
        get() = color("bookListItemCoverOverlayTitleColor", TEXT)

    /**
     * Rated and not-rated marks fall back to the disabled and accent slots, so the two still
     * differ without a provider.
     */
    val bookListItemRatingNotRatedColor: Int
        get() = color("bookListItemRatingNotRatedColor", DISABLED)

    val bookListItemRatingRatedColor: Int
        get() = color("bookListItemRatingRatedColor", ACCENT)

    val bookListItemTitleColor: Int
        get() = color("bookListItemTitleColor", TEXT)

    /**
     * The button fill uses the background slot and its disabled colour uses the disabled slot.
     */
    val buttonBackgroundColor: Int
        get() = color("buttonBackgroundColor", BACKGROUND)

    val buttonDisabledColor: Int
        get() = color("buttonDisabledColor", DISABLED)

    /** The tint of small icons (e.g. the format icons of a composition's book). */
    val smallIconTint: Int
        get() = color("smallIconTint", SECONDARY_TEXT)

    val categoryListDividerColor: Int
        get() = color("categoryListDividerColor", DIVIDER)

    val categoryListItemColor: Int
        get() = color("categoryListItemColor", TEXT)

    /**
     * Among composition items, only the author and the description fall back to secondary text;
     * every other composition name uses the text slot.
     */
    val compositionItemBookAuthorColor: Int
        get() = color("compositionItemBookAuthorColor", SECONDARY_TEXT)

    val compositionItemBookTitleColor: Int
        get() = color("compositionItemBookTitleColor", TEXT)

    val compositionItemDefaultTextColor: Int
        get() = color("compositionItemDefaultTextColor", TEXT)

    val compositionItemDescriptionColor: Int
        get() = color("compositionItemDescriptionColor", SECONDARY_TEXT)

    val compositionItemPodcastEpisodeCountColor: Int
        get() = color("compositionItemPodcastEpisodeCountColor", TEXT)

    val compositionItemTitleColor: Int
        get() = color("compositionItemTitleColor", TEXT)

    val compositionItemTitleSmallColor: Int
        get() = color("compositionItemTitleSmallColor", TEXT)

    /**
     * An action bar left to defaults gets the background slot behind a text-slot title.
     */
    val defaultActionBarBackgroundColor: Int
        get() = color("defaultActionBarBackgroundColor", BACKGROUND)

    val defaultActionBarTitleColor: Int
        get() = color("defaultActionBarTitleColor", TEXT)

    /**
     * The download progress border falls back to the divider slot and its circle to the accent
     * slot.
     */
    val detailDownloadProgressBorderColor: Int
        get() = color("detailDownloadProgressBorderColor", DIVIDER)

    val detailDownloadProgressCircleColor: Int
        get() = color("detailDownloadProgressCircleColor", ACCENT)

    val detailItemDividerColor: Int
        get() = color("detailItemDividerColor", DIVIDER)

    val detailReviewCountColor: Int
        get() = color("detailReviewCountColor", SECONDARY_TEXT)

    /**
     * Gradient start and end share the background slot, so they match unless the provider sets one
     * of them.
     */
    val detailSecondaryGradientEnd: Int
        get() = color("detailSecondaryGradientEnd", BACKGROUND)

    val detailSecondaryGradientStart: Int
        get() = color("detailSecondaryGradientStart", BACKGROUND)

    val detailUpcomingTitleColor: Int
        get() = color("detailUpcomingTitleColor", SECONDARY_TEXT)

    val dragHandleTintColor: Int
        get() = color("dragHandleTintColor", ACCENT)

    /**
     * The empty-library button uses the background slot for its fill and the accent slot for its
     * text, and the description uses secondary text.
     */
    val emptyLibraryButtonBackgroundColor: Int
        get() = color("emptyLibraryButtonBackgroundColor", BACKGROUND)

    val emptyLibraryButtonTextColor: Int
        get() = color("emptyLibraryButtonTextColor", ACCENT)

    val emptyLibraryDescriptionColor: Int
        get() = color("emptyLibraryDescriptionColor", SECONDARY_TEXT)

    /**
     * Selected and unselected filter backgrounds match when neither is provided, since both use
     * the background slot.
     */
    val filterListItemBackgroundColor: Int
        get() = color("filterListItemBackgroundColor", BACKGROUND)

    val filterListItemBackgroundSelectedColor: Int
        get() = color("filterListItemBackgroundSelectedColor", BACKGROUND)

    /**
     * The nine delete-button names pair three states with three parts. Default and pressed share
     * slots (background, divider, accent), so they look alike without a provider, while every
     * disabled part uses the disabled slot.
     */
    val libraryEditModeDeleteButtonBackgroundDefaultColor: Int
        get() = color("libraryEditModeDeleteButtonBackgroundDefaultColor", BACKGROUND)

    val libraryEditModeDeleteButtonBackgroundDisabledColor: Int
        get() = color("libraryEditModeDeleteButtonBackgroundDisabledColor", DISABLED)

    val libraryEditModeDeleteButtonBackgroundPressedColor: Int
        get() = color("libraryEditModeDeleteButtonBackgroundPressedColor", BACKGROUND)

    val libraryEditModeDeleteButtonBackgroundStrokeDefaultColor: Int
        get() = color("libraryEditModeDeleteButtonBackgroundStrokeDefaultColor", DIVIDER)

    val libraryEditModeDeleteButtonBackgroundStrokeDisabledColor: Int
        get() = color("libraryEditModeDeleteButtonBackgroundStrokeDisabledColor", DISABLED)

    val libraryEditModeDeleteButtonBackgroundStrokePressedColor: Int
        get() = color("libraryEditModeDeleteButtonBackgroundStrokePressedColor", DIVIDER)

    val libraryEditModeDeleteButtonTextDefaultColor: Int
        get() = color("libraryEditModeDeleteButtonTextDefaultColor", ACCENT)

    val libraryEditModeDeleteButtonTextDisabledColor: Int
        get() = color("libraryEditModeDeleteButtonTextDisabledColor", DISABLED)

    val libraryEditModeDeleteButtonTextPressedColor: Int
        get() = color("libraryEditModeDeleteButtonTextPressedColor", ACCENT)

    /**
     * The select-all button repeats the delete button's slot pattern name for name.
     */
    val libraryEditModeSelectAllButtonBackgroundDefaultColor: Int
        get() = color("libraryEditModeSelectAllButtonBackgroundDefaultColor", BACKGROUND)

    val libraryEditModeSelectAllButtonBackgroundDisabledColor: Int
        get() = color("libraryEditModeSelectAllButtonBackgroundDisabledColor", DISABLED)

    val libraryEditModeSelectAllButtonBackgroundPressedColor: Int
        get() = color("libraryEditModeSelectAllButtonBackgroundPressedColor", BACKGROUND)

    val libraryEditModeSelectAllButtonBackgroundStrokeDefaultColor: Int
        get() = color("libraryEditModeSelectAllButtonBackgroundStrokeDefaultColor", DIVIDER)

    val libraryEditModeSelectAllButtonBackgroundStrokeDisabledColor: Int
        get() = color("libraryEditModeSelectAllButtonBackgroundStrokeDisabledColor", DISABLED)

    val libraryEditModeSelectAllButtonBackgroundStrokePressedColor: Int
        get() = color("libraryEditModeSelectAllButtonBackgroundStrokePressedColor", DIVIDER)

    val libraryEditModeSelectAllButtonTextDefaultColor: Int
        get() = color("libraryEditModeSelectAllButtonTextDefaultColor", ACCENT)

    val libraryEditModeSelectAllButtonTextDisabledColor: Int
        get() = color("libraryEditModeSelectAllButtonTextDisabledColor", DISABLED)

    val libraryEditModeSelectAllButtonTextPressedColor: Int
        get() = color("libraryEditModeSelectAllButtonTextPressedColor", ACCENT)

    val librarySelectedItemOverlayBackgroundColor: Int
        get() = color("librarySelectedItemOverlayBackgroundColor", BACKGROUND)

    val mainBackgroundColor: Int
        get() = color("mainBackgroundColor", BACKGROUND)

    /**
     * The mini player falls back to the background slot behind a title and remaining time that use
     * the text slot.
     */
    val miniplayerBackgroundColor: Int
        get() = color("miniplayerBackgroundColor", BACKGROUND)

    val miniplayerRemainingColor: Int
        get() = color("miniplayerRemainingColor", TEXT)

    val miniplayerTitleColor: Int
        get() = color("miniplayerTitleColor", TEXT)

    val musicItemArtistColor: Int
        get() = color("musicItemArtistColor", TEXT)

    val musicItemCaretColor: Int
        get() = color("musicItemCaretColor", TEXT)

    val musicItemTitleColor: Int
        get() = color("musicItemTitleColor", TEXT)

    /**
     * Both player tints use the accent slot, as do the seek bar's progress and thumb.
     */
    val playerDarkTintColor: Int
        get() = color("playerDarkTintColor", ACCENT)

    val playerMainTintColor: Int
        get() = color("playerMainTintColor", ACCENT)

    val playerNoConnectionBackgroundColor: Int
        get() = color("playerNoConnectionBackgroundColor", BACKGROUND)

    val playerNoConnectionColor: Int
        get() = color("playerNoConnectionColor", TEXT)

    val playerPlayerBackgroundColor: Int
        get() = color("playerPlayerBackgroundColor", BACKGROUND)

    /**
     * The seek bar's progress background falls back to the background slot, so by default only the
     * progress and thumb take the accent.
     */
    val playerSeekBarProgressBackgroundTintColor: Int
        get() = color("playerSeekBarProgressBackgroundTintColor", BACKGROUND)

    val playerSeekBarProgressTintColor: Int
        get() = color("playerSeekBarProgressTintColor", ACCENT)

    val playerSeekBarThumbTintColor: Int
        get() = color("playerSeekBarThumbTintColor", ACCENT)

    /**
     * Sleep timer off and on share the text slot, so the provider must set at least one of them
     * for the two states to differ.
     */
    val playerSleepTimerOffColor: Int
        get() = color("playerSleepTimerOffColor", TEXT)

    val playerSleepTimerOnColor: Int
        get() = color("playerSleepTimerOnColor", TEXT)

    val playerTocBackgroundColor: Int
        get() = color("playerTocBackgroundColor", BACKGROUND)

    /**
     * A not-playable entry falls back to the text slot, not to the disabled slot that unselected
     * entries use.
     */
    val playerTocEntryNotPlayableColor: Int
        get() = color("playerTocEntryNotPlayableColor", TEXT)

    val playerTocEntryProgressBarBackgroundTintColor: Int
        get() = color("playerTocEntryProgressBarBackgroundTintColor", BACKGROUND)

    val playerTocEntryProgressBarTintColor: Int
        get() = color("playerTocEntryProgressBarTintColor", ACCENT)

    /**
     * A selected entry falls back to the accent slot over a background-slot fill, and an
     * unselected one to the disabled slot.
     */
    val playerTocEntrySelectedBackgroundColor: Int
        get() = color("playerTocEntrySelectedBackgroundColor", BACKGROUND)

    val playerTocEntrySelectedColor: Int
        get() = color("playerTocEntrySelectedColor", ACCENT)

    val playerTocEntryUnselectedColor: Int
        get() = color("playerTocEntryUnselectedColor", DISABLED)

    /**
     * Progress and remaining time in the header share the accent slot.
     */
    val playerTocProgressHeaderProgressColor: Int
        get() = color("playerTocProgressHeaderProgressColor", ACCENT)

    val playerTocProgressHeaderRemainingColor: Int
        get() = color("playerTocProgressHeaderRemainingColor", ACCENT)

    /**
     * Main and alternate podcast rows use the same two slots, so without a provider they resolve
     * alike.
     */
    val podcastListAlternateBackgroundColor: Int
        get() = color("podcastListAlternateBackgroundColor", BACKGROUND)

    val podcastListAlternateTextColor: Int
        get() = color("podcastListAlternateTextColor", TEXT)

    val podcastListMainBackgroundColor: Int
        get() = color("podcastListMainBackgroundColor", BACKGROUND)

    val podcastListMainTextColor: Int
        get() = color("podcastListMainTextColor", TEXT)

    /**
     * Primary and primary dark both fall back to the accent slot, so they match unless the
     * provider sets them.
     */
    val primaryColor: Int
        get() = color("primaryColor", ACCENT)

    val primaryDarkColor: Int
        get() = color("primaryDarkColor", ACCENT)

    /**
     * Each of the four reader themes (black, dark, sepia, white) has the same eight names on the
     * same slots, so without provider entries all four resolve to identical colours. The page
     * colour uses the text slot, not the background slot.
     */
    val readerThemeBlackAuxiliaryViewBackgroundColor: Int
        get() = color("readerThemeBlackAuxiliaryViewBackgroundColor", BACKGROUND)

    val readerThemeBlackButtonBorderColor: Int
        get() = color("readerThemeBlackButtonBorderColor", DIVIDER)

    val readerThemeBlackControlTintColor: Int
        get() = color("readerThemeBlackControlTintColor", ACCENT)

    val readerThemeBlackInactiveColor: Int
        get() = color("readerThemeBlackInactiveColor", TEXT)

    val readerThemeBlackPageColor: Int
        get() = color("readerThemeBlackPageColor", TEXT)

    val readerThemeBlackSelectedButtonBorderColor: Int
        get() = color("readerThemeBlackSelectedButtonBorderColor", DIVIDER)

    val readerThemeBlackTextColor: Int
        get() = color("readerThemeBlackTextColor", TEXT)

    val readerThemeBlackTocEntryTitleColor: Int
        get() = color("readerThemeBlackTocEntryTitleColor", TEXT)

    val readerThemeDarkAuxiliaryViewBackgroundColor: Int
        get() = color("readerThemeDarkAuxiliaryViewBackgroundColor", BACKGROUND)

    val readerThemeDarkButtonBorderColor: Int
        get() = color("readerThemeDarkButtonBorderColor", DIVIDER)

    val readerThemeDarkControlTintColor: Int
        get() = color("readerThemeDarkControlTintColor", ACCENT)

    val readerThemeDarkInactiveColor: Int
        get() = color("readerThemeDarkInactiveColor", TEXT)

    val readerThemeDarkPageColor: Int
        get() = color("readerThemeDarkPageColor", TEXT)

    val readerThemeDarkSelectedButtonBorderColor: Int
        get() = color("readerThemeDarkSelectedButtonBorderColor", DIVIDER)

    val readerThemeDarkTextColor: Int
        get() = color("readerThemeDarkTextColor", TEXT)

    val readerThemeDarkTocEntryTitleColor: Int
        get() = color("readerThemeDarkTocEntryTitleColor", TEXT)

    val readerThemeSepiaAuxiliaryViewBackgroundColor: Int
        get() = color("readerThemeSepiaAuxiliaryViewBackgroundColor", BACKGROUND)

    val readerThemeSepiaButtonBorderColor: Int
        get() = color("readerThemeSepiaButtonBorderColor", DIVIDER)

    val readerThemeSepiaControlTintColor: Int
        get() = color("readerThemeSepiaControlTintColor", ACCENT)

    val readerThemeSepiaInactiveColor: Int
        get() = color("readerThemeSepiaInactiveColor", TEXT)

    val readerThemeSepiaPageColor: Int
        get() = color("readerThemeSepiaPageColor", TEXT)

    val readerThemeSepiaSelectedButtonBorderColor: Int
        get() = color("readerThemeSepiaSelectedButtonBorderColor", DIVIDER)

    val readerThemeSepiaTextColor: Int
        get() = color("readerThemeSepiaTextColor", TEXT)

    val readerThemeSepiaTocEntryTitleColor: Int
        get() = color("readerThemeSepiaTocEntryTitleColor", TEXT)

    val readerThemeWhiteAuxiliaryViewBackgroundColor: Int
        get() = color("readerThemeWhiteAuxiliaryViewBackgroundColor", BACKGROUND)

    val readerThemeWhiteButtonBorderColor: Int
        get() = color("readerThemeWhiteButtonBorderColor", DIVIDER)

    val readerThemeWhiteControlTintColor: Int
        get() = color("readerThemeWhiteControlTintColor", ACCENT)

    val readerThemeWhiteInactiveColor: Int
        get() = color("readerThemeWhiteInactiveColor", TEXT)

    val readerThemeWhitePageColor: Int
        get() = color("readerThemeWhitePageColor", TEXT)

    val readerThemeWhiteSelectedButtonBorderColor: Int
        get() = color("readerThemeWhiteSelectedButtonBorderColor", DIVIDER)

    val readerThemeWhiteTextColor: Int
        get() = color("readerThemeWhiteTextColor", TEXT)

    val readerThemeWhiteTocEntryTitleColor: Int
        get() = color("readerThemeWhiteTocEntryTitleColor", TEXT)

    val removeCircleTintColor: Int
        get() = color("removeCircleTintColor", ACCENT)

    val searchFieldContainerBackgroundColor: Int
        get() = color("searchFieldContainerBackgroundColor", BACKGROUND)

    /**
     * Secondary buttons pair selected and unselected states for fill, stroke and tint. Selected
     * falls back to background, divider and accent, and every unselected part to the disabled
     * slot, so the two states differ even with no provider.
     */
    val secondaryButtonFillSelectedColor: Int
        get() = color("secondaryButtonFillSelectedColor", BACKGROUND)

    val secondaryButtonFillUnselectedColor: Int
        get() = color("secondaryButtonFillUnselectedColor", DISABLED)

    val secondaryButtonStrokeSelectedColor: Int
        get() = color("secondaryButtonStrokeSelectedColor", DIVIDER)

    val secondaryButtonStrokeUnselectedColor: Int
        get() = color("secondaryButtonStrokeUnselectedColor", DISABLED)

    val secondaryButtonTextColor: Int
        get() = color("secondaryButtonTextColor", ACCENT)

    val secondaryButtonTintSelectedColor: Int
        get() = color("secondaryButtonTintSelectedColor", ACCENT)

    val secondaryButtonTintUnselectedColor: Int
        get() = color("secondaryButtonTintUnselectedColor", DISABLED)

    val segmentedControlTintColor: Int
        get() = color("segmentedControlTintColor", ACCENT)

    val tabBarBackgroundColor: Int
        get() = color("tabBarBackgroundColor", BACKGROUND)

    /**
     * The selected tab tint falls back to the accent slot and the unselected one to the disabled
     * slot, the same split as the secondary-button tints.
     */
    val tabBarTintSelectedColor: Int
        get() = color("tabBarTintSelectedColor", ACCENT)

    val tabBarTintUnselectedColor: Int
        get() = color("tabBarTintUnselectedColor", DISABLED)

    /**
     * This is the only name that skips color(): with no provider entry it is Color.TRANSPARENT,
     * which the defaults array does not hold and initializeDefaultColorProvider does not change.
     */
    val transparentColor: Int
        get() = provider?.color("transparentColor") ?: Color.TRANSPARENT

    /**
     * Falls back to the disabled slot, like the other unselected names.
     */
    val unselectedColor: Int
        get() = color("unselectedColor", DISABLED)
}
