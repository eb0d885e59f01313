/*
 * Builds the ColorStateLists that data-binding layouts use for the tab bar, the edit-mode buttons,
 * the book-details buttons and the audiobook remaining-time text, with every color taken from
 * ColorProvider. Each property is a getter, so every read builds a new list from ColorProvider's
 * values at that moment.
 */
package fi.selbenix.booklibraryui.binding

import android.content.res.ColorStateList
import androidx.databinding.BaseObservable
import fi.selbenix.common.utils.ColorStateListBuilder

/**
 * Extends BaseObservable, but no property here calls notifyChange.
 */
object ColorStateListProvider : BaseObservable() {

    val tabBar: ColorStateList
        get() = ColorStateListBuilder.build {
            // A ColorStateList uses the first entry whose states match, so the catch-all null
            // entry comes last.
            addState(android.R.attr.state_selected, ColorProvider.tabBarTintSelectedColor)
            addState(null, ColorProvider.tabBarTintUnselectedColor)
        }

    val editModeSelectAll: ColorStateList
        get() = ColorStateListBuilder.build {
            addState(android.R.attr.state_pressed, ColorProvider.libraryEditModeSelectAllButtonTextPressedColor)
            // A negated attribute matches when that state is off, so this entry applies to
            // disabled views. Pressed is listed first, so it wins over disabled.
            addState(-android.R.attr.state_enabled, ColorProvider.libraryEditModeSelectAllButtonTextDisabledColor)
            addState(null, ColorProvider.libraryEditModeSelectAllButtonTextDefaultColor)
        }

    val editModeDelete: ColorStateList
        get() = ColorStateListBuilder.build {
            addState(android.R.attr.state_pressed, ColorProvider.libraryEditModeDeleteButtonTextPressedColor)
            addState(-android.R.attr.state_enabled, ColorProvider.libraryEditModeDeleteButtonTextDisabledColor)
            addState(null, ColorProvider.libraryEditModeDeleteButtonTextDefaultColor)
        }

    val emptyLibraryTitle: ColorStateList
        get() = ColorStateListBuilder.build {
            addState(android.R.attr.state_pressed, ColorProvider.emptyLibraryButtonBackgroundColor)
            addState(null, ColorProvider.emptyLibraryButtonTextColor)
        }

    val buttonTitle: ColorStateList
        get() = ColorStateListBuilder.build {
            // The pressed and default colors are the same, so only the disabled state changes the
            // look.
            addState(android.R.attr.state_pressed, ColorProvider.bookDetailsTextColor)
            addState(-android.R.attr.state_enabled, ColorProvider.buttonDisabledColor)
            addState(null, ColorProvider.bookDetailsTextColor)
        }

    val reviewButtonTitle: ColorStateList
        get() = ColorStateListBuilder.build {
            addState(android.R.attr.state_pressed, ColorProvider.bookDetailsReviewBackgroundColor)
            addState(-android.R.attr.state_enabled, ColorProvider.buttonDisabledColor)
            addState(null, ColorProvider.bookDetailsTextColor)
        }

    val audiobooksTotalTimeRemaining: ColorStateList
        get() = ColorStateListBuilder.build {
            // There is no pressed entry, so only the enabled state changes the tint.
            addState(-android.R.attr.state_enabled, ColorProvider.playerDarkTintColor)
            addState(null, ColorProvider.playerMainTintColor)
        }
}
