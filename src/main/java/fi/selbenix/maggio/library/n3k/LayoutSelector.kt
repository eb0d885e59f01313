/*
 * Chooses how a feed item is drawn by trying the specification's layouts in file order.
 * LayoutSelector gathers the item's names, wraps them with the caller's namespace, and asks
 * LayoutSelectorFunction about the condition of each layout whose types include the item's type.
 * That function evaluates the condition in a fresh context whose namespace looks names up in the
 * given one before its own context's. The result is the first matching layout, Ignore, or
 * NotFound.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.ItemLayout
import fi.selbenix.common.appconfig.n3k.LayoutSpecification

sealed class SelectedLayout {
    data class Layout(val itemLayout: ItemLayout) : SelectedLayout()
    object Ignore : SelectedLayout()
    object NotFound : SelectedLayout()
}

/** Evaluates layout conditions; its context's own namespace is replaced by the one given. */
class LayoutSelectorFunction(private val context: EvaluationContext) {
    fun matches(condition: ExpressionTreeNode, namespace: EvaluationNamespace): Boolean {
        val conditionContext = DefaultContext(
            assetAccess = context.assetAccess,
            dateFormatters = context.dateFormatters,
            fonts = context.fonts,
            scaler = context.scaler,
            namespace = ChainNamespace(namespace, context.namespace),
            typefaceMetrics = context.typefaceMetrics,
        )
        // Only a result of exactly true matches; null or any non-Boolean counts as false.
        return evaluate(condition, conditionContext) == true
    }
}

private class ChainNamespace(private val first: EvaluationNamespace, private val second: EvaluationNamespace) : EvaluationNamespace {
    /**
     * A name whose first lookup gives null falls through to the second namespace, so a null in the
     * first cannot hide the second's value.
     */
    override fun value(name: String): Any? = first.value(name) ?: second.value(name)
}

/**
 * Picks an item's layout: the first layout of the specification whose types include the item's
 * type and whose condition holds. Conditions see the constants and `type`, `columns`, and for
 * articles `article` (for titles `title` and `titleType`). A failing condition counts as false.
 */
class LayoutSelector(
    private val layoutSpec: LayoutSpecification,
    private val log: StylingLog,
    private val selectorFunction: LayoutSelectorFunction,
    private val screenLayouter: ScreenLayouter,
) {
    fun layout(info: ItemInfo, namespace: EvaluationNamespace): SelectedLayout {
        val names = mutableMapOf<String, Any?>(
            "type" to info.typeName,
            "columns" to screenLayouter.columns,
        )
        // For a banner ad the extra name is `bannerAd`.
        when (info) {
            is ItemInfo.Article -> names["article"] = EvaluationNamespaceArticleWrapper(info.info.article)
            is ItemInfo.Title -> {
                names["title"] = info.info.title
                names["titleType"] = info.info.type
            }
            is ItemInfo.BannerAd -> names["bannerAd"] = info.info.bannerAd
        }
        val itemNamespace = SplitNamespace(namespace, names)
        for (layout in layoutSpec.layouts) {
            if (info.typeName !in layout.types) continue
            // With no condition, a type match alone selects the layout.
            val matches = layout.condition?.let { condition ->
                try {
                    selectorFunction.matches(condition, itemNamespace)
                } catch (e: Exception) {
                    log.warn("Error evaluating layout condition", e, params = mapOf("layout" to layout.name))
                    // The warning carries the layout's name, and the loop goes on to the next
                    // layout.
                    false
                }
            } ?: true
            if (matches) {
                // The first match wins even when it is an ignore layout, so later layouts are not
                // tried.
                return if (layout.ignore) SelectedLayout.Ignore else SelectedLayout.Layout(layout)
            }
        }
        return SelectedLayout.NotFound
    }
}
