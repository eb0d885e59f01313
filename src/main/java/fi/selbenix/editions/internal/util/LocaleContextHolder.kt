package fi.selbenix.editions.internal.util

import android.content.Context
import java.util.Locale

/** The app-wide [LocaleContext], set once at start. */
object LocaleContextHolder {

    /** The holder itself, for callers that reach it the way Java does. */
    val INSTANCE: LocaleContextHolder
        get() = this

    lateinit var localeContext: LocaleContext
        private set

    fun configure(context: Context, locale: Locale?): LocaleContext {
        localeContext = LocaleContext(context.applicationContext ?: context, locale)
        return localeContext
    }
}
