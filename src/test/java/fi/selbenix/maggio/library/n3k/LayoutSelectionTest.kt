/*
 * Checks the n3k layout pipeline on the stub asset pack's news_layouts.json and checks that a
 * malformed expression is refused when parsed. The first test wires the pieces by hand. Asset
 * access reads the spec, and a ScreenLayouter for a 700-wide view at density 1 decides the column
 * count. A MapNamespace of standard names serves as constants, and a LayoutSelector picks each
 * feed item's layout. Each layout's column span is then evaluated in a context whose "self.root"
 * is the screen, and the screen's layoutRows turns spans and heights into frames.
 */
package fi.selbenix.maggio.library.n3k

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.common.NormalClock
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.LayoutSpecificationException
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsFeed
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LayoutSelectionTest {
    /** The stub asset pack, found from the working directory upwards. */
    private fun stubAssetPack(): File {
        // Walks up from the working directory, so the test finds the pack whether it runs from the
        // module or from the project root. It fails once parentFile reaches null at the filesystem
        // root.
        var dir: File? = File(System.getProperty("user.dir")!!).absoluteFile
        while (dir != null) {
            val pack = File(dir, "stubs/data/assetpack")
            if (File(pack, "news_layouts.json").isFile) return pack
            dir = dir.parentFile
        }
        throw AssertionError("stubs/data/assetpack/news_layouts.json not found")
    }

    /**
     * The image height is half the width, so 1200 gives 600 and the default 0 gives no image. The
     * shared listGroupTitle makes ItemInfo.fromFeed put a title item before the articles.
     */
    private fun article(id: String, imageWidth: Int = 0) = NewsArticle().apply {
        publisherId = id
        this.imageWidth = imageWidth
        imageHeight = imageWidth / 2
        listGroupTitle = "Top stories"
    }

    @Test
    fun aFeedsItemsGetTheStubLayoutsAndColumns() {
        val displayMetrics = ApplicationProvider.getApplicationContext<Application>().resources.displayMetrics
        val assetAccess = AssetAccess.newCachingWithAssetPack(AssetPack(stubAssetPack().path, displayMetrics, displayMetrics.density))
        val spec = LayoutSpecification.parse(assetAccess.text("news_layouts.json")!!)
        val viewInfo = ViewInfo(width = 700.0, density = 1.0)
        val screen = ScreenLayouter(spec.screen, viewInfo)
        val scaler = ValueScaler(viewInfo.density)
        val log = StylingLog()
        val fonts = Fonts(spec.fonts)
        val dateFormatters = DateFormatters(spec.dateFormats, NormalClock())
        val context = DefaultContext(assetAccess, dateFormatters, fonts, scaler, EmptyNamespace, TypefaceMetrics())
        val constants = MapNamespace(
            makeStandardNames(assetAccess, dateFormatters, fonts, FunctionEnvironment(NormalClock()), log, spec, scaler, screen, TypefaceMetrics(), screen.backgroundColor)
        )
        val selector = LayoutSelector(spec, log, LayoutSelectorFunction(context), screen)

        // The feed's group title comes first, as a title item.
        val items = ItemInfo.fromFeed(NewsFeed("Front", arrayOf(article("lead", imageWidth = 1200), article("left"), article("right"))))
        // The cast fails the test if the selector returns any other kind of selection.
        val layouts = items.map { (selector.layout(it, constants) as SelectedLayout.Layout).itemLayout }
        assertEquals(listOf("title", "lead", "article", "article"), layouts.map { it.name })

        // 700 dp holds two columns of at least 300 dp; full-width layouts span both.
        assertEquals(2, screen.columns)
        // Binding "self" to a map with "root" lets column span expressions refer to the screen,
        // for example to span all its columns.
        val itemContext = DefaultContext(assetAccess, dateFormatters, fonts, scaler, SplitNamespace(constants, mapOf("self" to mapOf("root" to screen))), TypefaceMetrics())
        val spans = layouts.map { forceAsDouble(requireEvaluate(it.content.columnSpan, itemContext)).toInt() }
        assertEquals(listOf(2, 2, 1, 1), spans)
        // Heights 40, 300, 80 and 100 go with spans 2, 2, 1 and 1. The title sits at y 0 and the
        // lead at y 40. The two articles share the row at y 340 (40 + 300), the second at x 350,
        // half of 700.
        val rows = screen.layoutRows(spans.zip(listOf(40.0, 300.0, 80.0, 100.0))) { Size(0.0, it) }
        assertEquals(
            listOf(listOf(0.0 to 0.0), listOf(0.0 to 40.0), listOf(0.0 to 340.0, 350.0 to 340.0)),
            rows.map { row -> row.map { (_, frame) -> frame.x to frame.y } }
        )
    }

    @Test(expected = LayoutSpecificationException::class)
    fun aLayoutsFileWithABadExpressionIsRejected() {
        // "1 +" is an incomplete expression, so parsing must throw LayoutSpecificationException.
        LayoutSpecification.parse("""{"layouts": [{"name": "a", "content": {"height": "1 +"}}]}""")
    }
}
