package fi.selbenix.maggio.library.ui

import fi.selbenix.maggio.library.model.TabConfiguration

/**
 * A tab page that knows its place in the tab bar and which tab configuration it shows.
 */
interface TabConfigEquality {
    val position: Int

    fun matches(tabConfiguration: TabConfiguration): Boolean
}
