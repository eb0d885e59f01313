package fi.selbenix.common.extensions

import android.content.SharedPreferences

/** Makes the changes of [block] in one editor and applies them (written to disk asynchronously). */
inline fun SharedPreferences.editAndApply(block: SharedPreferences.Editor.() -> Unit) {
    val editor = edit()
    editor.block()
    editor.apply()
}
