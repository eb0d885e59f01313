/*
 * Turns a list of article, title and banner-ad entries into sized display items by walking layout
 * trees and evaluating the expressions in them. The public displayItems picks a layout for each
 * entry. The private displayItem then builds a per-entry SplitNamespace, whose "self" map holds
 * analytics, the screen layouter, saved articles and the names of earlier entries, and passes the
 * root content node to stylingItem. From there displayItem(LayoutNode) sends each node kind to a
 * builder that evaluates sizes, colours and text, measures text with StaticLayout and rounds most
 * dimensions with the shared rounder. Rectangle, image and text builders store their result in the
 * namespace under the node's id, and an exception while building a node is logged with context so
 * that only that node is dropped.
 */
package fi.selbenix.maggio.library.n3k

import android.annotation.SuppressLint
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Layout
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.style.AbsoluteSizeSpan
import android.text.style.AlignmentSpan
import android.text.style.ForegroundColorSpan
import fi.selbenix.common.RAssert
import fi.selbenix.common.appconfig.n3k.ChildLayout
import fi.selbenix.common.appconfig.n3k.Color
import fi.selbenix.common.appconfig.n3k.ColorVariants
import fi.selbenix.common.appconfig.n3k.ContainerContentNode
import fi.selbenix.common.appconfig.n3k.ElementPadding
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.FlowAlignment
import fi.selbenix.common.appconfig.n3k.ForEachNode
import fi.selbenix.common.appconfig.n3k.FragmentNode
import fi.selbenix.common.appconfig.n3k.ImageNode
import fi.selbenix.common.appconfig.n3k.ItemLayout
import fi.selbenix.common.appconfig.n3k.LayoutNode
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.ParsedGradient
import fi.selbenix.common.appconfig.n3k.ParsedPadding
import fi.selbenix.common.appconfig.n3k.RectangleNode
import fi.selbenix.common.appconfig.n3k.StylingContentNode
import fi.selbenix.common.appconfig.n3k.TextNode
import fi.selbenix.common.appconfig.n3k.TextNodeJoin
import fi.selbenix.common.appconfig.n3k.TextStyle
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleDateFormatting
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.view.styles.CustomClickableSpan
import fi.selbenix.maggio.library.ui.view.styles.CustomTypefaceSpan
import java.net.URL
import java.text.NumberFormat
import java.util.Date
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Besides its collaborators it keeps one piece of mutable state, the evaluationContexts pool,
 * which changes on every node that goes through inContextWithNamespace. Instances are normally
 * created through make, which derives the fonts, the layout selector, the rounder and the constant
 * namespace from the other inputs.
 */
class SizeCalculator(
    val analytics: Analytics,
    val articleDateFormatter: NewsArticleDateFormatting,
    val assetAccess: AssetAccess,
    val dateFormatters: DateFormatters,
    val fonts: Fonts,
    val layoutSelector: LayoutSelector,
    val layoutSpec: LayoutSpecification,
    val log: StylingLog,
    val rounder: (Double) -> Double,
    val savedArticles: SavedArticles,
    val scaler: ValueScaler,
    val screenLayouter: ScreenLayouter,
    val sdkIntegrations: SDKIntegrations,
    val sharedState: SharedState,
    val typefaceMetrics: TypefaceMetrics,
    val viewInfo: ViewInfo,
    val constantNamespace: EvaluationNamespace,
) {
    /**
     * Supplies the locale for numberFormatter and the string resource that formatText uses when an
     * article has a distinct updated date.
     */
    private val localeContext = Provider.static.localeContext

    // Empty initially, mutated when needing to use a context. Clear the namespace before returning.
    private var evaluationContexts = mutableListOf<MutableNamespaceContext>()

    companion object {
        // Wires the parts that SizeCalculator needs but callers do not supply: one Fonts instance,
        // a LayoutSelector, the table of global names and the rounder. The same fonts, scaler,
        // asset access, date formatters and typeface metrics go to the selector context, the
        // globals and the calculator, so layout selection and sizing resolve fonts and scaling
        // through the same objects.
        fun make(
            analytics: Analytics,
            articleDateFormatter: NewsArticleDateFormatting,
            assetAccess: AssetAccess,
            dateFormatters: DateFormatters,
            functionEnvironment: FunctionEnvironment,
            layoutSpec: LayoutSpecification,
            log: StylingLog,
            scaler: ValueScaler,
            screenLayouter: ScreenLayouter,
            sharedState: SharedState,
            typefaceMetrics: TypefaceMetrics,
            viewInfo: ViewInfo,
            savedArticles: SavedArticles,
            sdkIntegrations: SDKIntegrations
        ): SizeCalculator {
            // Built once from the specification's font list; both evaluation contexts and the
            // calculator read fonts through this single instance.
            val fonts = Fonts(layoutSpec.fonts)

            // This context starts with EmptyNamespace rather than the globals built below, which
            // do not exist yet at this point.
            val layoutSelectorFunctionContext = DefaultContext(
                assetAccess = assetAccess,
                dateFormatters = dateFormatters,
                fonts = fonts,
                scaler = scaler,
                namespace = EmptyNamespace,
                typefaceMetrics = typefaceMetrics,
            )

            val layoutSelector = LayoutSelector(
                layoutSpec = layoutSpec,
                log = log,
                selectorFunction = LayoutSelectorFunction(
                    context = layoutSelectorFunctionContext,
                ),
                screenLayouter = screenLayouter
            )

            // These are the global names visible to every layout expression; the screen layouter's
            // background colour is read once, here, and stored among them.
            val globals = makeStandardNames(
                assetAccess = assetAccess,
                dateFormatters = dateFormatters,
                fonts = fonts,
                functionEnvironment = functionEnvironment,
                log = log,
                layoutSpec = layoutSpec,
                scaler = scaler,
                screenLayouter = screenLayouter,
                typefaceMetrics = typefaceMetrics,
                screenBackgroundColor = screenLayouter.backgroundColor
            )
            // Wrapping the globals in a MapNamespace gives the base layer that every per-entry
            // SplitNamespace in displayItem builds on.
            val constantNamespace = MapNamespace(globals)

            // The rounder comes from screenLayouter.makeRounder(); builders apply it to evaluated
            // widths, heights, radii, border widths and paddings, so all these sizes share the
            // same rounding.
            return SizeCalculator(
                analytics = analytics,
                articleDateFormatter = articleDateFormatter,
                assetAccess = assetAccess,
                dateFormatters = dateFormatters,
                fonts = fonts,
                layoutSelector = layoutSelector,
                layoutSpec = layoutSpec,
                log = log,
                rounder = screenLayouter.makeRounder(),
                savedArticles = savedArticles,
                scaler = scaler,
                screenLayouter = screenLayouter,
                sdkIntegrations = sdkIntegrations,
                sharedState = sharedState,
                typefaceMetrics = typefaceMetrics,
                viewInfo = viewInfo,
                constantNamespace = constantNamespace
            )
        }
    }

    /**
     * Pairs the chosen image content with whether it came from the node's fallbackImage.
     * throwingImageItem uses isFallback to skip the drawable's intrinsic width, so a fallback
     * placeholder takes the evaluated width or the available width instead of its own pixel size.
     */
    private data class ImageSelectionInfo(val imageContent: DisplayItem.Image.ImageContent, val isFallback: Boolean)

    /**
     * Formats Long and Int sources with no fraction digits and locale grouping; with an English
     * locale, 1234567 becomes "1,234,567". It is configured once and reused for every text node.
     */
    private val numberFormatter: NumberFormat = NumberFormat.getInstance(localeContext.locale).also {
        it.maximumFractionDigits = 0
        it.isGroupingUsed = true
    }

    /**
     * Result of sizing one entry: the display item plus the namespace's allLocalValues, which
     * displayItems appends to allNames so that later entries can read them through "previous".
     */
    data class SizingResult(
        val item: SizedItem,
        val names: Map<String, Any?>
    )

    /**
     * Evaluates an optional expression with a fresh DefaultContext built from the namespace, and
     * returns null when the expression itself is absent. Any failure is logged with the owning
     * node, the field name and the expression, then rethrown. The calling builder therefore fails
     * as a whole, and wrappers such as imageItem catch the exception and return null.
     */
    private fun <Node> optionalEvaluate(
        node: ExpressionTreeNode?,
        attachedNode: Node,
        attachedField: String,
        namespace: EvaluationNamespace
    ): Any? {
        /**
         * A null expression means the field was not set; this is not an error and nothing is
         * logged.
         */
        node ?: return null
        return try {
            val context = makeEvaluationContext(namespace)
            evaluate(node, context)
        } catch (e: Throwable) {
            log.warn(
                "Evaluation error",
                e,
                params = mapOf(
                    "node" to attachedNode,
                    "field" to attachedField,
                    "expression" to node
                )
            )
            throw e
        }
    }

    /**
     * Evaluates with the context supplied by the caller, instead of building a new one as
     * optionalEvaluate and requireEvaluate do.
     */
    private fun spannableStringEvaluate(context: EvaluationContext, expression: ExpressionTreeNode): Any? = evaluate(expression, context)

    /**
     * Mandatory counterpart of optionalEvaluate. The two-argument requireEvaluate it delegates to
     * returns Any, so no null result comes back from here. It catches Exception rather than
     * Throwable, so only exceptions are logged before being rethrown.
     */
    private fun <Node> requireEvaluate(
        node: ExpressionTreeNode,
        attachedNode: Node,
        attachedField: String,
        namespace: EvaluationNamespace
    ): Any {
        try {
            val context = makeEvaluationContext(namespace)
            return requireEvaluate(node, context)
        } catch (e: Exception) {
            log.warn(
                "Evaluation error",
                e,
                params = mapOf(
                    "node" to attachedNode,
                    "field" to attachedField,
                    "expression" to node
                )
            )
            throw e
        }
    }

    /**
     * Formats a Date produced by a text node's source with the named format reference, always
     * passing isDateOnly = false. Any failure, exception or error alike, is logged and turned into
     * null, and spannableString treats that null as a reason to drop the whole text.
     */
    private fun formatDate(date: Date, formatReference: String, namespace: EvaluationNamespace): String? {
        return try {
            dateFormatters.formatDate(
                date = date,
                isDateOnly = false,
                reference = formatReference,
                context = makeEvaluationContext(namespace)
            )
        } catch (e: Throwable) {
            log.warn("Failed to format date", params = mapOf("formatReference" to formatReference), err = e)
            null
        }
    }

    /**
     * Produces the date line for an article. "builtin.newsDateFormat" goes to the article date
     * formatter; otherwise the article date and, if present, the updated date are formatted with
     * the same format reference. It returns "" when the article has no date, and null when the
     * article date fails or formats to an empty string. Otherwise it returns either the single
     * date or both dates inserted into the localized "updated" placeholder.
     */
    @Suppress("ReturnCount", "ComplexCondition")
    private fun formatText(article: NewsArticle, format: String, namespace: EvaluationNamespace): String? {
        // The built-in format bypasses the expression-based formatters entirely, including the
        // missing-date and updated-date handling below.
        if (format == "builtin.newsDateFormat") {
            return articleDateFormatter.formatDate(article)
        }

        // A missing date gives an empty string rather than null, so the caller still builds an
        // empty text instead of dropping the node.
        val articleDate = article.date ?: return ""

        val context = makeEvaluationContext(namespace)

        // A thrown error is mapped to "", and any empty result, whether thrown or returned, ends
        // formatting with null.
        val articleDateString = try {
            dateFormatters.formatDate(articleDate, isDateOnly(articleDate), format, context)
        } catch (e: Throwable) {
            log.warn("Error formatting date", e)
            ""
        }.takeIf { it.isNotEmpty() } ?: return null

        // The updated date is formatted in a namespace layered over the caller's one, which adds
        // isUpdateDate = true and the original articleDate so the format expressions can treat it
        // differently. A missing updated date and a failure both yield "".
        val updatedDateString = try {
            article.updatedDate?.let { updatedDate ->
                dateFormatters.formatDate(
                    updatedDate,
                    isDateOnly(updatedDate),
                    format,
                    makeEvaluationContext(
                        SplitNamespace(
                            namespace,
                            mapOf(
                                "isUpdateDate" to true,
                                "articleDate" to articleDate,
                            )
                        )
                    )
                )
            } ?: ""
        } catch (e: Throwable) {
            log.warn("Error formatting updated date", e)
            ""
        }

        // Both dates are shown only when their formatted strings differ; if the updated date
        // renders to the same text as the article date, only the article date is returned.
        return when {
            updatedDateString.isEmpty() || updatedDateString == articleDateString -> articleDateString
            else -> localeContext.getString(
                R.string.ui_article_news_updated_data_placeholder,
                articleDateString,
                updatedDateString
            )
        }
    }

    /**
     * Evaluates the layout's columnSpan expression and rounds it to the nearest Int with
     * roundToInt, so 1.6 becomes 2 and 2.5 becomes 3. Null, unconvertible values and exceptions
     * all give null after a warning. A NaN also ends up as null, because roundToInt throws for NaN
     * and the catch turns that into null. The expression is pushed onto the log context for these
     * warnings and popped in finally on every path.
     */
    private fun layoutColumnSpan(layout: ItemLayout, namespace: EvaluationNamespace): Int? {
        log.addContextKey("expression", layout.content.columnSpan)

        try {
            val context = makeEvaluationContext(namespace)
            val columnSpanValue = evaluate(layout.content.columnSpan, context)
            if (columnSpanValue == null) {
                log.warn("Null value for columnSpan")
                return null
            }

            val columnSpan = asDouble(columnSpanValue)
            if (columnSpan == null) {
                log.warn("Could not cast column span value to double", params = mapOf("value" to columnSpanValue))
                return null
            }

            return columnSpan.roundToInt()
        } catch (e: Exception) {
            log.warn("Error evaluating columnSpan", e)
            return null
        } finally {
            log.popContext()
        }
    }

    /**
     * Evaluates the join's source or separator with the single context that joinedText builds up
     * front.
     */
    private fun joinedTextEvaluate(context: EvaluationContext, text: ExpressionTreeNode): Any? {
        return evaluate(text, context)
    }

    /**
     * Converts the evaluated separator into styled text. A SpannableString is used as it is,
     * keeping its own spans; a plain String receives the join's alignment, typeface, scaled size
     * and light or dark colour. Any other type, such as a number, is rejected with a warning and
     * null, which makes joinedText give up on the whole join. In the shown call the calculator
     * argument is this.
     */
    private fun joinedTextMakeSeparatorSpannableString(value: Any?, style: DisplayTextStyle, calculator: SizeCalculator): SpannableString? {
        return when (value) {
            is SpannableString -> value
            is String -> SpannableString(value).apply {
                setSpan(AlignmentSpan.Standard(style.alignment.layoutAlignment), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(CustomTypefaceSpan(style.font.fontDescriptor.typeface), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(AbsoluteSizeSpan(calculator.scaler.scaleTextSizeToPixels(style.font.fontDescriptor.size).toInt()), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // Only ColorMode.LIGHT picks the light colour; any other mode uses the dark
                // variant.
                val color = if (calculator.viewInfo.colorMode == ColorMode.LIGHT) {
                    style.color.light
                } else {
                    style.color.dark
                }
                setSpan(ForegroundColorSpan(color), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            else -> {
                calculator.log.warn("Text join separator must be a string or an attributed string, was $value")
                null
            }
        }
    }

    /**
     * Renders a list as text. It evaluates join.source, which must be a List, and join.separator.
     * For each element it sets "joinValue" on the namespace and appends the spannable strings of
     * every node in join.each, with a separator between consecutive elements. For three elements
     * a, b and c with separator ", ", the output is each-nodes(a), ", ", each-nodes(b), ", ",
     * each-nodes(c). An empty list yields an empty SpannableString, not null.
     */
    private fun joinedText(join: TextNodeJoin, style: DisplayTextStyle, namespace: SplitNamespace): SpannableString? {
        // One context is made from namespace for the whole join and reused for every element;
        // "joinValue" is written into that same namespace object before each element is rendered.
        val context = makeEvaluationContext(namespace)

        val joinSourceValue = joinedTextEvaluate(context, join.source)
        if (joinSourceValue == null) {
            log.warn("No source value found for text join")
            return null
        }

        // A non-list source, such as a single string, stops the join; elements inside the list may
        // be of any type, including null.
        val values = joinSourceValue as? List<*>
        if (values == null) {
            log.warn("Text join source must be an array, was $joinSourceValue")
            return null
        }

        // The separator is evaluated once, before the loop, and the same value is restyled for
        // every gap.
        val separatorValue = joinedTextEvaluate(context, join.separator)
        if (separatorValue == null) {
            log.warn("No separator value found for text join")
            return null
        }

        val builder = SpannableStringBuilder("")

        for ((index, value) in values.withIndex()) {
            // True for every index after the first, so n elements get n - 1 separators. A
            // separator of an unsupported type aborts the whole join with null, even after some
            // elements were appended.
            if (index + 1 > 1) {
                val separator = joinedTextMakeSeparatorSpannableString(separatorValue, style, this) ?: return null
                builder.append(separator)
            }

            namespace["joinValue"] = value
            // A null element is still written to "joinValue", but no log context is pushed for it.
            // The matching pop in finally is guarded by the same null check, so pushes and pops
            // stay balanced.
            if (value != null) {
                log.addContext(
                    mapOf(
                        "joinValue" to value,
                        "joinValue.type" to value::class.java,
                    )
                )
            }
            try {
                for (node in join.each) {
                    log.addContext(
                        mapOf(
                            "join.node.source" to node.source.toString(),
                        )
                    )
                    try {
                        // Each node gets the join's style as parentStyle, and a node whose own
                        // style evaluates to an unrecognized object falls back to it. A node whose
                        // text resolves to null simply contributes nothing.
                        val joined = spannableString(node, context, namespace, style)
                        joined?.let(builder::append)
                    } finally {
                        // Popped per node, so each node's source appears in warnings only while
                        // that node is being rendered.
                        log.popContext()
                    }
                }
            } finally {
                if (value != null) {
                    log.popContext()
                }
            }
        }

        // Copies the builder into a SpannableString; after the loop, "joinValue" still holds the
        // last element in the namespace.
        return SpannableString(builder)
    }

    /**
     * Builds one styled run for a text node. It resolves the style, evaluates the source, turns
     * the value into a string according to node.format, and applies alignment, typeface, scaled
     * size, colour and an optional link span over the whole string. It returns null when the node
     * has no source, no usable style or an unsupported value.
     */
    private fun spannableString(
        node: TextNode,
        context: EvaluationContext,
        namespace: SplitNamespace,
        parentStyle: DisplayTextStyle?
    ): SpannableString? {
        // Nodes without a source produce nothing here; join and concatenate nodes are handled in
        // throwingTextItem.
        val source = node.source ?: return null

        // The style may be a wrapped style from the namespace, a spec TextStyle turned into a
        // DisplayTextStyle with this context, or an existing DisplayTextStyle. Any other non-null
        // value falls back to parentStyle. A null style value, or a fallback with no parentStyle,
        // logs and returns null from the whole function.
        val textStyle: DisplayTextStyle = spannableStringEvaluate(context, node.textStyle)
            ?.let { styleObject ->
                ((styleObject as? EvaluationNamespaceTextStyleWrapper)?.textStyle
                    ?: (styleObject as? TextStyle)?.let { DisplayTextStyle.make(it, log, typefaceMetrics, context) }
                    ?: (styleObject as? DisplayTextStyle)
                    ?: parentStyle)
            } ?: run {
                log.warn("No text style found", params = mapOf("expression" to node.textStyle))
                return null
            }

        val sourceValue = spannableStringEvaluate(context, source)
        // With a format, the source must be a Date (formatDate), an article wrapper (formatText)
        // or a Long (a grouped number, with the format string itself unused). Any failure or other
        // type, Int included, returns null. Without a format, Long and Int are number-formatted,
        // Strings are used as they are, and anything else returns null without a warning.
        val text = node.format?.let { formatString ->
            (sourceValue as? Date)?.let { date ->
                formatDate(date, formatString, namespace) ?: run {
                    log.warn(
                        "Failed to format date",
                        params = mapOf(
                            "date" to date,
                            "format" to formatString
                        )
                    )
                    return null
                }
            } ?: (sourceValue as? EvaluationNamespaceArticleWrapper)?.let {
                formatText(it.article, formatString, namespace) ?: run {
                    log.warn(
                        "Failed to format text",
                        params = mapOf(
                            "article" to it.article,
                            "format" to formatString
                        )
                    )
                    return null
                }
            } ?: (sourceValue as? Long)?.let { numberFormatter.format(it) }
            ?: run {
                log.warn(
                    "Unsupported format source value type",
                    params = mapOf("sourceValue" to (sourceValue ?: "(null)"))
                )
                return null
            }
        } ?: ((sourceValue as? Long)?.let { numberFormatter.format(it) }
            ?: (sourceValue as? Int)?.let { numberFormatter.format(it) }
            ?: (sourceValue as? String))
            ?: return null

        // The spans cover the full text with SPAN_EXCLUSIVE_EXCLUSIVE, so text appended next to
        // this run later, as in joins and concatenations, does not take them over.
        val attributedText = SpannableStringBuilder(text).apply {
            setSpan(AlignmentSpan.Standard(textStyle.alignment.layoutAlignment), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(CustomTypefaceSpan(textStyle.font.fontDescriptor.typeface), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(AbsoluteSizeSpan(scaler.scaleTextSizeToPixels(textStyle.font.fontDescriptor.size).toInt()), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            val color = if (viewInfo.colorMode == ColorMode.LIGHT) textStyle.color.light else textStyle.color.dark
            setSpan(ForegroundColorSpan(color), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            // A link expression is evaluated only when present, and a result that is not a String
            // adds no clickable span.
            val link = node.link?.let { spannableStringEvaluate(context, it) as? String }
            if (link != null) {
                setSpan(CustomClickableSpan(link), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        return SpannableString(attributedText)
    }

    /**
     * Resolves one padding side. Fixed values are scaled by scaler.scale with their unit;
     * expressions are evaluated in a fresh context and converted with forceAsDouble. A null
     * expression result counts as 0.0 after a warning, while exceptions from evaluation or
     * conversion propagate to the calling builder.
     */
    private fun padding(padding: ParsedPadding, namespace: EvaluationNamespace): Double = when (padding) {
        is ParsedPadding.Value -> scaler.scale(padding.amount, padding.unit)

        is ParsedPadding.Expression -> {
            val context = makeEvaluationContext(namespace)
            val result = evaluate(padding.expr, context)
            result?.let { forceAsDouble(it) } ?: run {
                log.warn("Nil value for padding expression, returning 0", params = mapOf("expression" to padding.expr))
                0.0
            }
        }
    }

    /**
     * Maps the three padding notations to EdgeInsets: Single puts the same amount on all four
     * sides, Directional uses one value horizontally and one vertically, and AllSides sets each
     * side on its own. Values are not rounded here; callers apply rounded(rounder) afterwards.
     */
    private fun edgeInsets(elementPadding: ElementPadding, namespace: EvaluationNamespace): EdgeInsets = when (elementPadding) {
        is ElementPadding.Single -> {
            val amount = padding(elementPadding.padding, namespace)
            EdgeInsets.uniform(amount)
        }

        is ElementPadding.Directional -> {
            val h = padding(elementPadding.horizontal, namespace)
            val v = padding(elementPadding.vertical, namespace)
            EdgeInsets.directional(horizontal = h, vertical = v)
        }

        is ElementPadding.AllSides -> {
            val top = padding(elementPadding.top, namespace)
            val right = padding(elementPadding.right, namespace)
            val bottom = padding(elementPadding.bottom, namespace)
            val left = padding(elementPadding.left, namespace)
            EdgeInsets(top = top, left = left, bottom = bottom, right = right)
        }
    }

    /**
     * Lends a MutableNamespaceContext from the evaluationContexts pool, pointing it at the given
     * namespace for the duration of block, then resets it to EmptyNamespace and returns it to the
     * pool. If block throws, the context is not returned, and a later call creates a new one when
     * the pool runs empty. Builders leave block early with return@inContextWithNamespace, a
     * labeled lambda return, so the reset below still runs.
     */
    private fun <T> inContextWithNamespace(namespace: EvaluationNamespace, block: (EvaluationContext) -> T): T {
        // inContextWithNamespace can be called recursively, so we need to pop contexts out
        // instead of keeping a single long-lived instance.
        val context = evaluationContexts.removeLastOrNull()?.apply {
            this.namespace = namespace
        } ?: makeMutableNamespaceContext(namespace)

        val result = block(context)
        // Resetting before pooling stops an idle context from holding a reference to the last
        // node's namespace.
        context.namespace = EmptyNamespace
        evaluationContexts.add(context)
        return result
    }

    /**
     * Non-throwing entry for rectangles: logs the rectangle id as context and turns any exception
     * from building it into a missing item.
     */
    private fun rectangleItem(node: RectangleNode, availableWidth: Double, namespace: SplitNamespace): DisplayItem.Rectangle? {
        log.addContextKey("rectangle.id", node.id ?: "(no id)")

        return try {
            throwingRectangleItem(node, availableWidth, namespace)
        } catch (e: Exception) {
            log.warn("Error processing rectangle node")
            null
        } finally {
            log.popContext()
        }
    }

    private fun throwingRectangleItemEvaluate(context: EvaluationContext, node: ExpressionTreeNode) = evaluate(node, context)
    private fun throwingRectangleItemForceAsRounded(value: Any): Double = forceAsDouble(value).let(rounder)

    /**
     * Sizes a rectangle. Width defaults to the available width and height is mandatory, both
     * rounded. The background is the gradient when one is given, otherwise the evaluated colour or
     * clear. Tap targets are evaluated with null results dropped, and the finished rectangle is
     * stored in the namespace under its id when it has one.
     */
    private fun throwingRectangleItem(node: RectangleNode, availableWidth: Double, namespace: SplitNamespace): DisplayItem.Rectangle? {
        // availableWidth is placed in the namespace through modifySelf before any expression here
        // is evaluated, including includeIf.
        modifySelf(namespace) {
            it["availableWidth"] = availableWidth
        }

        return inContextWithNamespace(namespace) { context ->
            if (!evaluateIncludeIf(node.includeIf, log, context)) {
                return@inContextWithNamespace null
            }

            val backgroundColor = node.backgroundColor?.let { backgroundColor ->
                throwingRectangleItemEvaluate(context, backgroundColor)
            }

            // A colour value that color() cannot convert becomes null here, and the rectangle
            // falls back to a clear background.
            val displayColorVariants = backgroundColor?.let(::color)

            // A gradient with a missing or unconvertible colour throws InvalidColorException from
            // displayGradient, which rectangleItem turns into no rectangle at all.
            val gradient = node.gradient?.let { displayGradient(it, namespace) }
            val background = gradient?.let(DisplayItem.Rectangle.Background::Gradient)
                ?: DisplayItem.Rectangle.Background.Color(displayColorVariants ?: DisplayColorVariants.clear)

            // Width and height go through requireEvaluate, which builds its own context from
            // namespace instead of using this block's pooled context.
            val width = node.width?.let { throwingRectangleItemForceAsRounded(requireEvaluate(it, node, "width", namespace)) } ?: availableWidth
            val height = throwingRectangleItemForceAsRounded(requireEvaluate(node.height, node, "height", namespace))

            val rectangle = DisplayItem.Rectangle(
                background = background,
                id = node.id,
                midY = node.midY,
                positionSwitch = node.positionSwitch,
                size = Size(width, height),
                targets = collectTargets(node).mapNotNull { throwingRectangleItemEvaluate(context, it) },
                x = node.x,
                y = node.y
            )

            // Storing the item under its id lets expressions evaluated later in this namespace
            // refer to this rectangle by that id.
            rectangle.id?.let { namespace[it] = rectangle }

            rectangle
        }
    }

    private fun throwingForEachItemForceAsRounded(value: Any) = forceAsDouble(value).let(rounder)

    /**
     * Helpers for the image source chain; a Drawable or URL given directly by the source is never
     * marked as a fallback.
     */
    private fun imageSelectionWithDrawable(drawable: Drawable) = ImageSelectionInfo(DisplayItem.Image.ImageContent.Image(drawable), isFallback = false)
    private fun imageSelectionWithUrl(url: URL) = ImageSelectionInfo(DisplayItem.Image.ImageContent.URL(url), isFallback = false)
    private fun throwingImageItemForceAsRounded(value: Any) = forceAsDouble(value).let(rounder)
    private fun throwingImageItemEvaluate(context: EvaluationContext, node: ExpressionTreeNode) = evaluate(node, context)

    /**
     * Non-throwing entry for images: pushes the id, the source and the node itself as log context
     * and turns exceptions into a missing image.
     */
    private fun imageItem(node: ImageNode, info: ItemInfo, availableHeight: Double?, availableWidth: Double, modifiers: StylingLayoutModifiers, namespace: SplitNamespace): DisplayItem.Image? {
        log.addContext(
            mapOf(
                "image.id" to (node.id ?: "(no id)"),
                "image.source" to node.source,
                "node" to node,
            )
        )

        return try {
            throwingImageItem(node, info, availableHeight, availableWidth, modifiers, namespace)
        } catch (e: Exception) {
            log.warn("Error processing image node", e)
            null
        } finally {
            log.popContext()
        }
    }

    /**
     * Chooses the image content and size. The source may be a URL, a string that parses as a URL,
     * a Drawable or a wrapped Drawable; if none fits, article entries may use the node's
     * fallbackImage. Width and height come from expressions when given, otherwise from the
     * drawable's intrinsic size or the article's image dimensions, and the result is stored under
     * its id.
     */
    private fun throwingImageItem(node: ImageNode, info: ItemInfo, availableHeight: Double?, availableWidth: Double, modifiers: StylingLayoutModifiers, namespace: SplitNamespace): DisplayItem.Image? {
        return inContextWithNamespace(namespace) { context ->
            if (!evaluateIncludeIf(node.includeIf, log, context)) {
                return@inContextWithNamespace null
            }

            // availableHeight is written only when known, while availableWidth is always written.
            modifySelf(namespace) {
                availableHeight?.let { availableHeight -> it["availableHeight"] = availableHeight }
                it["availableWidth"] = availableWidth
            }

            val backgroundColor = node.backgroundColor?.let { throwingImageItemEvaluate(context, it) }?.let(::color)
            val sourceValue = throwingImageItemEvaluate(context, node.source)

            // A string that URL() rejects, for example "image.png" with no protocol, falls through
            // to the Drawable checks instead of failing.
            var imageSelection = (sourceValue as? URL)?.let(::imageSelectionWithUrl)
                ?: (sourceValue as? String)?.let { str ->
                    try {
                        URL(str)
                    } catch (e: Exception) {
                        null
                    }
                }?.let(::imageSelectionWithUrl)
                ?: (sourceValue as? Drawable)?.let(::imageSelectionWithDrawable)
                ?: (sourceValue as? EvaluationNamespaceDrawableWrapper)?.drawable?.let(::imageSelectionWithDrawable)

            // Fallback is tried only for article entries whose originalIndex is not marked by
            // shouldOmitPlaceholder. Title and banner-ad entries, and omitted articles, keep a
            // null selection and are dropped below. For a qualifying article, a fallbackImage that
            // is missing or is not a Drawable ends the image with a warning.
            imageSelection = imageSelection ?: run {
                (info as? ItemInfo.Article)?.info?.takeUnless { articleInfo ->
                    modifiers.shouldOmitPlaceholder(articleInfo.originalIndex)
                }?.let {
                    val fallbackImage = optionalEvaluate(node.fallbackImage, node, "fallbackImage", namespace)
                    (fallbackImage as? Drawable)?.let { image ->
                        ImageSelectionInfo(DisplayItem.Image.ImageContent.Image(image), isFallback = true)
                    } ?: (fallbackImage as? EvaluationNamespaceDrawableWrapper)?.let { wrapper ->
                        ImageSelectionInfo(DisplayItem.Image.ImageContent.Image(wrapper.drawable), isFallback = true)
                    } ?: run {
                        log.warn("No source or fallback image found for article")
                        return@inContextWithNamespace null
                    }
                }
            }

            if (imageSelection == null) {
                log.warn("No source image found")
                return@inContextWithNamespace null
            }

            val (imageContent, isFallback) = imageSelection

            // Width order: the evaluated width, then the scaled intrinsic width (non-fallback
            // drawables only), then the available width. URL content has no intrinsic size here,
            // so without a width expression it goes straight to the available width.
            val width = optionalEvaluate(node.width, node, "width", namespace)?.let(::throwingImageItemForceAsRounded)
                ?: (if (isFallback) null else (imageContent as? DisplayItem.Image.ImageContent.Image)?.image?.let {
                    scaler.scalePixels(it.intrinsicWidth.toDouble())
                })
                ?: availableWidth

            // Height order: the evaluated height; for drawables, the width scaled by the
            // drawable's aspect ratio; for articles, the width divided by imageWidth /
            // imageHeight; otherwise the image is dropped. With width 300 and an article image of
            // 1200 × 800, the ratio is 1.5 and the height is rounder(200.0). Zero article
            // dimensions skip that branch.
            val height = optionalEvaluate(node.height, node, "height", namespace)?.let(::throwingImageItemForceAsRounded)
                ?: (imageContent as? DisplayItem.Image.ImageContent.Image)?.image?.let {
                    // scale is how many times the chosen width exceeds the drawable's scaled
                    // width. If scalePixels turns a 200 × 100 drawable into 100 × 50 and the width
                    // is 300, scale is 3 and the height is rounder(150.0). This branch applies to
                    // fallback drawables too, so a fallback keeps its aspect ratio at whatever
                    // width was chosen.
                    val scale = width / scaler.scalePixels(it.intrinsicWidth.toDouble())
                    rounder(scaler.scalePixels(it.intrinsicHeight.toDouble()).times(scale))
                }
                ?: (info as? ItemInfo.Article)?.let { article ->
                    article.info.article.takeIf { it.imageWidth > 0 && it.imageHeight > 0 }?.let { article ->
                        rounder(width / (article.imageWidth.toDouble() / article.imageHeight.toDouble()))
                    }
                }
                ?: run {
                    log.warn("Couldn't determine height for image")
                    return@inContextWithNamespace null
                }
            RAssert.assert(!height.isNaN())

            // Padding is resolved and rounded separately and stored on the item; it is not
            // subtracted from the width or height here.
            val insets = node.padding?.let { edgeInsets(it, namespace) }?.rounded(rounder) ?: EdgeInsets.zero

            val image = DisplayItem.Image(
                backgroundColor = backgroundColor ?: DisplayColorVariants.clear,
                content = imageContent,
                id = node.id,
                midY = node.midY,
                mode = node.mode,
                imageCrop = node.imageCrop,
                padding = insets,
                positionSwitch = node.positionSwitch,
                size = Size(width, height),
                sizeParameters = node.sizeParameters,
                targets = collectTargets(node).mapNotNull { throwingImageItemEvaluate(context, it) },
                x = node.x,
                y = node.y
            )

            image.id?.let { namespace[it] = image }

            image
        }
    }

    /**
     * Non-throwing entry for forEach nodes: logs the source expression as context and turns
     * exceptions into no item.
     */
    private fun forEachItem(node: ForEachNode, info: ItemInfo, availableWidth: Double, level: Int, modifiers: StylingLayoutModifiers, namespace: SplitNamespace): DisplayItem.Styling? {
        log.addContextKey("forEach.source", node.source)

        return try {
            throwingForEachItem(node, info, availableWidth, level, modifiers, namespace)
        } catch (e: Exception) {
            log.warn("Error processing foreach node", e)
            null
        } finally {
            log.popContext()
        }
    }

    /**
     * Repeats the node's content once per element of the evaluated source list. Each repetition is
     * wrapped in a transparent, vertically stacked Styling item, and all repetitions go into an
     * outer Styling item whose child layout and optional width come from the node. The names
     * foreachIndex, foreachItem and foreachCount are bound for each pass; with a source of three
     * strings, the second pass sees foreachIndex 1 and foreachCount 3.
     */
    private fun throwingForEachItem(node: ForEachNode, info: ItemInfo, availableWidth: Double, level: Int, modifiers: StylingLayoutModifiers, namespace: SplitNamespace): DisplayItem.Styling? {
        return inContextWithNamespace(namespace) { context ->
            if (!evaluateIncludeIf(node.includeIf, log, context)) {
                return@inContextWithNamespace null
            }

            // Anything other than a List, including null or a single value, makes the node
            // disappear with a warning.
            val values = evaluate(node.source, context)
            if (values !is List<*>) {
                log.warn(
                    "ForEach source was not a list",
                    params = mapOf(
                        "sourceValue" to (
                            values ?: "(null)"
                            )
                    )
                )
                return@inContextWithNamespace null
            }

            // Both the inner and outer Styling items carry the article's listLayoutStyleType;
            // non-article entries get null.
            val compositeListTextStyle = (info as? ItemInfo.Article)?.info?.article?.listLayoutStyleType
            val items = mutableListOf<DisplayItem>()
            for ((index, value) in values.withIndex()) {
                // Each element runs in a new SplitNamespace over namespace with an empty local
                // map, with the foreach names bound through Bindings.makeWithNames. Children are
                // built with no available height and the full available width.
                val item = Bindings.makeWithNames(
                    mapOf(
                        "foreachIndex" to index,
                        "foreachItem" to value,
                        "foreachCount" to values.size
                    ),
                    context
                ).run(SplitNamespace(namespace, emptyMap())) { namespace ->
                    DisplayItem.Styling(
                        anchor = null,
                        backgroundColor = DisplayColorVariants.clear,
                        bindings = emptyList(),
                        borderColor = null,
                        borderWidth = null,
                        childLayout = DisplayItem.Styling.ChildLayout.LinearVertical,
                        cornerRadius = 0.0,
                        children = node.content.content.flatMap { node ->
                            displayItem(node, info, null, availableWidth, level, modifiers, namespace)
                        },
                        layoutLevel = level,
                        float = null,
                        height = null,
                        id = null,
                        listLayoutStyleType = compositeListTextStyle,
                        maxY = null,
                        minHeight = null,
                        padding = EdgeInsets.zero,
                        positionSwitch = null,
                        scrollBackgroundColor = null,
                        shadow = null,
                        squeezeOrder = emptyList(),
                        sticky = null,
                        targets = emptyList(),
                        width = null,
                        x = null,
                        y = null
                    )
                }

                // A null result from run skips that repetition; the remaining repetitions keep
                // their order.
                item?.let(items::add)
            }

            // FLOW_HORIZONTAL uses the node's flowAlignment, CENTER by default; a missing width is
            // only warned about, and the layout is still built. LINEAR_VERTICAL and an unset
            // childLayout both stack children vertically.
            val childLayout: DisplayItem.Styling.ChildLayout = when (node.childLayout) {
                ChildLayout.FLOW_HORIZONTAL -> {
                    if (node.width == null) {
                        log.warn("No width specified for foreach node with flowHorizontal childLayout")
                    }
                    val alignment = node.flowAlignment ?: FlowAlignment.CENTER
                    DisplayItem.Styling.ChildLayout.FlowHorizontal(alignment = alignment)
                }
                ChildLayout.LINEAR_VERTICAL, null -> DisplayItem.Styling.ChildLayout.LinearVertical
            }

            // The outer width is evaluated in the node's own namespace, outside any element
            // bindings, and stays null when the node has no width.
            DisplayItem.Styling(
                anchor = null,
                backgroundColor = DisplayColorVariants.clear,
                bindings = emptyList(),
                borderColor = null,
                borderWidth = null,
                childLayout = childLayout,
                cornerRadius = 0.0,
                children = items,
                layoutLevel = level,
                float = null,
                height = null,
                id = null,
                listLayoutStyleType = compositeListTextStyle,
                maxY = null,
                minHeight = null,
                padding = EdgeInsets.zero,
                positionSwitch = null,
                scrollBackgroundColor = null,
                shadow = null,
                squeezeOrder = emptyList(),
                sticky = null,
                targets = emptyList(),
                width = node.width?.let { optionalEvaluate(it, node, "width", namespace)?.let(::throwingForEachItemForceAsRounded) },
                x = null,
                y = null
            )
        }
    }

    /**
     * Non-throwing entry for fragment references: logs the source expression as context and turns
     * exceptions into no item.
     */
    private fun fragmentItem(node: FragmentNode, info: ItemInfo, height: Double?, width: Double, level: Int, modifiers: StylingLayoutModifiers, namespace: SplitNamespace): DisplayItem.Styling? {
        log.addContextKey("fragment.source", node.source)

        return try {
            throwingFragmentItem(node, info, height, width, level, modifiers, namespace)
        } catch (e: Exception) {
            log.warn("Error processing fragment node", e)
            null
        } finally {
            log.popContext()
        }
    }

    /**
     * Looks up a named fragment layout and sizes its content in place, at the same level and with
     * the caller's available height and width. The source must evaluate to a String matching a
     * fragment name, and when several fragments share a name the first one is used.
     */
    private fun throwingFragmentItem(node: FragmentNode, info: ItemInfo, height: Double?, width: Double, level: Int, modifiers: StylingLayoutModifiers, namespace: SplitNamespace): DisplayItem.Styling? {
        return inContextWithNamespace(namespace) { context ->
            if (!evaluateIncludeIf(node.includeIf, log, context)) {
                return@inContextWithNamespace null
            }

            val sourceValue = evaluate(node.source, context)
            if (sourceValue !is String) {
                log.warn("Fragment source value was not string", params = mapOf("sourceValue" to (sourceValue ?: "(null)")))
                return@inContextWithNamespace null
            }

            log.addContextKey("fragment.source.name", sourceValue)

            try {
                // The fragment's content goes through stylingItem with the current namespace and
                // no forced height, so its expressions see the same names as the referencing node.
                // An unknown name drops the node with a warning, and the name pushed for logging
                // is popped in finally even on that early return.
                layoutSpec.fragmentLayouts.firstOrNull { it.name == sourceValue }?.let { layout ->
                    stylingItem(layout.content, info, height, width, null, level, modifiers, namespace)
                } ?: run {
                    log.warn("No fragment with name found")
                    return@inContextWithNamespace null
                }
            } finally {
                log.popContext()
            }
        }
    }

    private fun throwingTextItemForceAsRounded(value: Any) = forceAsDouble(value).let(rounder)
    private fun throwingTextItemEvaluate(context: EvaluationContext, node: ExpressionTreeNode) = evaluate(node, context)

    /**
     * Builds a text item. It resolves the style and produces the text from a source, a join or a
     * concatenation of child text nodes. It then measures the text with StaticLayout at the
     * specified or available width and records size, spacing and baseline offsets on a
     * DisplayItem.Text stored under its id. A missing style or text drops the node with a warning;
     * exceptions propagate to textItem.
     */
    @SuppressLint("WrongConstant")
    private fun throwingTextItem(node: TextNode, info: ItemInfo, availableHeight: Double?, availableWidth: Double, namespace: SplitNamespace): DisplayItem.Text? {
        // Written before includeIf, so both includeIf and the size expressions can see the
        // available space; availableHeight is set only when known.
        modifySelf(namespace) {
            availableHeight?.let { availableHeight -> it["availableHeight"] = availableHeight }
            it["availableWidth"] = availableWidth
        }

        return inContextWithNamespace(namespace) { context ->
            if (!evaluateIncludeIf(node.includeIf, log, context)) {
                return@inContextWithNamespace null
            }

            // We’ll need the style in all code paths
            val textStyleValue = throwingTextItemEvaluate(context, node.textStyle) ?: run {
                log.warn("No text style found", params = mapOf("expression" to node.textStyle))
                return@inContextWithNamespace null
            }
            // Same style resolution as in spannableString, but with no parent style to fall back
            // on, so an unrecognized value always drops the node.
            val textStyle: DisplayTextStyle = (textStyleValue as? EvaluationNamespaceTextStyleWrapper)?.textStyle
                ?: (textStyleValue as? TextStyle)?.let { DisplayTextStyle.make(it, log, typefaceMetrics, context) }
                ?: (textStyleValue as? DisplayTextStyle)
                ?: run {
                    log.warn(
                        "Text style expression resulted in unrecognized type",
                        params = mapOf("expression" to node.textStyle, "value" to textStyleValue)
                    )
                    return@inContextWithNamespace null
                }

            // Padding is resolved before the text so that an explicit width can have insets.width
            // subtracted below.
            val insets = node.padding?.let { edgeInsets(it, namespace) }?.rounded(rounder) ?: EdgeInsets.zero

            // Only the first present of source, join and concatenate is used. The style resolved
            // above is used for joins and for the measurement below, while a source node resolves
            // its style again inside spannableString, with no parent.
            val text: SpannableString = when {
                node.source != null -> spannableString(node, context, namespace, parentStyle = null)
                node.join != null -> joinedText(node.join!!, textStyle, namespace)
                node.concatenate != null -> {
                    val builder = SpannableStringBuilder("")
                    // Each concatenated part is a full text item sized on its own, but only its
                    // spannable string is kept; the parts' own sizes, paddings and backgrounds are
                    // not used. Parts that fail are skipped, so a concatenation whose parts all
                    // fail yields empty text rather than null.
                    node.concatenate!!.mapNotNull {
                        textItem(it, info, availableHeight, availableWidth, namespace)
                    }.fold(builder) { acc, item -> acc.append(item.spannableString) }
                    SpannableString(builder)
                }
                else -> {
                    log.warn("No usable source, join or concatenate found on text node")
                    return@inContextWithNamespace null
                }
            } ?: run {
                log.warn("No text value found", params = mapOf("content" to node.content))
                return@inContextWithNamespace null
            }

            val backgroundColor = node.backgroundColor
                ?.let { throwingTextItemEvaluate(context, it) }
                ?.let(::color)

            // Once present, maxWidth is mandatory, and it limits the layout width only when no
            // explicit width is given.
            val maxWidth = node.maxWidth
                ?.let { throwingTextItemForceAsRounded(requireEvaluate(it, node, "maxWidth", namespace)) }

            // An explicit width is reduced by the horizontal insets, so it describes the outer
            // width of the item; with insets.width 32, a width of 200 leaves 168 for the text.
            val definedWidth = node.width
                ?.let { throwingTextItemEvaluate(context, it) }
                ?.let(::throwingTextItemForceAsRounded)
                ?.let { it - insets.width }

            // Line spacing is rounded and then converted with dpToPixels for StaticLayout; when it
            // is missing, 0.0 is added between lines.
            val lineSpacing = textStyle.lineSpacing
                ?.let { throwingTextItemEvaluate(context, it) }
                ?.let(::throwingTextItemForceAsRounded)
                ?.let(scaler::dpToPixels)
                ?: 0.0

            // The multiplier is used unrounded; 1.0 keeps the font's own line height.
            val heightMultiplier = textStyle.lineHeightMultiplier
                ?.let { throwingTextItemEvaluate(context, it) }
                ?.let { forceAsDouble(it) }
                ?: 1.0

            // Layout width order: the explicit width, then maxWidth, then the available width
            // minus the padding. The available width is rounded down and the insets up, so the
            // text never gets more room than exists; with availableWidth 320.6 and insets.width
            // 16.2 this gives 320 - 17 = 303.
            val maxTextLayoutWidthInPixels = definedWidth
                ?: maxWidth
                ?: (floor(availableWidth) - ceil(insets.width))
            // Font, size and colour reach the layout through the spans already on the text; this
            // paint adds only anti-aliasing and letter spacing.
            val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
            val fontSize = textStyle.font.fontDescriptor.size
            // Converted to pixels here, then divided by the font size in pixels for both the paint
            // and the display item. A spacing of 2 at font size 16 becomes 0.125 em.
            val letterSpacing = textStyle.letterSpacing
                ?.let { throwingTextItemEvaluate(context, it) }
                ?.let { scaler.dpToPixels(forceAsDouble(it)) }

            // Letter spacing is in ems and therefore scales with font size
            // and the scaling factor must be removed to allow StaticLayout class calculate to calculate text layout properly
            textPaint.letterSpacing = (letterSpacing?.let { it / scaler.scaleTextSizeToPixels(fontSize) } ?: 0.0).toFloat()

            // Starting from API 23 StaticLayout.Builder should be used instead of StaticLayout class
            val builder = StaticLayout.Builder.obtain(
                text,
                0,
                text.length,
                textPaint,
                scaler.dpToPixels(maxTextLayoutWidthInPixels).toInt()
            ).setLineSpacing(lineSpacing.toFloat(), heightMultiplier.toFloat())
                .setIncludePad(true)
                .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
                .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR)
                .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL)
                .setMaxLines(Integer.MAX_VALUE)

            // Justification is switched off explicitly, so lines are measured ragged.
            builder.setJustificationMode(Layout.JUSTIFICATION_MODE_NONE)

            // setUseLineSpacingFromFallbacks exists only from API 28, hence the version check;
            // turning it off stops the ascent and descent of fallback fonts from enlarging line
            // heights.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                builder.setUseLineSpacingFromFallbacks(false)
            }

            val staticLayout = builder.build()

            // Height order: the evaluated height, otherwise the measured layout height converted
            // with scalePixels and rounded, plus the style's extraHeight (default 0.0).
            // extraHeight is added after rounding, so a fractional extra height stays fractional.
            val height = node.height
                ?.let { throwingTextItemEvaluate(context, it) }
                ?.let(::throwingTextItemForceAsRounded)
                ?: ((textStyle.extraHeight
                    ?.let { throwingTextItemEvaluate(context, it) }
                    ?.let { forceAsDouble(it) }
                    ?: 0.0) + rounder(scaler.scalePixels(staticLayout.height.toDouble())))

            // One pixel of slack on top of the measured desired width
            val widthOfStaticText = definedWidth ?: scaler.scalePixels(
                (Layout.getDesiredWidth(text, textPaint) + 1).toDouble()
            )

            // The width is the smaller of the desired single-line width and the layout width. A
            // short label gets its own width, and wrapped text that fills the layout is capped at
            // the layout width; a title 90 wide laid out in 303 ends up 90 wide plus the slack,
            // not 303.
            val width = rounder(min(widthOfStaticText, scaler.scalePixels(staticLayout.width.toDouble())))

            // Letter spacing is stored in the same em units given to the paint.
            // firstBaselineOffset is the negated font ascent, and lastBaselineOffset is the item
            // height minus the font descent, so it is measured from the bottom of the item rather
            // than from the first line.
            val display = DisplayItem.Text(
                backgroundColor = backgroundColor ?: DisplayColorVariants.clear,
                id = node.id,
                firstBaseline = node.firstBaseline,
                font = textStyle.font.fontDescriptor,
                foregroundColor = textStyle.color,
                letterSpacing = letterSpacing?.div(scaler.scaleTextSizeToPixels(fontSize)) ?: 0.0,
                lineHeightMultiplier = heightMultiplier,
                lineSpacing = lineSpacing,
                midY = node.midY,
                padding = insets,
                positionSwitch = node.positionSwitch,
                size = Size(width, height),
                targets = collectTargets(node).mapNotNull { throwingTextItemEvaluate(context, it) },
                spannableString = text,
                firstBaselineOffset = -textStyle.font.metrics.ascent.toDouble(),
                lastBaselineOffset = height - textStyle.font.metrics.descent,
                x = node.x,
                y = node.y
            )

            // Registered under its id in the same way as rectangles and images.
            display.id?.let { namespace[it] = display }

            display
        }
    }

    /**
     * Converts a parsed gradient into display form: each colour stop is resolved through
     * namespace.value and converted with color(). A stop that resolves to null or to a non-colour
     * throws InvalidColorException, which aborts the enclosing item. Positions are copied in the
     * same order as the colours, so stop i keeps position i.
     */
    private fun displayGradient(gradient: ParsedGradient, namespace: SplitNamespace): DisplayGradient {
        return DisplayGradient(
            colors = gradient.colors.map {
                val value = namespace.value(it.color) ?: throw InvalidColorException(it)
                color(value) ?: throw InvalidColorException(value)
            },
            endPoint = LayoutPoint.fromGradientPoint(gradient.endPoint),
            positions = gradient.colors.map { it.position },
            startPoint = LayoutPoint.fromGradientPoint(gradient.startPoint),
            kind = DisplayGradientType.fromGradientKind(gradient.kind),
        )
    }

    /**
     * Non-throwing entry for styling containers, which also serve as the root of every entry and
     * of every fragment.
     */
    private fun stylingItem(node: StylingContentNode, info: ItemInfo, availableHeight: Double?, availableWidth: Double, forcedHeight: Double?, level: Int, modifiers: StylingLayoutModifiers, namespace: SplitNamespace): DisplayItem.Styling? {
        log.addContextKey("content.id", node.id ?: "(no id)")

        return try {
            throwingStylingItem(node, info, availableHeight, availableWidth, forcedHeight, level, modifiers, namespace)
        } catch (e: Exception) {
            log.warn("Error processing styling node", e)
            null
        } finally {
            log.popContext()
        }
    }

    private fun throwingStylingItemForceAsRounded(value: Any) = forceAsDouble(value).let(rounder)

    /**
     * Builds a styling container. It writes the available space into the namespace, checks
     * includeIf, applies the node's spec bindings, evaluates the box properties and then sizes
     * every child with the space left inside the padding. The returned DisplayItem.Styling always
     * stacks its children vertically and keeps the unevaluated node.bindings next to the evaluated
     * values.
     */
    private fun throwingStylingItem(node: StylingContentNode, info: ItemInfo, availableHeight: Double?, availableWidth: Double, forcedHeight: Double?, level: Int, modifiers: StylingLayoutModifiers, namespace: SplitNamespace): DisplayItem.Styling? {
        modifySelf(namespace) {
            availableHeight?.let { availableHeight -> it["availableHeight"] = availableHeight }
            it["availableWidth"] = availableWidth
        }

        return inContextWithNamespace(namespace) { context ->
            if (!evaluateIncludeIf(node.includeIf, log, context)) {
                return@inContextWithNamespace null
            }

            // Bindings.tryWithSpecBindings receives the node's bindings, the log and the pooled
            // context. Everything evaluated inside run uses the namespace passed to the lambda,
            // which shadows the outer parameter of the same name.
            val specBindingsNamespace = Bindings.tryWithSpecBindings(node.bindings, log, context)
            val processedChildren = mutableListOf<DisplayItem>()

            specBindingsNamespace.run(namespace) { namespace ->
                val insets = node.padding?.let { edgeInsets(it, namespace) }?.rounded(rounder) ?: EdgeInsets.zero
                // A forced height, given only to article roots through the layout modifiers,
                // replaces the node's height expression, which is then not evaluated at all. The
                // resulting height, possibly null, is also the available height handed to the
                // children.
                val height = forcedHeight ?: node.height?.let { height ->
                    optionalEvaluate(height, node, "height", namespace)?.let(::throwingStylingItemForceAsRounded)
                }

                // Width, background colour, corner radius and the shadow fields use
                // requireEvaluate, whose result is never null. Height, borders, scroll background,
                // anchor and tap targets use optionalEvaluate and accept a null result.
                val width = node.width?.let { requireEvaluate(it, node, "width", namespace).let(::throwingStylingItemForceAsRounded) }

                val backgroundColor = node.backgroundColor?.let { backgroundColor ->
                    requireEvaluate(
                        backgroundColor,
                        node,
                        "backgroundColor",
                        namespace
                    )
                }?.let(::color)

                val scrollBackgroundColor = node.scrollBackgroundColor?.let { optionalEvaluate(it, node, "scrollBackgroundColor", namespace) }?.let(::color)

                val borderColor = node.borderColor?.let { borderColor ->
                    optionalEvaluate(
                        borderColor,
                        node,
                        "borderColor",
                        namespace
                    )
                }?.let(::color)

                val borderWidth = node.borderWidth?.let { borderWidth ->
                    optionalEvaluate(borderWidth, node, "borderWidth", namespace)?.let(::throwingStylingItemForceAsRounded)
                }

                val cornerRadius = node.cornerRadius?.let { requireEvaluate(it, node, "cornerRadius", namespace).let(::throwingStylingItemForceAsRounded) }

                // A shadow colour that color() cannot convert means no shadow at all, and the
                // radius and offsets are then not evaluated.
                val shadow = node.shadow?.let {
                    color(requireEvaluate(node = it.color, attachedNode = node, attachedField = "shadow.color", namespace = namespace))?.let { color ->
                        val radius = throwingStylingItemForceAsRounded(requireEvaluate(it.radius, node, "shadow.radius", namespace))
                        val x = throwingStylingItemForceAsRounded(requireEvaluate(it.offsetX, node, "shadow.offsetX", namespace))
                        val y = throwingStylingItemForceAsRounded(requireEvaluate(it.offsetY, node, "shadow.offsetY", namespace))
                        DisplayShadow(color, radius, Size(x, y))
                    }
                }

                // Children get the container width, or the available width when none is set, minus
                // insets.width: with no width, 360 available and insets.width 32, each child gets
                // 328. The level and modifiers pass through unchanged.
                processedChildren.addAll(
                    node.content.content.flatMap { child ->
                        displayItem(child, info, height, (width ?: availableWidth) - insets.width, level, modifiers, namespace)
                    }
                )

                val compositeListTextStyle = (info as? ItemInfo.Article)?.info?.article?.listLayoutStyleType

                // Every tap target expression is evaluated, and null results are left out instead
                // of causing an error.
                val tapTargets = collectTargets(node).mapNotNull {
                    optionalEvaluate(it, node, "tapTarget", namespace)
                }

                // An anchor that does not evaluate to a String is ignored.
                val anchor = node.anchor?.let { optionalEvaluate(it, node, "anchor", namespace) as? String }

                // The slot is evaluated in a layer that binds "top" and "bottom" to the
                // Sticky.Slot values, so the expression can name them directly. Any other result
                // is logged and thrown as a badType error, which drops this styling item.
                // reserveSpace must be a Boolean when given and defaults to false.
                val sticky = node.sticky?.let { sticky ->
                    val slot = requireEvaluate(
                        node = sticky.slot,
                        attachedNode = node,
                        attachedField = "sticky.slot",
                        namespace = SplitNamespace(
                            namespace,
                            mapOf(
                                "top" to Sticky.Slot.TOP,
                                "bottom" to Sticky.Slot.BOTTOM,
                            )
                        )
                    )

                    Sticky(
                        slot = slot as? Sticky.Slot ?: run {
                            val message = "Couldn't convert slot expression return value to Slot: $slot"
                            log.warn(message)
                            throw badType(sticky.slot, Sticky.Slot::class, slot::class)
                        },
                        reserveSpace = sticky.reserveSpace?.let {
                            val reserveSpace = requireEvaluate(
                                node = it,
                                attachedNode = node,
                                attachedField = "sticky.reserveSpace",
                                namespace = namespace
                            )

                            (reserveSpace as? Boolean) ?: run {
                                val message = "Couldn't convert reserveSpace expression return value to boolean: $reserveSpace"
                                log.warn(message)
                                throw badType(it, Boolean::class, reserveSpace::class)
                            }
                        } ?: false
                    )
                }

                DisplayItem.Styling(
                    anchor = anchor,
                    backgroundColor = backgroundColor ?: DisplayColorVariants.clear,
                    bindings = node.bindings,
                    borderColor = borderColor,
                    borderWidth = borderWidth,
                    childLayout = DisplayItem.Styling.ChildLayout.LinearVertical,
                    children = processedChildren,
                    cornerRadius = cornerRadius ?: 0.0,
                    float = node.float,
                    height = height,
                    id = node.id,
                    layoutLevel = level,
                    listLayoutStyleType = compositeListTextStyle,
                    maxY = node.maxY,
                    minHeight = node.minHeight,
                    padding = insets,
                    positionSwitch = node.positionSwitch,
                    scrollBackgroundColor = scrollBackgroundColor,
                    shadow = shadow,
                    squeezeOrder = node.squeezeOrder,
                    sticky = sticky,
                    targets = tapTargets,
                    width = width,
                    x = node.x,
                    y = node.y
                )
            }
        }
    }

    /**
     * Non-throwing entry for text nodes, also used for each concatenated part in throwingTextItem;
     * it logs the id and source as context and turns exceptions into no item.
     */
    private fun textItem(node: TextNode, info: ItemInfo, availableHeight: Double?, availableWidth: Double, namespace: SplitNamespace): DisplayItem.Text? {
        log.addContext(mapOf("text.id" to (node.id ?: "(no id)"), "text.source" to (node.source ?: "")))

        return try {
            throwingTextItem(node, info, availableHeight, availableWidth, namespace)
        } catch (e: Exception) {
            log.warn("Error processing text", params = mapOf("node" to node), err = e)
            null
        } finally {
            log.popContext()
        }
    }

    /**
     * Sends a layout node to its builder and turns the result into a list, so builders that return
     * null add nothing and containers can add several items. Images and rectangles receive the
     * full available width, and forEach nodes receive no available height.
     */
    private fun displayItem(node: LayoutNode, info: ItemInfo, availableHeight: Double?, availableWidth: Double, level: Int, modifiers: StylingLayoutModifiers, namespace: SplitNamespace): List<DisplayItem> = when (node) {
        is LayoutNode.ContainerContent -> containerItem(node.node, info, availableHeight, availableWidth, level, modifiers, namespace)

        is LayoutNode.StylingContent -> stylingItem(node.node, info, availableHeight, availableWidth, forcedHeight = null, level, modifiers, namespace)?.let { listOf(it) } ?: emptyList()

        is LayoutNode.Text -> textItem(node.node, info, availableHeight, availableWidth, namespace)?.let { listOf(it) } ?: emptyList()

        is LayoutNode.Image -> {
            val width = availableWidth

            imageItem(node.node, info, availableHeight, width, modifiers, namespace)?.let { listOf(it) }
                ?: emptyList()
        }

        is LayoutNode.ForEach -> {
            forEachItem(node.node, info, availableWidth, level, modifiers, namespace)?.let { listOf(it) } ?: emptyList()
        }

        is LayoutNode.Fragment -> fragmentItem(node.node, info, availableHeight, availableWidth, level, modifiers, namespace)?.let { listOf(it) } ?: emptyList()

        is LayoutNode.Rectangle -> {
            val width = availableWidth

            rectangleItem(node.node, width, namespace)?.let { listOf(it) } ?: emptyList()
        }

        // A spacer has no properties and is returned directly, without any includeIf check.
        LayoutNode.Spacer -> listOf(DisplayItem.Spacer)
    }

    /**
     * A container adds no item of its own; its children are flattened into the parent's list with
     * the same available size, level and namespace.
     */
    private fun containerItem(node: ContainerContentNode, info: ItemInfo, availableHeight: Double?, availableWidth: Double, level: Int, modifiers: StylingLayoutModifiers, namespace: SplitNamespace): List<DisplayItem> {
        return node.content.flatMap { content ->
            displayItem(content, info, availableHeight, availableWidth, level, modifiers, namespace)
        }
    }

    /**
     * Accepts the colour forms that expressions can produce: DisplayColorVariants as they are, an
     * Int used for both light and dark, spec ColorVariants, or a single spec Color used for both
     * modes. Any other value, null included, gives null with a warning, and each caller decides
     * whether that means clear, no border, no shadow or an exception.
     */
    private fun color(value: Any?): DisplayColorVariants? {
        return (value as? DisplayColorVariants)
            ?: (value as? Int)?.let { color -> DisplayColorVariants(light = color, dark = color) }
            ?: (value as? ColorVariants)?.let { DisplayColorVariants.specColors(it) }
            ?: (value as? Color)?.let { color -> DisplayColorVariants(light = color.asColorInt, dark = color.asColorInt) }
            ?: run {
                log.warn("Can't convert a value to a color", params = mapOf("value" to value))
                null
            }
    }

    /**
     * Builds a fresh context on every call; the evaluate helpers use it outside the pool, so these
     * calls never re-point a pooled context that is in use.
     */
    private fun makeEvaluationContext(namespace: EvaluationNamespace): EvaluationContext = DefaultContext(
        assetAccess = assetAccess,
        dateFormatters = dateFormatters,
        fonts = fonts,
        scaler = scaler,
        namespace = namespace,
        typefaceMetrics = typefaceMetrics
    )

    /**
     * Used only by inContextWithNamespace when the pool is empty; the namespace of these contexts
     * is reassigned on every loan.
     */
    private fun makeMutableNamespaceContext(namespace: EvaluationNamespace): MutableNamespaceContext = MutableNamespaceContext(
        assetAccess = assetAccess,
        dateFormatters = dateFormatters,
        fonts = fonts,
        scaler = scaler,
        namespace = namespace,
        typefaceMetrics = typefaceMetrics
    )

    /**
     * Public entry point. It first selects a layout for every entry, logging entries that have
     * none and silently skipping those the selector marks as ignored. It then sizes the selected
     * entries in order. Each successful entry's local names are appended to allNames before the
     * next entry is sized, so the "previous" list seen by an entry holds only earlier entries that
     * produced an item.
     */
    fun displayItems(itemInfos: List<ItemInfo>, layoutModifiers: StylingLayoutModifiers = StylingLayoutModifiers.empty): List<SizedItem> {
        // Layout selection is given constantNamespace, not any per-entry namespace, so it runs
        // before and apart from the sizing below.
        val layouts = itemInfos.mapNotNull { info ->
            when (val selectedLayout = layoutSelector.layout(info, constantNamespace)) {
                is SelectedLayout.Layout -> Pair(info, selectedLayout.itemLayout)

                is SelectedLayout.Ignore -> null

                is SelectedLayout.NotFound -> {
                    when (info) {
                        is ItemInfo.Article -> log.warn(
                            "Couldn't find layout for article",
                            params = mapOf(
                                "title" to (info.info.article.title ?: "(no title)"),
                                "id" to NewsArticleIdentification(info.info.article)
                            )
                        )

                        is ItemInfo.Title -> log.warn(
                            "Couldn't find layout for title",
                            params = mapOf(
                                "title" to info.info.title
                            )
                        )

                        is ItemInfo.BannerAd -> log.warn(
                            "Couldn't find layout for banner ad",
                            params = mapOf(
                                "id" to info.info.bannerAd.id
                            )
                        )
                    }
                    null
                }
            }
        }

        val allNames = mutableListOf<Map<String, Any?>>()
        // The same allNames list is handed to every displayItem call. Entries whose sizing fails
        // add nothing, so positions in "previous" do not match positions in itemInfos.
        return layouts.mapNotNull { (info, layout) ->
            displayItem(layoutModifiers, info, layout, allNames)?.let { sizedItem ->
                allNames.add(
                    if (info is ItemInfo.Article) {
                        // For articles, a copy of the names gets the raw article under "article",
                        // replacing any local name with that key.
                        sizedItem.names.toMutableMap().apply {
                            put("article", info.info.article)
                        }
                    } else {
                        sizedItem.names
                    }
                )
                sizedItem.item
            }
        }
    }

    /**
     * Sizes one entry with its chosen layout. It builds a SplitNamespace over constantNamespace
     * whose "self" map holds the entry's data and shared services, evaluates the column span,
     * takes the screen width for that span, and sizes the layout's root content with the span as
     * the layout level. A missing column span or a null styling item means no result for the
     * entry.
     */
    private fun displayItem(
        modifiers: StylingLayoutModifiers,
        info: ItemInfo,
        layout: ItemLayout,
        allNames: List<Map<String, Any?>>
    ): SizingResult? {
        return when (info) {
            is ItemInfo.Article -> {
                log.addContext(mapOf("title" to ((info.info.article.title ?: "(no title)")), "id" to (NewsArticleIdentification(info.info.article))))
                try {
                    // Article entries expose the article in a wrapper, the articleInfo, the asset
                    // image loader, and earlier entries' names wrapped as a collection under
                    // "previous".
                    val namespace = SplitNamespace(
                        constantNamespace,
                        mapOf(
                            "self" to mapOf(
                                "analytics" to analytics,
                                "article" to EvaluationNamespaceArticleWrapper(info.info.article),
                                "articleInfo" to info.info,
                                "root" to screenLayouter,
                                "assetPackImages" to EvaluationNamespaceAssetImageLoader(assetAccess, scaler),
                                "previous" to EvaluationNamespaceCollectionWrapper(allNames),
                                "savedArticles" to savedArticles,
                                "sdkIntegrations" to sdkIntegrations,
                                "sharedState" to sharedState
                            )
                        )
                    )
                    // The early return inside try still runs finally, so the log context is
                    // popped.
                    val columnSpan = layoutColumnSpan(layout, namespace) ?: return null
                    val width = screenLayouter.availableWidth(columnSpan)

                    // Only articles receive a forced height, looked up by the article's original
                    // index in the modifiers.
                    stylingItem(
                        node = layout.content,
                        info = info,
                        availableHeight = null,
                        availableWidth = width,
                        forcedHeight = modifiers.forcedHeight(info.info.originalIndex),
                        level = columnSpan,
                        modifiers = modifiers,
                        namespace = namespace
                    )?.let { styling ->
                        SizingResult(SizedItem.Article(ArticleItem(info.info, styling)), namespace.allLocalValues)
                    }
                } finally {
                    log.popContext()
                }
            }

            is ItemInfo.Title -> {
                log.addContext(mapOf("title" to info.info.title, "type" to info.info.type))
                try {
                    // Title entries expose titleInfo and the asset image loader, and pass allNames
                    // under "previous" as the plain list.
                    val namespace = SplitNamespace(
                        constantNamespace,
                        mapOf(
                            "self" to mapOf(
                                "analytics" to analytics,
                                "titleInfo" to info.info,
                                "root" to screenLayouter,
                                "assetPackImages" to EvaluationNamespaceAssetImageLoader(assetAccess, scaler),
                                "previous" to allNames,
                                "savedArticles" to savedArticles,
                                "sdkIntegrations" to sdkIntegrations,
                                "sharedState" to sharedState
                            )
                        )
                    )
                    val columnSpan = layoutColumnSpan(layout, namespace) ?: return null
                    val width = screenLayouter.availableWidth(columnSpan)

                    stylingItem(layout.content, info, availableHeight = null, width, forcedHeight = null, columnSpan, modifiers, namespace)?.let { styling ->
                        SizingResult(SizedItem.Title(TitleItem(info.info, styling)), namespace.allLocalValues)
                    }
                } finally {
                    log.popContext()
                }
            }

            is ItemInfo.BannerAd -> {
                // Banner ads get the smallest "self" map, with no entry data and no asset image
                // loader, and push no log context of their own.
                val namespace = SplitNamespace(
                    constantNamespace,
                    mapOf(
                        "self" to mapOf(
                            "analytics" to analytics,
                            "root" to screenLayouter,
                            "previous" to allNames,
                            "savedArticles" to savedArticles,
                            "sdkIntegrations" to sdkIntegrations,
                            "sharedState" to sharedState
                        )
                    )
                )
                val columnSpan = layoutColumnSpan(layout, namespace) ?: return null
                val width = screenLayouter.availableWidth(columnSpan)

                stylingItem(layout.content, info, availableHeight = null, width, forcedHeight = null, columnSpan, modifiers, namespace)?.let { styling ->
                    SizingResult(SizedItem.BannerAd(BannerAdItem(info.info, styling)), namespace.allLocalValues)
                }
            }
        }
    }
}
