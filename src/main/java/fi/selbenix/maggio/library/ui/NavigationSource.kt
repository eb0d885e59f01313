package fi.selbenix.maggio.library.ui

import java.io.Serializable

/**
 * Where a navigation to an article or page came from. It travels inside ArticleContext, so it is
 * Serializable.
 */
sealed class NavigationSource : Serializable {
    object UniversalLink : NavigationSource() {
        private fun readResolve(): Any = UniversalLink
        override fun toString(): String = "UniversalLink"
    }

    data class SectionFront(val sectionFrontId: String) : NavigationSource()
}
