/*
 * Factory functions that build Android drawables in code, each call returning a new instance
 * configured from colors, pixel sizes and optional settings. The shape builders create a
 * GradientDrawable, apply only the options that are non-null and set the shape last. The container
 * builders (layer list, selector, clip and rotate) wrap drawables made by the other builders.
 * Their layers or states come from DrawableItem values, whose state is one state attribute,
 * negated when the state must be absent.
 */
package fi.selbenix.booklibraryui.binding

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RotateDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.util.StateSet
import android.view.Gravity

import androidx.annotation.ColorInt
import androidx.core.content.res.ResourcesCompat

/**
 * mutate() gives this drawable its own state, so the tint does not carry over to other drawables
 * loaded from the same resource; the !! throws if the lookup yields null.
 */
internal fun bitmap(resources: Resources, resourceId: Int, tintColor: Int): Drawable =
    ResourcesCompat.getDrawable(resources, resourceId, null)!!.mutate().also {
        it.setTintList(ColorStateList.valueOf(tintColor))
    }

/**
 * ClipDrawable reveals a share of the width set by its level: level 0 shows nothing, 10000 shows
 * everything, and 5000 shows the left half, anchored left whatever the layout direction.
 */
@SuppressLint("RtlHardcoded")
internal fun clip(drawable: Drawable) =
    ClipDrawable(drawable, Gravity.LEFT, ClipDrawable.HORIZONTAL)

internal fun color(color: Int) = ColorDrawable(color)

internal fun gradient(
    orientation: GradientDrawable.Orientation,
    @ColorInt startColor: Int,
    @ColorInt endColor: Int,
    gradientType: Int,
) =
    GradientDrawable().also {
        it.orientation = orientation
        it.colors = intArrayOf(startColor, endColor)
        it.gradientType = gradientType
    }

/**
 * Layers are drawn in argument order, the first at the bottom, and ids are assigned by index.
 */
internal fun layerList(vararg layers: DrawableItem): LayerDrawable =
    LayerDrawable(Array(layers.size) { layers[it].drawable }).also { layerDrawable ->
        layers.forEachIndexed { index, layer ->
            layer.id?.let { layerDrawable.setId(index, it) }
            // setState acts on the whole LayerDrawable, so after the loop its state is that of the
            // last item, or the wildcard when that item has none.
            layer.state?.let { layerDrawable.setState(intArrayOf(it)) } ?: layerDrawable.setState(StateSet.WILD_CARD)
        }
    }

internal fun line(@ColorInt color: Int, width: Int, dashWidth: Float? = null, dashGap: Float? = null) =
    GradientDrawable().also {
        // A dashed stroke needs both dash values; if either is null the let chain yields null and
        // the elvis falls back to a solid stroke.
        dashWidth?.let { d ->
            dashGap?.let { g ->
                it.setStroke(width, color, d, g)
            }
        } ?: it.setStroke(width, color)
        it.shape = GradientDrawable.LINE
    }

internal fun oval(
    @ColorInt fillColor: Int? = null,
    @ColorInt strokeColor: Int? = null,
    strokeWidth: Int? = null,
): GradientDrawable =
    GradientDrawable().also {
        // The stroke is set only when both width and color are given; either one alone leaves no
        // stroke.
        fillColor?.let(it::setColor)
        strokeWidth?.let { s ->
            strokeColor?.let { c ->
                it.setStroke(s, c)
            }
        }
        it.shape = GradientDrawable.OVAL
    }

internal fun rectangle(
    @ColorInt fillColor: Int? = null,
    @ColorInt strokeColor: Int? = null,
    strokeWidth: Int? = null,
    cornerRadius: Float? = null,
): GradientDrawable =
    GradientDrawable().also {
        fillColor?.let(it::setColor)
        strokeWidth?.let { s ->
            strokeColor?.let { c ->
                it.setStroke(s, c)
            }
        }
        cornerRadius?.let(it::setCornerRadius)
        it.shape = GradientDrawable.RECTANGLE
    }

internal fun ring(
    thickness: Int? = null,
    @ColorInt strokeColor: Int? = null,
    strokeWidth: Int? = null,
    @ColorInt gradientColor: Int? = null,
) =
    GradientDrawable().also {
        // These setters exist only from API 29, so older devices draw the ring with default
        // thickness and inner radius. A ratio of 2.5 on a 100 px wide ring gives a 40 px inner
        // radius.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            thickness?.let(it::setThickness)
            it.setInnerRadiusRatio(2.5f)
        }
        // Equal start and end colors make the sweep gradient a single uniform color.
        gradientColor?.let { c ->
            it.orientation = GradientDrawable.Orientation.LEFT_RIGHT
            it.colors = intArrayOf(c, c)
            it.gradientType = GradientDrawable.SWEEP_GRADIENT
        }
        strokeWidth?.let { s ->
            strokeColor?.let { c ->
                it.setStroke(s, c)
            }
        }
        it.shape = GradientDrawable.RING
    }

/**
 * RotateDrawable maps level 0 to 10000 onto fromDegrees to toDegrees, so equal angles give a fixed
 * rotation.
 */
internal fun rotate(fromDegrees: Float, toDegrees: Float, drawable: Drawable) =
    RotateDrawable().also {
        it.fromDegrees = fromDegrees
        it.toDegrees = toDegrees
        it.drawable = drawable
    }

/**
 * The first item whose state matches wins, and a null state becomes the wildcard that matches
 * anything, so default items must come last.
 */
internal fun selector(vararg items: DrawableItem): StateListDrawable =
    StateListDrawable().also {
        items.forEach { item ->
            it.addState(item.state?.let { s -> intArrayOf(s) } ?: StateSet.WILD_CARD, item.drawable)
        }
    }

internal fun solid(@ColorInt color: Int) = GradientDrawable().apply { setColor(color) }
