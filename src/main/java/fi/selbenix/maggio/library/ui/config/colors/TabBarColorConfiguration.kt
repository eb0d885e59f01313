/*
 * Holds the tab bar's background colour group and the colour groups for its selected and
 * unselected items.
 */
package fi.selbenix.maggio.library.ui.config.colors

import fi.selbenix.common.appconfig.ColorGroup

data class TabBarColorConfiguration(
    val backgroundColor: ColorGroup,
    val selectedItemColor: ColorGroup,
    val unselectedItemColor: ColorGroup,
)
