/*
 * Pairs the reader's background colour group with its tint colour group.
 */
package fi.selbenix.maggio.library.ui.config.colors

import fi.selbenix.common.appconfig.ColorGroup

data class ReaderColorConfiguration(
    val backgroundColor: ColorGroup,
    val tintColor: ColorGroup,
)
