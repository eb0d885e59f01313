package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.maggio.library.assetpacks.AssetPackProvider
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.subjects.BehaviorSubject

/** A layout specification with the asset pack it came from (its images and fonts). */
data class LayoutSpecWithAssets(val layoutSpec: LayoutSpecification, val assetAccess: AssetAccess)

/**
 * Reads the news layouts file that the app config names ("news_layouts_asset") from each asset
 * pack the app gets, and offers the parsed specification. A pack without the file, or with one
 * that doesn't parse, keeps the previous specification.
 */
class LayoutSpecProvider(
    private val appConfig: AppConfig,
    private val assetPackProvider: AssetPackProvider,
) {
    private val subject = BehaviorSubject.create<LayoutSpecWithAssets>()
    private var subscription: Disposable? = null

    /** The latest specification; replayed to new subscribers. */
    val layoutSpecObservable: Observable<LayoutSpecWithAssets> get() = subject

    val current: LayoutSpecWithAssets? get() = subject.value

    fun init() {
        val assetName = appConfig.news3000Asset ?: run {
            Log.info("No news layouts asset in the app config")
            return
        }
        subscription = assetPackProvider.getAssetPackObservable().subscribe({ assetPack ->
            load(AssetAccess.newCachingWithAssetPack(assetPack), assetName)?.let(subject::onNext)
        }, { error ->
            Log.warn("Asset pack for news layouts failed: $error")
        })
    }

    companion object {
        fun load(assetAccess: AssetAccess, assetName: String): LayoutSpecWithAssets? {
            val text = assetAccess.text(assetName) ?: run {
                Log.warn("News layouts asset $assetName is not in the asset pack")
                return null
            }
            return try {
                LayoutSpecWithAssets(LayoutSpecification.parse(text), assetAccess)
            } catch (e: Exception) {
                Log.warn("News layouts asset $assetName is invalid: $e")
                null
            }
        }
    }
}
