package fi.selbenix.common.appconfig.n3k

import fi.selbenix.common.ui.ScaledImageUrlProvider

/**
 * One node of an item layout. Each case wraps the node model of its kind; a spacer has none.
 */
sealed class LayoutNode {
    data class ContainerContent(val node: ContainerContentNode) : LayoutNode()
    data class StylingContent(val node: StylingContentNode) : LayoutNode()
    data class Text(val node: TextNode) : LayoutNode()
    data class Image(val node: ImageNode) : LayoutNode()
    data class ForEach(val node: ForEachNode) : LayoutNode()
    data class Fragment(val node: FragmentNode) : LayoutNode()
    data class Rectangle(val node: RectangleNode) : LayoutNode()
    object Spacer : LayoutNode()
}

/** A plain list of nodes, laid out as if they stood in the parent directly. */
data class ContainerContentNode(val content: List<LayoutNode>)

/** Places a node beside its previous sibling instead of below it. */
enum class PositionSwitch { BESIDE_PREVIOUS }

/** Pins a styling node to the left or right edge of its parent. */
enum class ItemFloat { LEFT, RIGHT }

enum class ChildLayout { LINEAR_VERTICAL, FLOW_HORIZONTAL }

enum class FlowAlignment { LEADING, CENTER, TRAILING }

enum class TextAlignment { LEFT, CENTER, RIGHT }

enum class FontStyle { NORMAL, ITALIC }

data class Shadow(
    val color: ExpressionTreeNode,
    val radius: ExpressionTreeNode,
    val offsetX: ExpressionTreeNode,
    val offsetY: ExpressionTreeNode,
)

data class StickySpec(val slot: ExpressionTreeNode, val reserveSpace: ExpressionTreeNode?)

/** A name bound to an expression, evaluated before the node's own expressions. */
data class Binding(val name: String, val value: ExpressionTreeNode)

/**
 * A box with its own size, padding, colors and border; its children stack vertically inside its
 * padding. The root of every item layout is one, and its columnSpan says how many screen columns
 * the item takes (1 when the layout file gives none).
 */
data class StylingContentNode(
    val id: String? = null,
    val includeIf: ExpressionTreeNode? = null,
    val bindings: List<Binding> = emptyList(),
    val columnSpan: ExpressionTreeNode = ExpressionTreeNode.Literal(1.0),
    val padding: ElementPadding? = null,
    val width: ExpressionTreeNode? = null,
    val height: ExpressionTreeNode? = null,
    val backgroundColor: ExpressionTreeNode? = null,
    val scrollBackgroundColor: ExpressionTreeNode? = null,
    val borderColor: ExpressionTreeNode? = null,
    val borderWidth: ExpressionTreeNode? = null,
    val cornerRadius: ExpressionTreeNode? = null,
    val shadow: Shadow? = null,
    val anchor: ExpressionTreeNode? = null,
    val sticky: StickySpec? = null,
    val float: ItemFloat? = null,
    val maxY: Double? = null,
    val minHeight: Double? = null,
    val squeezeOrder: List<String> = emptyList(),
    val positionSwitch: PositionSwitch? = null,
    val x: Double? = null,
    val y: Double? = null,
    val tapTargets: List<ExpressionTreeNode> = emptyList(),
    val content: ContainerContentNode = ContainerContentNode(emptyList()),
)

data class TextNodeJoin(
    val source: ExpressionTreeNode,
    val separator: ExpressionTreeNode,
    val each: List<TextNode>,
)

/**
 * Text from exactly one of source, join or concatenate. textStyle evaluates to a text style;
 * format is a date format reference for date and article sources.
 */
data class TextNode(
    val id: String? = null,
    val includeIf: ExpressionTreeNode? = null,
    val source: ExpressionTreeNode? = null,
    val join: TextNodeJoin? = null,
    val concatenate: List<TextNode>? = null,
    val textStyle: ExpressionTreeNode,
    val format: String? = null,
    val link: ExpressionTreeNode? = null,
    val padding: ElementPadding? = null,
    val backgroundColor: ExpressionTreeNode? = null,
    val maxWidth: ExpressionTreeNode? = null,
    val width: ExpressionTreeNode? = null,
    val height: ExpressionTreeNode? = null,
    val firstBaseline: Double? = null,
    val midY: Boolean? = null,
    val positionSwitch: PositionSwitch? = null,
    val x: Double? = null,
    val y: Double? = null,
    val tapTargets: List<ExpressionTreeNode> = emptyList(),
) {
    /** What the node shows, for log messages. */
    val content: String
        get() = source?.toString() ?: join?.source?.toString() ?: concatenate?.joinToString(" + ") { it.content } ?: ""
}

data class ImageNode(
    val id: String? = null,
    val includeIf: ExpressionTreeNode? = null,
    val source: ExpressionTreeNode,
    val fallbackImage: ExpressionTreeNode? = null,
    val backgroundColor: ExpressionTreeNode? = null,
    val width: ExpressionTreeNode? = null,
    val height: ExpressionTreeNode? = null,
    val padding: ElementPadding? = null,
    val mode: Mode = Mode.FILL,
    val imageCrop: Crop = Crop.NONE,
    val sizeParameters: Map<String, String>? = null,
    val midY: Boolean? = null,
    val positionSwitch: PositionSwitch? = null,
    val x: Double? = null,
    val y: Double? = null,
    val tapTargets: List<ExpressionTreeNode> = emptyList(),
) {
    enum class Mode(val scaledImageMode: ScaledImageUrlProvider.ScaledImageMode) {
        FIT(ScaledImageUrlProvider.ScaledImageMode.FIT),
        FILL(ScaledImageUrlProvider.ScaledImageMode.CROP),
    }

    enum class Crop { NONE, CIRCLE }
}

data class RectangleNode(
    val id: String? = null,
    val includeIf: ExpressionTreeNode? = null,
    val backgroundColor: ExpressionTreeNode? = null,
    val gradient: ParsedGradient? = null,
    val width: ExpressionTreeNode? = null,
    val height: ExpressionTreeNode,
    val midY: Boolean? = null,
    val positionSwitch: PositionSwitch? = null,
    val x: Double? = null,
    val y: Double? = null,
    val tapTargets: List<ExpressionTreeNode> = emptyList(),
)

/** Repeats its content for each element of the list that source evaluates to. */
data class ForEachNode(
    val includeIf: ExpressionTreeNode? = null,
    val source: ExpressionTreeNode,
    val childLayout: ChildLayout? = null,
    val flowAlignment: FlowAlignment? = null,
    val width: ExpressionTreeNode? = null,
    val content: ContainerContentNode,
)

/** Lays out the fragment layout whose name source evaluates to. */
data class FragmentNode(
    val includeIf: ExpressionTreeNode? = null,
    val source: ExpressionTreeNode,
)

sealed class ParsedPadding {
    enum class Unit { DP, SP }

    data class Value(val amount: Double, val unit: Unit) : ParsedPadding()
    data class Expression(val expr: ExpressionTreeNode) : ParsedPadding()
}

sealed class ElementPadding {
    data class Single(val padding: ParsedPadding) : ElementPadding()
    data class Directional(val horizontal: ParsedPadding, val vertical: ParsedPadding) : ElementPadding()
    data class AllSides(val top: ParsedPadding, val right: ParsedPadding, val bottom: ParsedPadding, val left: ParsedPadding) : ElementPadding()
}

enum class GradientPoint(val x: Double, val y: Double) {
    TOP_LEFT(0.0, 0.0), TOP(0.5, 0.0), TOP_RIGHT(1.0, 0.0),
    LEFT(0.0, 0.5), CENTER(0.5, 0.5), RIGHT(1.0, 0.5),
    BOTTOM_LEFT(0.0, 1.0), BOTTOM(0.5, 1.0), BOTTOM_RIGHT(1.0, 1.0),
}

enum class GradientKind { LINEAR, RADIAL }

/** Each stop's color is the name of a color in the namespace. */
data class ParsedGradient(
    val kind: GradientKind,
    val startPoint: GradientPoint,
    val endPoint: GradientPoint,
    val colors: List<Stop>,
) {
    data class Stop(val color: String, val position: Double)
}
