package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.interfaces.Clock
import fi.selbenix.maggio.library.news.NewsArticleDateFormatting

/**
 * Makes the drivers that lay out feeds: one for each layout specification, asset pack and view
 * (width, density, color mode), sharing the app-wide services given here.
 */
class DriverFactory(
    val articleDateFormatter: NewsArticleDateFormatting,
    val clock: Clock,
    val analyticsData: Any?,
    val typefaceMetrics: TypefaceMetrics,
    val savedArticles: SavedArticles,
    val sharedStateStorage: Any?,
    val sdkIntegrations: SDKIntegrations = SDKIntegrations(),
) {
    fun makeDriver(layoutSpec: LayoutSpecification, assetAccess: AssetAccess, viewInfo: ViewInfo): Driver {
        val log = StylingLog()
        val scaler = ValueScaler(viewInfo.density, viewInfo.fontScale)
        val screenLayouter = ScreenLayouter(layoutSpec.screen, viewInfo)
        val sizeCalculator = SizeCalculator.make(
            analytics = Analytics(analyticsData),
            articleDateFormatter = articleDateFormatter,
            assetAccess = assetAccess,
            dateFormatters = DateFormatters(layoutSpec.dateFormats, clock),
            functionEnvironment = FunctionEnvironment(clock),
            layoutSpec = layoutSpec,
            log = log,
            scaler = scaler,
            screenLayouter = screenLayouter,
            sharedState = SharedState(sharedStateStorage),
            typefaceMetrics = typefaceMetrics,
            viewInfo = viewInfo,
            savedArticles = savedArticles,
            sdkIntegrations = sdkIntegrations,
        )
        return Driver(sizeCalculator, screenLayouter, ItemPositioner(screenLayouter.makeRounder()))
    }
}

/**
 * Lays out a feed's items for one view: sizes each item with its layout, then puts the items in
 * the screen's column grid. Item heights changed from outside (a loaded banner ad) replace the
 * laid-out height of the item at that row and position.
 */
class Driver(
    val sizeCalculator: SizeCalculator,
    val screenLayouter: ScreenLayouter,
    private val positioner: ItemPositioner,
) {
    fun layout(
        items: List<ItemInfo>,
        modifiers: StylingLayoutModifiers = StylingLayoutModifiers.empty,
        heightOverrides: Map<Pair<Int, Int>, Double> = emptyMap(),
    ): LayoutOutput {
        val sizedItems = sizeCalculator.displayItems(items, modifiers)
        val positioned = sizedItems.map { sized ->
            sized to positioner.position(sized.styling, screenLayouter.availableWidth(sized.styling.layoutLevel))
        }
        val sticky = positioned.firstOrNull { it.first.styling.sticky != null }
        // A sticky item stays in the flow only when it reserves its space there.
        val flowing = positioned.filter { it !== sticky || sticky.first.styling.sticky?.reserveSpace == true }

        var rows = screenLayouter.layoutRows(flowing.map { it.first.styling.layoutLevel to it }) { it.second.frame.size }
        if (heightOverrides.isNotEmpty()) {
            rows = screenLayouter.layoutRows(
                rows.flatMapIndexed { row, items ->
                    items.mapIndexed { index, (item, _) ->
                        val height = heightOverrides[row to index]
                        val positionedItem = height?.let { item.second.copy(frame = item.second.frame.copy(height = it)) } ?: item.second
                        item.first.styling.layoutLevel to (item.first to positionedItem)
                    }
                }
            ) { it.second.frame.size }
        }
        val positionedRows = rows.map { row ->
            row.map { (item, frame) -> ListPositionedItem.make(item.first, item.second.copy(frame = frame)) }
        }
        val anchors = positionedRows.flatten().flatMap { anchors(it.positionedItem.displayItem) }.toSet()
        return LayoutOutput(
            anchors = anchors,
            backgroundColor = screenLayouter.backgroundColor,
            positionedItems = positionedRows,
            stickyItem = sticky?.let { (item, positionedItem) -> ListPositionedItem.make(item, positionedItem) },
        )
    }

    private fun anchors(item: DisplayItem): List<String> = when (item) {
        is DisplayItem.Styling -> listOfNotNull(item.anchor) + item.children.flatMap(::anchors)
        else -> emptyList()
    }
}
