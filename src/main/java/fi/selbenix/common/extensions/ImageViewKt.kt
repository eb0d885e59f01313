package fi.selbenix.common.extensions

import android.content.res.ColorStateList
import android.widget.ImageView

/** Tints the image with the color in every state; null removes the tint. */
fun ImageView.setTintColorFromInt(color: Int?) {
    imageTintList = color?.let { ColorStateList.valueOf(it) }
}
