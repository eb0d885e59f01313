/*
 * Reads named files of an asset pack as bytes, text, drawables and typefaces for the layout
 * engine. The caching implementation turns each name into a path through the pack. It ignores
 * names that don't lead to an existing regular file. It keeps each kind of result in its own
 * concurrent map, so a repeat lookup skips the disk.
 */
package fi.selbenix.maggio.library.n3k

import android.content.res.Resources
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import fi.selbenix.maggio.library.assetpacks.AssetPack
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Reads the asset pack's files for the layout engine: the layouts file, images and fonts.
 */
interface AssetAccess {
    /**
     * Null when the name has no file; text decodes these same bytes as UTF-8.
     */
    fun data(name: String): ByteArray?

    fun text(name: String): String? = data(name)?.toString(Charsets.UTF_8)

    fun drawable(name: String): Drawable?

    fun typeface(name: String): Typeface?

    companion object {
        /** Caches what it has read, so a pack's file is read once. */
        fun newCachingWithAssetPack(assetPack: AssetPack): AssetAccess = CachingAssetAccess(assetPack::getFilePath)
    }
}

private class CachingAssetAccess(private val filePath: (String) -> String?) : AssetAccess {
    private val dataCache = ConcurrentHashMap<String, ByteArray>()
    private val drawableCache = ConcurrentHashMap<String, Drawable.ConstantState>()
    private val typefaceCache = ConcurrentHashMap<String, Typeface>()

    private fun file(name: String): File? = filePath(name)?.let(::File)?.takeIf { it.isFile }

    /**
     * Misses are not cached, so a name without a file is looked up on disk again at every call.
     */
    override fun data(name: String): ByteArray? = dataCache[name] ?: file(name)?.readBytes()?.also { dataCache[name] = it }

    override fun drawable(name: String): Drawable? {
        // A cached ConstantState yields a new Drawable each time, so callers don't share the
        // bounds or state of one drawable instance.
        drawableCache[name]?.let { return it.newDrawable() }
        val bitmap = file(name)?.let { BitmapFactory.decodeFile(it.absolutePath) } ?: return null
        val drawable = BitmapDrawable(Resources.getSystem(), bitmap)
        drawable.constantState?.let { drawableCache[name] = it }
        return drawable
    }

    override fun typeface(name: String): Typeface? = typefaceCache[name]
        ?: file(name)?.let { Typeface.createFromFile(it) }?.also { typefaceCache[name] = it }
}
