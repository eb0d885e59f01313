/*
 * Holds the current asset pack with an asset access that caches reads from it. Each injected pack
 * is also published through a BehaviorSubject, so a late subscriber still receives the latest
 * pack.
 */
package fi.selbenix.maggio.library.assetpacks

import fi.selbenix.maggio.library.n3k.AssetAccess
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.BehaviorSubject

class AssetPackSource {
    private val assetPackSubject = BehaviorSubject.create<AssetPack>()

    var assetPack: AssetPack? = null
        private set

    val assetPackObservable: Observable<AssetPack>
        get() = assetPackSubject

    var cachingAssetAccess: AssetAccess? = null
        private set

    fun injectAssetPack(assetPack: AssetPack) {
        // Both fields are set before onNext, so a subscriber that reads them while being notified
        // sees the new pack.
        this.assetPack = assetPack
        this.cachingAssetAccess = AssetAccess.newCachingWithAssetPack(assetPack)
        assetPackSubject.onNext(assetPack)
    }
}
