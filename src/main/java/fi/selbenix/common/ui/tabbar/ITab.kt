package fi.selbenix.common.ui.tabbar

import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

/**
 * One tab of a tab bar: its menu id, its title and icon (from resources, or given as values in
 * [localInfo], which wins when present) and the fragment at the root of the tab.
 */
interface ITab {
    fun getId(): Int

    val identifierInfo: IdentifierInfo

    val localInfo: LocalInfo?

    /**
     * A new root fragment for the tab; called once per tab bar.
     */
    fun fragment(): Fragment

    data class IdentifierInfo(@StringRes val titleId: Int, @DrawableRes val iconId: Int)

    data class LocalInfo(val title: String, val icon: Drawable?)
}
