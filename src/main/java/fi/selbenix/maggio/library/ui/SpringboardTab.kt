package fi.selbenix.maggio.library.ui

import java.io.Serializable

/**
 * One cover of the springboard page: the tab it opens and the product tags whose latest issue it
 * shows.
 */
data class SpringboardTab(
    val identifier: String,
    val productTags: Array<String>,
) : Serializable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SpringboardTab) return false
        return identifier == other.identifier && productTags.contentEquals(other.productTags)
    }

    override fun hashCode(): Int = 31 * identifier.hashCode() + productTags.contentHashCode()
}
