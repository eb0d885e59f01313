/*
 * Wraps a Context whose resources resolve against a fixed locale. With a non-null locale it
 * creates a configuration context for that locale; otherwise it keeps the given context and
 * reports Locale.ROOT. The string and resource accessors all read from the chosen context.
 */
package fi.selbenix.editions.internal.util

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import fi.selbenix.common.Log
import java.util.Locale

/**
 * Keeps locale and context so we don't need to worry about changing locale.
 */
class LocaleContext(context: Context, locale: Locale?) {
    private val context: Context
    val locale: Locale

    init {
        if (locale != null) {
            val configuration = Configuration()
            configuration.setLocale(locale)
            // The new Configuration sets only the locale, and the derived context takes all other
            // settings from the original.
            this.context = context.createConfigurationContext(configuration)
            this.locale = locale
        } else {
            Log.debug("Operating system too old or no locale given, using Context that was used for configuration.")
            this.context = context
            // locale is always null on this branch, so this yields Locale.ROOT.
            this.locale = locale ?: Locale.ROOT
        }
    }

    fun getResources(): Resources = context.resources

    fun getString(resourceId: Int): String = context.getString(resourceId)

    fun getString(resourceId: Int, vararg formatArgs: Any): String =
        context.getString(resourceId, *formatArgs)
}
