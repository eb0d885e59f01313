package fi.selbenix.maggio.library.util

import com.squareup.picasso.Picasso
import fi.selbenix.maggio.library.Provider
import fi.selbenix.rxjava.Single

/** The app's Picasso, once the app instance has configured it ([Provider.picasso]). */
object PicassoHolder {
    @JvmStatic
    val picasso: Single<Picasso>
        get() = Provider.picasso.single.map { it.picasso }
}
