package fi.selbenix.maggio.library.ui.config

import fi.selbenix.common.appconfig.ColorGroup

/**
 * How the bottom tab bar of the library screen looks. Colours left null keep the
 * BottomNavigationView's theme colours.
 */
class BottomTabBarConfiguration(
    val showLabels: Boolean = true,
    val backgroundColor: ColorGroup? = null,
    val selectedItemColor: ColorGroup? = null,
    val unselectedItemColor: ColorGroup? = null,
) {
    companion object {
        @JvmStatic
        fun defaultConfig(): BottomTabBarConfiguration = BottomTabBarConfiguration()
    }
}
