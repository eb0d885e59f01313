/*
 * Pairs the catalog entry groups that have access with those that have none.
 */
package fi.selbenix.maggio.library.ui

public data class GroupedIssues(
    public val issuesWithAccess: CatalogEntryGroup?,
    public val issuesWithNoAccess: CatalogEntryGroup?
)
