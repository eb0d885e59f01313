package fi.selbenix.maggio.library.assetpacks

import fi.selbenix.rxjava.Observable

/**
 * Read access to the app's current asset pack, as [AssetPackSource] receives it.
 */
class AssetPackProvider(private val assetPackSource: AssetPackSource) {
    /** The current pack; null until the first one has been downloaded in this process. */
    val assetPack: AssetPack?
        get() = assetPackSource.assetPack

    /** The current pack and each later one. */
    fun getAssetPackObservable(): Observable<AssetPack> = assetPackSource.assetPackObservable
}
