package fi.selbenix.editions.internal.util

import android.content.Context
import fi.selbenix.editions.internal.io.IssuesJsonStreamParser
import fi.selbenix.editions.internal.model.RemoteIssue
import fi.selbenix.maggio.reader.model.VariantConfigurator

/**
 * Specialization of [IssuesJsonStreamParser.VariantSelector] that picks the issue variant
 * matching the earliest entry of the preferred variants list.
 */
internal class IssueResourceSelector(
    private val preferredVariants: Array<String>,
) : IssuesJsonStreamParser.VariantSelector {

    /**
     * Index into preferredVariants of the best match so far; -1 means no match yet, and lower
     * means preferred.
     */
    private var matchedVariantIndex = -1

    override fun onVariant(issue: RemoteIssue, variant: RemoteIssue.Variant) {
        // We have found the first matched preferred variant and don't want to change it
        if (matchedVariantIndex == 0) return
        val startIndex = preferredVariants.size
        for (i in 0 until startIndex) {
            // Only a strictly better-ranked name can replace the current match. With preferences
            // [a, b, c], seeing c, then b, then a moves the index 2, 1, 0.
            if (matchedVariantIndex != -1 && i > matchedVariantIndex) return
            val currentVariantName = preferredVariants[i]
            // Names are compared case-insensitively here.
            if (currentVariantName.equals(variant.name, true)) {
                matchedVariantIndex = i
                // Store a copy of the variant rather than the passed instance.
                issue.variant = RemoteIssue.Variant(variant)
                return
            }
        }
    }

    /**
     * Call between issues so one issue's match doesn't block variants of the next.
     */
    override fun reset() {
        matchedVariantIndex = -1
    }

    override fun shouldParseVariant(variantName: String): Boolean {
        // Uses an exact, case-sensitive lookup.
        return preferredVariants.contains(variantName)
    }

    companion object {

        @JvmStatic
        fun from(context: Context): IssueResourceSelector =
            IssueResourceSelector(
                preferredVariants = VariantConfigurator.buildPrioritizedSupportedVariantsList(
                    context,
                ),
            )
    }
}
