package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.maggio.library.news.NewsListIndex
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.subjects.BehaviorSubject

/**
 * Lays out one feed view: once it has a layout specification (with its asset pack), the view's
 * size and the feed's items, every change to one of them (or to the saved articles, or an item's
 * height) lays the feed out again and emits the new output.
 */
class FeedStylingController(val driverFactory: DriverFactory) {
    private var layoutSpec: LayoutSpecification? = null
    private var assetAccess: AssetAccess? = null
    private var viewInfo: ViewInfo? = null
    private var items: List<ItemInfo>? = null
    private var modifiers: StylingLayoutModifiers = StylingLayoutModifiers.empty
    private var heightOverrides: Map<Pair<Int, Int>, Double> = emptyMap()
    private var driver: Driver? = null

    private val outputSubject = BehaviorSubject.create<LayoutOutput>()
    private val savedArticlesSubscription: Disposable = driverFactory.savedArticles.changes.skip(1).subscribe { layout() }

    /** Emits each new layout; replays the latest to new subscribers. */
    val layoutOutputObservable: Observable<LayoutOutput> get() = outputSubject

    val layoutOutput: LayoutOutput? get() = outputSubject.value

    fun setLayoutSpecification(layoutSpec: LayoutSpecification, assetAccess: AssetAccess) {
        this.layoutSpec = layoutSpec
        this.assetAccess = assetAccess
        driver = null
        layout()
    }

    /** A view of another size, density or color mode. */
    fun setViewInfo(viewInfo: ViewInfo) {
        if (viewInfo == this.viewInfo) return
        this.viewInfo = viewInfo
        driver = null
        heightOverrides = emptyMap()
        layout()
    }

    fun setItems(items: List<ItemInfo>) {
        this.items = items
        heightOverrides = emptyMap()
        layout()
    }

    /** The item at the index is height (dp) high from now on, e.g. a banner ad once loaded. */
    fun changeItemHeight(index: NewsListIndex, height: Double) {
        val key = index.row to index.item
        if (heightOverrides[key] == height) return
        heightOverrides = heightOverrides + (key to height)
        layout()
    }

    /** Lays the feed out now, if it has all it needs, and emits the output. */
    fun layout(): LayoutOutput? {
        val layoutSpec = layoutSpec ?: return null
        val assetAccess = assetAccess ?: return null
        val viewInfo = viewInfo ?: return null
        val items = items ?: return null
        val driver = driver ?: driverFactory.makeDriver(layoutSpec, assetAccess, viewInfo).also { driver = it }
        val output = driver.layout(items, modifiers, heightOverrides)
        outputSubject.onNext(output)
        return output
    }

    fun dispose() {
        savedArticlesSubscription.dispose()
    }
}

/** Makes a styling controller for each feed view, with the factory the app sets at start. */
class FeedStylingControllerProvider {
    private var factory: (() -> FeedStylingController)? = null

    fun setFactory(factory: () -> FeedStylingController) {
        this.factory = factory
    }

    fun make(): FeedStylingController = (factory ?: throw IllegalStateException("No feed styling controller factory set")).invoke()
}
