/*
 * Turns the JSON text of the layout file into a LayoutSpecification and its tree of layout nodes.
 * LayoutSpecification.parse hands the root object to SpecParser.specification, which reads each
 * top-level section and fills defaults for missing ones, then descends recursively through
 * styling, content, node and text. Strings in expression places go to ExpressionTreeNode.parse,
 * while numbers, booleans and JSON null become literals. Errors surface as
 * LayoutSpecificationException: those the parser throws pass through unchanged, and any other
 * exception is wrapped.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive

/** A color of the layout file, "#rrggbb" or "#aarrggbb". */
data class Color(val asColorInt: Int) {
    /**
     * Parses a single color. The color table, inline text style colors and the screen background
     * all reach it through SpecParser.colorVariants.
     */
    companion object {
        fun parse(text: String): Color {
            // Surrounding whitespace and one leading "#" are dropped, so "  #336699" and "336699"
            // parse alike.
            val hex = text.trim().removePrefix("#")
            // Text that is not hexadecimal throws NumberFormatException here, before the length
            // check. Inside LayoutSpecification.parse that exception is wrapped.
            val value = hex.toLong(16)
            // Only the digit count picks the form. For example, "#fff" parses as a number but has
            // 3 digits, so it throws "Bad color".
            return when (hex.length) {
                // Six digits get an opaque alpha. For example, "#336699" gives 0x336699 or
                // 0xFF000000 = 0xFF336699, which as an Int is negative because the top bit is set.
                6 -> Color((0xFF000000L or value).toInt())
                // Eight digits keep their own alpha in the top byte. For example, "#80336699" is
                // half transparent.
                8 -> Color(value.toInt())
                else -> throw LayoutSpecificationException("Bad color '$text'")
            }
        }
    }
}

/**
 * When the file gives one color, SpecParser.colorVariants puts it in both slots. When it gives an
 * object, dark falls back to light.
 */
data class ColorVariants(val light: Color, val dark: Color)

/**
 * How a text style gives its color. Strings without "#" become a Reference, and everything else
 * becomes inline Variants.
 */
sealed class ColorVariantsOrReference {
    /**
     * Built from an inline object or a "#" string, with both variants already parsed.
     */
    data class Variants(val variants: ColorVariants) : ColorVariantsOrReference()
    /** The name of a color of the specification's color table. */
    data class Reference(val name: String) : ColorVariantsOrReference()
}

/** A named text style of the layout file. */
data class TextStyle(val name: String?, val value: TextStyleValue)

/** A font file of the asset pack (or, without one, a system family) for a family, weight and style. */
data class FontSpec(val family: String, val weight: Int, val style: FontStyle, val file: String?)

/**
 * Which layout an item gets: the first layout whose types include the item's type ("article",
 * "title" or "bannerAd") and whose condition, if any, is true. An ignoring layout drops the item.
 */
data class ItemLayout(
    val name: String,
    val types: List<String>,
    val condition: ExpressionTreeNode?,
    val ignore: Boolean,
    val content: StylingContentNode,
)

/**
 * A named layout that FragmentNode points to by name. It is read from the "fragments" array, and
 * its name is required.
 */
data class FragmentLayout(val name: String, val content: StylingContentNode)

/**
 * The screen's grid: as many columns of at least minColumnWidth as fit (at most maxColumns),
 * with margin at both sides and gutter between columns, all in dp.
 */
data class ScreenSpecification(
    val backgroundColor: ColorVariants?,
    val minColumnWidth: Double,
    val maxColumns: Int,
    val margin: Double,
    val gutter: Double,
    val rowSpacing: Double,
)

/**
 * Extends IllegalArgumentException, so callers catching that type also catch layout errors. cause
 * keeps the wrapped exception.
 */
class LayoutSpecificationException(message: String, cause: Throwable? = null) : IllegalArgumentException(message, cause)

/**
 * The news feed's layout file (the asset the app config names as "news_layouts_asset"). Strings
 * in expression places are expressions (see [ExpressionParser]); numbers and booleans are
 * literals.
 */
data class LayoutSpecification(
    val fonts: List<FontSpec>,
    val colors: Map<String, ColorVariants>,
    val textStyles: Map<String, TextStyle>,
    val constants: Map<String, ExpressionTreeNode>,
    val dateFormats: Map<String, String>,
    val screen: ScreenSpecification,
    val layouts: List<ItemLayout>,
    val fragmentLayouts: List<FragmentLayout>,
) {
    /**
     * The only public entry point for turning text into a specification.
     */
    companion object {
        /**
         * Malformed JSON, or a root that is not an object, makes asJsonObject or the Gson parser
         * throw, and that exception is wrapped below.
         */
        fun parse(json: String): LayoutSpecification = try {
            SpecParser.specification(JsonParser.parseString(json).asJsonObject)
        } catch (e: LayoutSpecificationException) {
            // Rethrown as is, so the parser's own messages are not wrapped a second time.
            throw e
        } catch (e: Exception) {
            // Catches Gson cast errors, NumberFormatException from Color.parse and the like,
            // keeping the original message and cause.
            throw LayoutSpecificationException("Invalid layout specification: ${e.message}", e)
        }
    }
}

/**
 * Stateless recursive descent over the Gson tree. Every method returns a fresh model, and only
 * parse calls specification.
 */
private object SpecParser {
    fun specification(o: JsonObject): LayoutSpecification {
        // Keys are JSON member names. Each value is either a color string or an object with light
        // and dark members.
        val colors = o.obj("colors")?.entrySet()?.associate { (name, value) -> name to colorVariants(value) } ?: emptyMap()
        // Missing sections become empty lists or maps. A missing screen gives a 320 dp minimum
        // column width, one column, and zero margin, gutter and row spacing.
        return LayoutSpecification(
            fonts = o.arr("fonts")?.map { f ->
                val font = f.asJsonObject
                // family is required. weight defaults to 400 and style to NORMAL, and a null file
                // is kept as null.
                FontSpec(
                    family = font.str("family") ?: throw LayoutSpecificationException("Font without family"),
                    weight = font.get("weight")?.asInt ?: 400,
                    style = fontStyle(font.str("style")),
                    file = font.str("file"),
                )
            } ?: emptyList(),
            colors = colors,
            textStyles = o.obj("textStyles")?.entrySet()?.associate { (name, value) -> name to TextStyle(name, textStyleValue(value.asJsonObject)) }
                ?: emptyMap(),
            constants = o.obj("constants")?.entrySet()?.associate { (name, value) -> name to expression(value) } ?: emptyMap(),
            dateFormats = o.obj("dateFormats")?.entrySet()?.associate { (name, value) -> name to value.asString } ?: emptyMap(),
            screen = (o.obj("screen") ?: JsonObject()).let { s ->
                ScreenSpecification(
                    backgroundColor = s.get("backgroundColor")?.let(::colorVariants),
                    minColumnWidth = s.get("minColumnWidth")?.asDouble ?: 320.0,
                    maxColumns = s.get("maxColumns")?.asInt ?: 1,
                    margin = s.get("margin")?.asDouble ?: 0.0,
                    gutter = s.get("gutter")?.asDouble ?: 0.0,
                    rowSpacing = s.get("rowSpacing")?.asDouble ?: 0.0,
                )
            },
            layouts = o.arr("layouts")?.map { l ->
                val layout = l.asJsonObject
                // A missing name becomes "", missing types become ["article"], and missing content
                // becomes an empty StylingContentNode with columnSpan 1. The layouts keep their
                // file order, which the first-match rule depends on.
                ItemLayout(
                    name = layout.str("name") ?: "",
                    types = layout.arr("types")?.map { it.asString } ?: listOf("article"),
                    condition = layout.get("condition")?.let(::expression),
                    ignore = layout.get("ignore")?.asBoolean ?: false,
                    content = layout.obj("content")?.let(::styling) ?: StylingContentNode(),
                )
            } ?: emptyList(),
            fragmentLayouts = o.arr("fragments")?.map { f ->
                val fragment = f.asJsonObject
                // Unlike item layouts, a fragment must have a name, because nodes reach it by
                // name.
                FragmentLayout(
                    name = fragment.str("name") ?: throw LayoutSpecificationException("Fragment without name"),
                    content = fragment.obj("content")?.let(::styling) ?: StylingContentNode(),
                )
            } ?: emptyList(),
        )
    }

    /**
     * A member of the wrong type returns null just like an absent one. A "colors" array, for
     * example, silently yields the empty default.
     */
    private fun JsonObject.obj(name: String): JsonObject? = get(name)?.takeIf { it.isJsonObject }?.asJsonObject
    /**
     * An array accessor with the same fallback: a non-array member counts as absent.
     */
    private fun JsonObject.arr(name: String): JsonArray? = get(name)?.takeIf { it.isJsonArray }?.asJsonArray
    /**
     * An explicit JSON null gives null. An object value makes asString throw, and parse wraps
     * that.
     */
    private fun JsonObject.str(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString
    /**
     * A member present as JSON null is not null here. It becomes Literal(null) through expression.
     */
    private fun JsonObject.expr(name: String): ExpressionTreeNode? = get(name)?.let(::expression)
    /**
     * Only an absent member throws. "source": null passes as Literal(null).
     */
    private fun JsonObject.requireExpr(name: String, kind: String): ExpressionTreeNode =
        expr(name) ?: throw LayoutSpecificationException("$kind node without $name")
    /**
     * An explicit JSON null counts as absent, the same as a missing member.
     */
    private fun JsonObject.double(name: String): Double? = get(name)?.takeUnless { it.isJsonNull }?.asDouble
    /**
     * "tap" may be one expression or an array of them. A JSON null member is neither absent nor an
     * array, so it yields listOf(Literal(null)).
     */
    private fun JsonObject.exprs(name: String): List<ExpressionTreeNode> = when (val value = get(name)) {
        // Only a missing member gives no tap targets.
        null -> emptyList()
        is JsonArray -> value.map(::expression)
        else -> listOf(expression(value))
    }

    /**
     * Converts camelCase to upper snake case before matching. For example, "besidePrevious"
     * becomes "beside_Previous" and then "BESIDE_PREVIOUS", and "topLeft" becomes TOP_LEFT. A null
     * text returns null, so the caller's default applies.
     */
    private inline fun <reified T : Enum<T>> enumValue(text: String?): T? = text?.let { value ->
        val normalized = value.replace(Regex("([a-z])([A-Z])"), "$1_$2").uppercase()
        // Text that is present but matches no constant throws, quoting the original text instead
        // of the normalized one.
        enumValues<T>().firstOrNull { it.name == normalized } ?: throw LayoutSpecificationException("Unknown value '$value'")
    }

    /**
     * Numbers always become Double literals, so a columnSpan of 2 is stored as 2.0.
     */
    fun expression(element: JsonElement): ExpressionTreeNode {
        // JSON null is checked first, because JsonNull is not a JsonPrimitive and would otherwise
        // be rejected.
        if (element.isJsonNull) return ExpressionTreeNode.Literal(null)
        // Objects and arrays cannot be expressions.
        val primitive = element as? JsonPrimitive ?: throw LayoutSpecificationException("Expression must be a string, number or boolean: $element")
        return when {
            primitive.isBoolean -> ExpressionTreeNode.Literal(primitive.asBoolean)
            primitive.isNumber -> ExpressionTreeNode.Literal(primitive.asDouble)
            else -> try {
                // Only string primitives reach the expression parser.
                ExpressionTreeNode.parse(primitive.asString)
            } catch (e: ExpressionSyntaxException) {
                // Keeps the syntax error's message and chains the exception as the cause.
                throw LayoutSpecificationException(e.message ?: "Bad expression", e)
            }
        }
    }

    /**
     * "italic" gives ITALIC. An absent style gives NORMAL, and an unknown one throws.
     */
    private fun fontStyle(text: String?) = enumValue<FontStyle>(text) ?: FontStyle.NORMAL

    /**
     * Any non-primitive is treated as an object, so an array here makes asJsonObject throw.
     */
    fun colorVariants(element: JsonElement): ColorVariants = when {
        // A single string is used for both light and dark.
        element.isJsonPrimitive -> Color.parse(element.asString).let { ColorVariants(it, it) }
        else -> element.asJsonObject.let { o ->
            val light = Color.parse(o.str("light") ?: throw LayoutSpecificationException("Color without light variant"))
            // dark falls back to light when it is missing.
            ColorVariants(light, o.str("dark")?.let(Color::parse) ?: light)
        }
    }

    /**
     * Only size is required. family defaults to "sans-serif", weight to 400 and alignment to LEFT.
     */
    private fun textStyleValue(o: JsonObject): TextStyleValue {
        // The raw element is read so that absent, named and inline colors can be told apart.
        val color = o.get("color")
        return TextStyleValue(
            alignment = enumValue<TextAlignment>(o.str("alignment")) ?: TextAlignment.LEFT,
            color = when {
                // Without a color, text is opaque black in light mode and opaque white in dark
                // mode.
                color == null -> ColorVariantsOrReference.Variants(ColorVariants(Color(0xFF000000.toInt()), Color(0xFFFFFFFF.toInt())))
                // The name is kept as given. This method does not look it up in the colors table.
                color.isJsonPrimitive && !color.asString.startsWith("#") -> ColorVariantsOrReference.Reference(color.asString)
                else -> ColorVariantsOrReference.Variants(colorVariants(color))
            },
            extraHeight = o.expr("extraHeight"),
            family = o.str("family") ?: "sans-serif",
            letterSpacing = o.expr("letterSpacing"),
            lineHeightMultiplier = o.expr("lineHeightMultiplier"),
            lineSpacing = o.expr("lineSpacing"),
            size = o.expr("size") ?: throw LayoutSpecificationException("Text style without size"),
            style = fontStyle(o.str("style")),
            weight = o.get("weight")?.asInt ?: 400,
        )
    }

    /**
     * Turns one padding value into a number, a unit-tagged amount or an expression.
     */
    private fun paddingValue(element: JsonElement): ParsedPadding = when {
        // A bare number always means dp.
        element.isJsonPrimitive && element.asJsonPrimitive.isNumber -> ParsedPadding.Value(element.asDouble, ParsedPadding.Unit.DP)
        // {"value": 4, "unit": "sp"} gives 4 sp. A missing value gives 0, and a missing unit gives
        // dp.
        element.isJsonObject -> element.asJsonObject.let {
            // enumValue makes "sp" match SP, and an unknown unit throws.
            ParsedPadding.Value(it.double("value") ?: 0.0, enumValue<ParsedPadding.Unit>(it.str("unit")) ?: ParsedPadding.Unit.DP)
        }
        else -> ParsedPadding.Expression(expression(element))
    }

    /**
     * Picks the padding shape from how the JSON is written.
     */
    private fun padding(element: JsonElement?): ElementPadding? {
        // No padding member means no padding, which is different from zero padding.
        element ?: return null
        // A number, a string or a {value, unit} object pads every side equally.
        if (!element.isJsonObject || element.asJsonObject.has("value")) return ElementPadding.Single(paddingValue(element))
        // From here on the element is an object without "value".
        val o = element.asJsonObject
        // The fallback for any side or axis that is left out.
        val zero = ParsedPadding.Value(0.0, ParsedPadding.Unit.DP)
        // horizontal or vertical takes precedence. An object with both "horizontal" and "top"
        // ignores "top".
        return if (o.has("horizontal") || o.has("vertical")) {
            // For example, {"horizontal": 8} gives Directional(8 dp, 0 dp).
            ElementPadding.Directional(o.get("horizontal")?.let(::paddingValue) ?: zero, o.get("vertical")?.let(::paddingValue) ?: zero)
        } else {
            // Each of the four sides is optional and defaults to zero.
            ElementPadding.AllSides(
                top = o.get("top")?.let(::paddingValue) ?: zero,
                right = o.get("right")?.let(::paddingValue) ?: zero,
                bottom = o.get("bottom")?.let(::paddingValue) ?: zero,
                left = o.get("left")?.let(::paddingValue) ?: zero,
            )
        }
    }

    /**
     * Reads the children from the "content" array in order. A missing array gives no children, and
     * each element must be an object.
     */
    private fun content(o: JsonObject): ContainerContentNode = ContainerContentNode(o.arr("content")?.map { node(it.asJsonObject) } ?: emptyList())

    /**
     * Dispatches on "type" and recurses through styling, content and text. A missing type reaches
     * the else branch as "Unknown node type 'null'".
     */
    fun node(o: JsonObject): LayoutNode = when (val type = o.str("type")) {
        "styling" -> LayoutNode.StylingContent(styling(o))
        "container" -> LayoutNode.ContainerContent(content(o))
        "text" -> LayoutNode.Text(text(o))
        "image" -> LayoutNode.Image(
            ImageNode(
                id = o.str("id"),
                includeIf = o.expr("includeIf"),
                source = o.requireExpr("source", "Image"),
                fallbackImage = o.expr("fallbackImage"),
                backgroundColor = o.expr("backgroundColor"),
                width = o.expr("width"),
                height = o.expr("height"),
                padding = padding(o.get("padding")),
                mode = enumValue<ImageNode.Mode>(o.str("mode")) ?: ImageNode.Mode.FILL,
                imageCrop = enumValue<ImageNode.Crop>(o.str("crop")) ?: ImageNode.Crop.NONE,
                sizeParameters = o.obj("sizeParameters")?.entrySet()?.associate { (k, v) -> k to v.asString },
                midY = o.get("midY")?.asBoolean,
                positionSwitch = enumValue<PositionSwitch>(o.str("positionSwitch")),
                x = o.double("x"),
                y = o.double("y"),
                tapTargets = o.exprs("tap"),
            )
        )
        "rectangle" -> LayoutNode.Rectangle(
            RectangleNode(
                id = o.str("id"),
                includeIf = o.expr("includeIf"),
                backgroundColor = o.expr("backgroundColor"),
                gradient = o.obj("gradient")?.let { g ->
                    ParsedGradient(
                        kind = enumValue<GradientKind>(g.str("kind")) ?: GradientKind.LINEAR,
                        startPoint = enumValue<GradientPoint>(g.str("start")) ?: GradientPoint.TOP,
                        endPoint = enumValue<GradientPoint>(g.str("end")) ?: GradientPoint.BOTTOM,
                        colors = g.arr("colors")?.map { s ->
                            val stop = s.asJsonObject
                            // A stop without a color keeps the name "", and one without a position
                            // sits at 0.0. The gradient itself defaults to LINEAR from TOP to
                            // BOTTOM.
                            ParsedGradient.Stop(stop.str("color") ?: "", stop.double("position") ?: 0.0)
                        } ?: emptyList(),
                    )
                },
                width = o.expr("width"),
                height = o.requireExpr("height", "Rectangle"),
                midY = o.get("midY")?.asBoolean,
                positionSwitch = enumValue<PositionSwitch>(o.str("positionSwitch")),
                x = o.double("x"),
                y = o.double("y"),
                tapTargets = o.exprs("tap"),
            )
        )
        "foreach" -> LayoutNode.ForEach(
            ForEachNode(
                includeIf = o.expr("includeIf"),
                source = o.requireExpr("source", "ForEach"),
                childLayout = enumValue<ChildLayout>(o.str("childLayout")),
                flowAlignment = enumValue<FlowAlignment>(o.str("flowAlignment")),
                width = o.expr("width"),
                content = content(o),
            )
        )
        "fragment" -> LayoutNode.Fragment(FragmentNode(o.expr("includeIf"), o.requireExpr("source", "Fragment")))
        "spacer" -> LayoutNode.Spacer
        else -> throw LayoutSpecificationException("Unknown node type '$type'")
    }

    /**
     * Only textStyle is required here. join needs its own source and defaults its separator to ",
     * ". Its each items and concatenate items are parsed recursively by this same method.
     */
    private fun text(o: JsonObject): TextNode = TextNode(
        id = o.str("id"),
        includeIf = o.expr("includeIf"),
        source = o.expr("source"),
        join = o.obj("join")?.let { j ->
            TextNodeJoin(
                source = j.requireExpr("source", "Join"),
                separator = j.expr("separator") ?: ExpressionTreeNode.Literal(", "),
                each = j.arr("each")?.map { text(it.asJsonObject) } ?: emptyList(),
            )
        },
        concatenate = o.arr("concatenate")?.map { text(it.asJsonObject) },
        textStyle = o.requireExpr("textStyle", "Text"),
        format = o.str("format"),
        link = o.expr("link"),
        padding = padding(o.get("padding")),
        backgroundColor = o.expr("backgroundColor"),
        maxWidth = o.expr("maxWidth"),
        width = o.expr("width"),
        height = o.expr("height"),
        firstBaseline = o.double("firstBaseline"),
        midY = o.get("midY")?.asBoolean,
        positionSwitch = enumValue<PositionSwitch>(o.str("positionSwitch")),
        x = o.double("x"),
        y = o.double("y"),
        tapTargets = o.exprs("tap"),
    )

    /**
     * Bindings keep the member order of the JSON object, which is the order in which they are
     * evaluated. A shadow needs a color, and its radius and offsets default to 0.
     */
    fun styling(o: JsonObject): StylingContentNode = StylingContentNode(
        id = o.str("id"),
        includeIf = o.expr("includeIf"),
        bindings = o.obj("bindings")?.entrySet()?.map { (name, value) -> Binding(name, expression(value)) } ?: emptyList(),
        columnSpan = o.expr("columnSpan") ?: ExpressionTreeNode.Literal(1.0),
        padding = padding(o.get("padding")),
        width = o.expr("width"),
        height = o.expr("height"),
        backgroundColor = o.expr("backgroundColor"),
        scrollBackgroundColor = o.expr("scrollBackgroundColor"),
        borderColor = o.expr("borderColor"),
        borderWidth = o.expr("borderWidth"),
        cornerRadius = o.expr("cornerRadius"),
        shadow = o.obj("shadow")?.let { s ->
            Shadow(
                color = s.requireExpr("color", "Shadow"),
                radius = s.expr("radius") ?: ExpressionTreeNode.Literal(0.0),
                offsetX = s.expr("offsetX") ?: ExpressionTreeNode.Literal(0.0),
                offsetY = s.expr("offsetY") ?: ExpressionTreeNode.Literal(0.0),
            )
        },
        anchor = o.expr("anchor"),
        sticky = o.obj("sticky")?.let { StickySpec(it.requireExpr("slot", "Sticky"), it.expr("reserveSpace")) },
        float = enumValue<ItemFloat>(o.str("float")),
        maxY = o.double("maxY"),
        minHeight = o.double("minHeight"),
        squeezeOrder = o.arr("squeezeOrder")?.map { it.asString } ?: emptyList(),
        positionSwitch = enumValue<PositionSwitch>(o.str("positionSwitch")),
        x = o.double("x"),
        y = o.double("y"),
        tapTargets = o.exprs("tap"),
        content = content(o),
    )
}
