package fi.selbenix.maggio.library.n3k

import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Layout
import android.text.format.DateUtils
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.ColorVariants
import fi.selbenix.common.appconfig.n3k.ColorVariantsOrReference
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.FontSpec
import fi.selbenix.common.appconfig.n3k.FontStyle
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.ParsedPadding
import fi.selbenix.common.appconfig.n3k.TextAlignment
import fi.selbenix.common.appconfig.n3k.TextStyle
import fi.selbenix.common.interfaces.Clock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToLong

/**
 * The engine's log: warnings carry the keys of the contexts pushed around them (the item, the
 * node), so a warning tells where in the layout it arose.
 */
class StylingLog(private val tag: String = "n3k") {
    private val contexts = ArrayDeque<Map<String, Any?>>()

    fun addContext(context: Map<String, Any?>) {
        contexts.addLast(context)
    }

    fun addContextKey(key: String, value: Any?) = addContext(mapOf(key to value))

    fun popContext() {
        contexts.removeLastOrNull()
    }

    fun warn(message: String, err: Throwable? = null, params: Map<String, Any?> = emptyMap()) {
        val context = contexts.fold(LinkedHashMap<String, Any?>()) { acc, map -> acc.apply { putAll(map) } }
        context.putAll(params)
        val text = "$tag: $message $context" + (err?.let { " ($it)" } ?: "")
        Log.warn(text)
    }
}

/** Converts between dp, text sizes and pixels for a screen density and font scale. */
class ValueScaler(val density: Double, val fontScale: Double = 1.0) {
    fun scale(amount: Double, unit: ParsedPadding.Unit): Double = when (unit) {
        ParsedPadding.Unit.DP -> amount
        ParsedPadding.Unit.SP -> amount * fontScale
    }

    fun scaleTextSizeToPixels(size: Double): Double = size * density * fontScale

    fun dpToPixels(dp: Double): Double = dp * density

    /** Pixels to dp. */
    fun scalePixels(pixels: Double): Double = pixels / density
}

data class FontDescriptor(val typeface: Typeface, val size: Double)

data class Font(val fontDescriptor: FontDescriptor, val metrics: Paint.FontMetrics)

/** Font metrics of a typeface at a size (dp), cached. */
class TypefaceMetrics {
    private val cache = HashMap<Pair<Typeface, Double>, Paint.FontMetrics>()

    @Synchronized
    fun metrics(typeface: Typeface, size: Double): Paint.FontMetrics = cache.getOrPut(typeface to size) {
        Paint().apply {
            this.typeface = typeface
            textSize = size.toFloat()
        }.fontMetrics
    }
}

/**
 * The typefaces of the layout file: a font file of the asset pack for a family, weight and
 * style, else the system family at that weight.
 */
class Fonts(private val fonts: List<FontSpec>) {
    private val cache = HashMap<Triple<String, Int, FontStyle>, Typeface>()

    @Synchronized
    fun typeface(family: String, weight: Int, style: FontStyle, assetAccess: AssetAccess): Typeface = cache.getOrPut(Triple(family, weight, style)) {
        val italic = style == FontStyle.ITALIC
        val fromFile = fonts
            .filter { it.family == family && it.style == style && it.file != null }
            .minByOrNull { kotlin.math.abs(it.weight - weight) }
            ?.let { assetAccess.typeface(it.file!!) }
        fromFile ?: run {
            val base = Typeface.create(family, if (italic) Typeface.ITALIC else Typeface.NORMAL)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Typeface.create(base, weight.coerceIn(1, 1000), italic) else base
        }
    }
}

val TextAlignment.layoutAlignment: Layout.Alignment
    get() = when (this) {
        TextAlignment.LEFT -> Layout.Alignment.ALIGN_NORMAL
        TextAlignment.CENTER -> Layout.Alignment.ALIGN_CENTER
        TextAlignment.RIGHT -> Layout.Alignment.ALIGN_OPPOSITE
    }

/** A text style with its font, colors and size resolved; spacing expressions stay for the text node. */
data class DisplayTextStyle(
    val alignment: TextAlignment,
    val color: DisplayColorVariants,
    val font: Font,
    val extraHeight: ExpressionTreeNode?,
    val letterSpacing: ExpressionTreeNode?,
    val lineHeightMultiplier: ExpressionTreeNode?,
    val lineSpacing: ExpressionTreeNode?,
) {
    companion object {
        /** The size must evaluate to a number; a color reference names a color of the namespace. */
        fun make(style: TextStyle, log: StylingLog, typefaceMetrics: TypefaceMetrics, context: EvaluationContext): DisplayTextStyle {
            val value = style.value
            val size = forceAsDouble(requireEvaluate(value.size, context))
            val color = when (val c = value.color) {
                is ColorVariantsOrReference.Variants -> DisplayColorVariants.specColors(c.variants)
                is ColorVariantsOrReference.Reference -> when (val named = context.namespace.value(c.name)) {
                    is DisplayColorVariants -> named
                    is ColorVariants -> DisplayColorVariants.specColors(named)
                    else -> {
                        log.warn("Unknown text color", params = mapOf("style" to style.name, "color" to c.name))
                        throw InvalidColorException(c.name)
                    }
                }
            }
            val typeface = context.fonts.typeface(value.family, value.weight, value.style, context.assetAccess)
            return DisplayTextStyle(
                alignment = value.alignment,
                color = color,
                font = Font(FontDescriptor(typeface, size), typefaceMetrics.metrics(typeface, size)),
                extraHeight = value.extraHeight,
                letterSpacing = value.letterSpacing,
                lineHeightMultiplier = value.lineHeightMultiplier,
                lineSpacing = value.lineSpacing,
            )
        }
    }
}

/**
 * Date formats of the layout file by name. A format is a SimpleDateFormat pattern, or "relative"
 * for "5 minutes ago" style text; a reference that names no format is used as a pattern itself.
 */
class DateFormatters(
    private val formats: Map<String, String>,
    private val clock: Clock,
    private val locale: () -> Locale = { Locale.getDefault() },
) {
    fun formatDate(date: Date, isDateOnly: Boolean, reference: String, context: EvaluationContext): String {
        val pattern = formats[reference] ?: reference
        if (pattern == "relative") {
            val now = clock.currentDate.time
            val resolution = if (isDateOnly) DateUtils.DAY_IN_MILLIS else DateUtils.MINUTE_IN_MILLIS
            return DateUtils.getRelativeTimeSpanString(date.time, now, resolution).toString()
        }
        val format = SimpleDateFormat(pattern, locale())
        // A date without time of day is a calendar date, so it is shown as the same day everywhere.
        if (isDateOnly) format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(date)
    }
}

/** Functions whose values come from outside the layout: the current time. */
class FunctionEnvironment(private val clock: Clock) {
    val functions: Map<String, EvaluationFunction>
        get() = mapOf("now" to EvaluationFunction { _, _ -> clock.currentDate })
}

class EvaluationNamespaceTextStyleWrapper(val textStyle: DisplayTextStyle)

class EvaluationNamespaceDrawableWrapper(val drawable: Drawable) {
    /** Intrinsic size in dp. */
    fun size(scaler: ValueScaler) = Size(scaler.scalePixels(drawable.intrinsicWidth.toDouble()), scaler.scalePixels(drawable.intrinsicHeight.toDouble()))
}

/** The asset pack's images by file name: `self.assetPackImages.image('logo.png')`. */
class EvaluationNamespaceAssetImageLoader(private val assetAccess: AssetAccess, private val scaler: ValueScaler) : EvaluationNamespace {
    fun image(name: String): EvaluationNamespaceDrawableWrapper? = assetAccess.drawable(name)?.let(::EvaluationNamespaceDrawableWrapper)

    override fun value(name: String): Any? = image(name)
}

/** The names of the items laid out before this one: `previous.count`, `previous.last.article`. */
class EvaluationNamespaceCollectionWrapper(private val items: List<Map<String, Any?>>) : EvaluationNamespace {
    override fun value(name: String): Any? = when (name) {
        "count" -> items.size
        "first" -> items.firstOrNull()?.let(::MapNamespace)
        "last" -> items.lastOrNull()?.let(::MapNamespace)
        else -> name.toIntOrNull()?.let { items.getOrNull(it) }?.let(::MapNamespace)
    }
}

/** The analytics data that layouts may read. */
class Analytics(val analyticsData: Any?)

/** Which SDK integrations are on, by name: `self.sdkIntegrations.ads`. */
class SDKIntegrations(private val enabled: Set<String> = emptySet()) : EvaluationNamespace {
    override fun value(name: String): Any? = name in enabled
}

/**
 * Values shared with the app's scripts, by name: `self.sharedState.someKey` reads the storage's
 * value (a map's entry, a namespace's name or a property) under that name.
 */
class SharedState(private val storage: Any? = null) : EvaluationNamespace {
    override fun value(name: String): Any? = storage?.let { memberValue(it, name) }
}

/** The view the feed is shown in: its width (dp), density, font scale and color mode. */
data class ViewInfo(
    val width: Double,
    val density: Double,
    val fontScale: Double = 1.0,
    val colorMode: ColorMode = ColorMode.LIGHT,
)

/**
 * Changes to a feed's layout from outside it: forced heights of articles and articles whose image
 * placeholder is left out, by the article's original index.
 */
data class StylingLayoutModifiers(
    val forcedHeights: Map<Int, Double> = emptyMap(),
    val omittedPlaceholders: Set<Int> = emptySet(),
) {
    fun forcedHeight(originalIndex: Int): Double? = forcedHeights[originalIndex]

    fun shouldOmitPlaceholder(originalIndex: Int): Boolean = originalIndex in omittedPlaceholders

    companion object {
        val empty = StylingLayoutModifiers()
    }
}

private fun numberArgument(arguments: List<Any?>, index: Int): Double =
    forceAsDouble(arguments.getOrNull(index) ?: throw EvaluationException("Missing argument $index"))

/**
 * The names every item's expressions see: the layout file's colors, text styles and constants
 * by name, the screen ("screen"), the functions, and the screen background color.
 */
fun makeStandardNames(
    assetAccess: AssetAccess,
    dateFormatters: DateFormatters,
    fonts: Fonts,
    functionEnvironment: FunctionEnvironment,
    log: StylingLog,
    layoutSpec: LayoutSpecification,
    scaler: ValueScaler,
    screenLayouter: ScreenLayouter,
    typefaceMetrics: TypefaceMetrics,
    screenBackgroundColor: DisplayColorVariants,
): Map<String, Any?> {
    val names = LinkedHashMap<String, Any?>()
    names["max"] = EvaluationFunction { args, _ -> args.maxOf { forceAsDouble(it ?: throw EvaluationException("Null in max")) } }
    names["min"] = EvaluationFunction { args, _ -> args.minOf { forceAsDouble(it ?: throw EvaluationException("Null in min")) } }
    names["round"] = EvaluationFunction { args, _ -> numberArgument(args, 0).roundToLong().toDouble() }
    names["floor"] = EvaluationFunction { args, _ -> floor(numberArgument(args, 0)) }
    names["ceil"] = EvaluationFunction { args, _ -> ceil(numberArgument(args, 0)) }
    names["uppercase"] = EvaluationFunction { args, _ -> args.firstOrNull()?.toString()?.uppercase() }
    names["lowercase"] = EvaluationFunction { args, _ -> args.firstOrNull()?.toString()?.lowercase() }
    names["isEmpty"] = EvaluationFunction { args, _ ->
        when (val value = args.firstOrNull()) {
            null -> true
            is CharSequence -> value.isEmpty()
            is Collection<*> -> value.isEmpty()
            else -> false
        }
    }
    names["color"] = EvaluationFunction { args, _ ->
        val light = fi.selbenix.common.appconfig.n3k.Color.parse(args.getOrNull(0) as? String ?: throw EvaluationException("color() takes a string"))
        val dark = (args.getOrNull(1) as? String)?.let(fi.selbenix.common.appconfig.n3k.Color::parse) ?: light
        DisplayColorVariants(light.asColorInt, dark.asColorInt)
    }
    names["image"] = EvaluationFunction { args, _ ->
        (args.firstOrNull() as? String)?.let(assetAccess::drawable)?.let(::EvaluationNamespaceDrawableWrapper)
    }
    names.putAll(functionEnvironment.functions)
    names["screen"] = screenLayouter
    names["screenBackgroundColor"] = screenBackgroundColor
    layoutSpec.colors.forEach { (name, variants) -> names[name] = DisplayColorVariants.specColors(variants) }

    fun context() = DefaultContext(assetAccess, dateFormatters, fonts, scaler, MapNamespace(names), typefaceMetrics)

    // Constants in file order, each seeing those before it.
    layoutSpec.constants.forEach { (name, expression) ->
        try {
            names[name] = evaluate(expression, context())
        } catch (e: Exception) {
            log.warn("Error evaluating constant", e, params = mapOf("name" to name, "expression" to expression))
        }
    }
    layoutSpec.textStyles.forEach { (name, style) ->
        try {
            names[name] = EvaluationNamespaceTextStyleWrapper(DisplayTextStyle.make(style, log, typefaceMetrics, context()))
        } catch (e: Exception) {
            log.warn("Error making text style", e, params = mapOf("name" to name))
        }
    }
    return names
}
