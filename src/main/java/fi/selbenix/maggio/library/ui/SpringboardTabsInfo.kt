/*
 * Holds an array of SpringboardTab as a Serializable data class, overriding equals and hashCode to
 * compare array contents, since generated data-class equality compares arrays by reference.
 */
package fi.selbenix.maggio.library.ui

import java.io.Serializable

public data class SpringboardTabsInfo(
    public val productTags: Array<SpringboardTab>
) : Serializable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SpringboardTabsInfo

        if (!productTags.contentEquals(other.productTags)) return false

        return true
    }

    override fun hashCode(): Int {
        return productTags.contentHashCode()
    }
}
