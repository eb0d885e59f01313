package fi.selbenix.maggio.library.model

import fi.selbenix.maggio.library.Provider

/** The tabs the library currently shows: those of the stored app config, as its tab groups filter them. */
object CurrentTabListHolder {
    @JvmStatic
    fun getTabsConfiguration(): Array<TabConfiguration> =
        Provider.static.userProfile.tabConfigurationsFilteredWithTabGroups ?: emptyArray()
}
