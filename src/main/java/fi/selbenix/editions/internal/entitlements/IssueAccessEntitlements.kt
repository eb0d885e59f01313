/*
 * Decides whether a catalog entry or a whole product may be opened, from a global flag,
 * per-product date ranges keyed by product tag, and explicit issue GUIDs.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.editions.internal.catalog.CatalogEntry

class IssueAccessEntitlements constructor(
    val accessToEverything: Boolean = false,
    val guids: List<String> = emptyList(),
    val products: Map<String, IssueProductAccessEntitlement> = emptyMap()
) {
    companion object {
        /**
         * Null inputs become empty collections; if two entitlements share a productTag,
         * associateBy keeps the later one.
         */
        fun access(guids: List<String>?, entitlements: List<IssueProductAccessEntitlement>?): IssueAccessEntitlements {
            return IssueAccessEntitlements(
                    guids = guids ?: emptyList(),
                    products =  entitlements?.associateBy { it.productTag } ?: emptyMap()
            )
        }

        fun accessToEverything(): IssueAccessEntitlements =
            IssueAccessEntitlements(accessToEverything = true)
    }

    fun hasAccessToAllOfProduct(productTag: String) =
        accessToEverything || products[productTag]?.hasAccessToAllIssues ?: false

    /**
     * Any one of three grants suffices; for example, an entry whose productTag has no entitlement
     * still passes when its guid is listed.
     */
    fun hasAccessToCatalogEntry(catalogEntry: CatalogEntry): Boolean =
        accessToEverything ||
                products[catalogEntry.productTag]?.rangesCoverDate(catalogEntry.publishDate) ?: false ||
                guids.contains(catalogEntry.guid)
}
