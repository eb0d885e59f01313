/*
 * Value types the layout engine produces after evaluating layout nodes. They cover light and dark
 * color pairs, gradients, shadows and sticky placement. They also include the sealed DisplayItem
 * tree of styled containers, texts, images, rectangles and spacers. Containers carry their
 * children and how to arrange them. Leaves carry a measured size, optional x and y, and tap
 * targets. Colors stay paired until a mode is picked through color(mode).
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.drawable.Drawable
import android.text.SpannableString
import fi.selbenix.common.appconfig.n3k.Binding
import fi.selbenix.common.appconfig.n3k.ColorVariants
import fi.selbenix.common.appconfig.n3k.FlowAlignment
import fi.selbenix.common.appconfig.n3k.GradientKind
import fi.selbenix.common.appconfig.n3k.ImageNode
import fi.selbenix.common.appconfig.n3k.ItemFloat
import fi.selbenix.common.appconfig.n3k.PositionSwitch

/** A color for each color mode, as color ints. */
data class DisplayColorVariants(val light: Int, val dark: Int) {
    /**
     * Any mode other than LIGHT gets the dark color.
     */
    fun color(mode: ColorMode): Int = if (mode == ColorMode.LIGHT) light else dark

    companion object {
        /**
         * Zero in both modes, which as an Android color int is fully transparent.
         */
        val clear = DisplayColorVariants(0, 0)
        /**
         * Converts both spec variants with asColorInt, keeping light and dark paired.
         */
        fun specColors(variants: ColorVariants) = DisplayColorVariants(variants.light.asColorInt, variants.dark.asColorInt)
    }
}

/**
 * Carries the rejected value both as a field and in the message.
 */
class InvalidColorException(val value: Any) : IllegalArgumentException("Not a color: $value")

enum class DisplayGradientType {
    LINEAR, RADIAL;

    companion object {
        /**
         * An exhaustive when over GradientKind, so a new kind won't compile until it is mapped
         * here.
         */
        fun fromGradientKind(kind: GradientKind) = when (kind) {
            GradientKind.LINEAR -> LINEAR
            GradientKind.RADIAL -> RADIAL
        }
    }
}

/** Start and end points are unit points of the gradient's rectangle; positions go with colors by index. */
data class DisplayGradient(
    val colors: List<DisplayColorVariants>,
    val endPoint: LayoutPoint,
    val positions: List<Double>,
    val startPoint: LayoutPoint,
    val kind: DisplayGradientType,
) {
    /**
     * Aliases exposing kind and positions as type and locations; they add no state of their own.
     */
    val type: DisplayGradientType get() = kind
    val locations: List<Double> get() = positions
}

data class DisplayShadow(val color: DisplayColorVariants, val radius: Double, val offset: Size)

data class Sticky(val slot: Slot, val reserveSpace: Boolean) {
    enum class Slot { TOP, BOTTOM }
}

/**
 * A sized element of an item: what the layout nodes give once evaluated. Frames are given to them
 * later by [ItemPositioner].
 */
sealed class DisplayItem {
    /** What a tap on the item does: strings (URLs or "#anchor"), articles, saved-article toggles, actions. */
    abstract val tapTargets: List<Any>

    /**
     * A container whose children are arranged by childLayout; width, height, x and y are nullable,
     * so a null leaves that value unset on the item.
     */
    data class Styling(
        val anchor: String?,
        val backgroundColor: DisplayColorVariants,
        val bindings: List<Binding>,
        val borderColor: DisplayColorVariants?,
        val borderWidth: Double?,
        val childLayout: ChildLayout,
        val cornerRadius: Double,
        val children: List<DisplayItem>,
        val layoutLevel: Int,
        val float: ItemFloat?,
        val height: Double?,
        val id: String?,
        val listLayoutStyleType: Any?,
        val maxY: Double?,
        val minHeight: Double?,
        val padding: EdgeInsets,
        val positionSwitch: PositionSwitch?,
        val scrollBackgroundColor: DisplayColorVariants?,
        val shadow: DisplayShadow?,
        val squeezeOrder: List<String>,
        val sticky: Sticky?,
        val targets: List<Any>,
        val width: Double?,
        val x: Double?,
        val y: Double?,
    ) : DisplayItem() {
        // The same list as targets, under the name every item kind shares.
        override val tapTargets: List<Any> get() = targets
        val scrollBackground: DisplayColorVariants? get() = scrollBackgroundColor

        // A vertical stack or a horizontal flow with its alignment; being sealed, a when over it
        // must cover both.
        sealed class ChildLayout {
            object LinearVertical : ChildLayout()
            data class FlowHorizontal(val alignment: FlowAlignment) : ChildLayout()
        }
    }

    /**
     * Text whose SpannableString and size come already measured. The first and last baseline
     * offsets travel with it, beside the optional firstBaseline.
     */
    data class Text(
        val backgroundColor: DisplayColorVariants,
        val id: String?,
        val firstBaseline: Double?,
        val font: FontDescriptor,
        val foregroundColor: DisplayColorVariants,
        val letterSpacing: Double,
        val lineHeightMultiplier: Double,
        val lineSpacing: Double,
        val midY: Boolean?,
        val padding: EdgeInsets,
        val positionSwitch: PositionSwitch?,
        val size: Size,
        val targets: List<Any>,
        val spannableString: SpannableString,
        val firstBaselineOffset: Double,
        val lastBaselineOffset: Double,
        val x: Double?,
        val y: Double?,
    ) : DisplayItem() {
        override val tapTargets: List<Any> get() = targets
    }

    data class Image(
        val backgroundColor: DisplayColorVariants,
        val content: ImageContent,
        val id: String?,
        val midY: Boolean?,
        val mode: ImageNode.Mode,
        val imageCrop: ImageNode.Crop,
        val padding: EdgeInsets,
        val positionSwitch: PositionSwitch?,
        val size: Size,
        val sizeParameters: Map<String, String>?,
        val targets: List<Any>,
        val x: Double?,
        val y: Double?,
    ) : DisplayItem() {
        override val tapTargets: List<Any> get() = targets

        /**
         * Either a URL to load or a drawable already at hand.
         */
        sealed class ImageContent {
            data class URL(val url: java.net.URL) : ImageContent()
            data class Image(val image: Drawable) : ImageContent()
        }
    }

    data class Rectangle(
        val background: Background,
        val id: String?,
        val midY: Boolean?,
        val positionSwitch: PositionSwitch?,
        val size: Size,
        val targets: List<Any>,
        val x: Double?,
        val y: Double?,
    ) : DisplayItem() {
        override val tapTargets: List<Any> get() = targets

        /**
         * Sealed, so a rectangle fills with exactly one of a color pair or a gradient.
         */
        sealed class Background {
            data class Color(val color: DisplayColorVariants) : Background()
            data class Gradient(val gradient: DisplayGradient) : Background()
        }
    }

    /** Takes the space left over in its parent's height, shared with the other spacers. */
    object Spacer : DisplayItem() {
        /**
         * A single shared object with no tap targets, so it can hold no per-use data.
         */
        override val tapTargets: List<Any> get() = emptyList()
    }
}

/** An action a tap target runs. */
class TapAction(val closure: () -> Unit)
