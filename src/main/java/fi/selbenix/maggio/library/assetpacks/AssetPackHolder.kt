package fi.selbenix.maggio.library.assetpacks

import android.graphics.Typeface
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.Provider
import java.util.concurrent.ConcurrentHashMap

/**
 * The app's current asset pack, for code that has no [AssetPackProvider] at hand.
 */
object AssetPackHolder {
    /** Null until the first pack has been downloaded in this process. */
    val assetPack: AssetPack?
        @JvmName("currentAssetPack")
        get() = Provider.static.assetPackProvider.assetPack

    fun getAssetPack(): AssetPack? = assetPack
}

private val typefaces = ConcurrentHashMap<String, Typeface>()

/**
 * The font of the current asset pack whose file this string names; null when there is no pack or
 * no such font in it.
 */
fun String.typeface(): Typeface? {
    val path = AssetPackHolder.assetPack?.getFilePath(this) ?: return null
    typefaces[path]?.let { return it }
    return try {
        Typeface.createFromFile(path).also { typefaces[path] = it }
    } catch (e: RuntimeException) {
        Log.warn("Could not load the font $this from the asset pack")
        null
    }
}
