package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.assetpacks.AssetPack
import java.io.File

/** Reads the asset pack files that feed merging uses (merge scripts). */
class MergeAssetAccess private constructor(private val fileForName: (String) -> File?) {

    /** The text of the asset pack's file at [relativePath], or null when the pack has none. */
    fun readText(relativePath: String): String? =
        fileForName(relativePath)?.takeIf { it.isFile }?.readText(Charsets.UTF_8)

    companion object {
        fun newWithAssetPack(assetPack: AssetPack): MergeAssetAccess =
            MergeAssetAccess { name -> assetPack.getFilePath(name)?.let(::File) }
    }
}
