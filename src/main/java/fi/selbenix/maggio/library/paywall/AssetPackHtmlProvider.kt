package fi.selbenix.maggio.library.paywall

import fi.selbenix.maggio.library.assetpacks.AssetPackSource
import java.io.File

/**
 * Finds the purchase flow's HTML pages in the current asset pack. [mraidFile] gives the ads SDK's
 * MRAID script file the pages use, when an ad manager is there.
 */
class AssetPackHtmlProvider(
    private val assetPackSource: AssetPackSource,
    private val mraidFile: () -> File?,
) {
    val hasAssetPack: Boolean
        get() = assetPackSource.assetPack != null

    /** The page's file, or null when there is no asset pack or the pack lacks the page. */
    fun file(htmlFile: AssetPackHtmlFile): File? =
        assetPackSource.assetPack?.getFilePath(htmlFile.relativePath)?.let(::File)

    /** The folder of the page within the asset pack ("" for the pack's top folder). */
    fun relativeAssetParent(htmlFile: AssetPackHtmlFile): String? =
        file(htmlFile)?.let { File(htmlFile.relativePath).parent.orEmpty() }

    val paywallScreenFile: File?
        get() = file(AssetPackHtmlFile.PaywallScreen)

    val signInScreenFile: File?
        get() = file(AssetPackHtmlFile.SignInScreen)

    val mraidScriptFile: File?
        get() = mraidFile()
}
