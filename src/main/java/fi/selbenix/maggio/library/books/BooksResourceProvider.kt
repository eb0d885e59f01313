package fi.selbenix.maggio.library.books

import android.app.Application
import android.graphics.Typeface
import androidx.core.content.ContextCompat
import fi.selbenix.booklibraryui.binding.DataBindingValueProvider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.R

/**
 * The app's colours and fonts for the book library: its accents (primary colour, selected tab)
 * take the app's toolbar colour; other colours and all fonts stay the library's defaults.
 */
class BooksResourceProvider(
    private val application: Application,
    @Suppress("unused") private val userProfile: UserProfile?
) : DataBindingValueProvider.Fonts, DataBindingValueProvider.Colors {

    override fun font(name: String): Typeface? = null

    override fun color(name: String): Int? {
        if (name != "primaryColor" && name != "accentColor" && name != "tabBarTintSelectedColor") {
            return null
        }
        return ContextCompat.getColor(application, R.color.richieCommonCustomTabToolbarColor)
    }
}
