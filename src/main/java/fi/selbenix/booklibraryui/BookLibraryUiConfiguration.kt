package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.controllers.Filter
import fi.selbenix.common.IntSize

/**
 * The host's choices for the library's screens: the cover size of lists, the filters of the
 * library tab and whether details show a blurred cover behind them (null: the library's default).
 */
data class BookLibraryUiConfiguration(
    val defaultCoverSize: IntSize? = null,
    val libraryFilters: List<Filter>? = null,
    val showBlurredDetailBackground: Boolean? = null,
)
