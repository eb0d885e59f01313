/*
 * Turns one NewsListDisplayConfiguration into ready-made NewsListCellStyle objects, one per cell
 * layout variant, so callers read finished styles from properties instead of reading
 * configuration. Every property is built eagerly when the factory is constructed. Each one calls
 * cellStyleFromConfig, which passes the colors, padding and asset across and converts each nested
 * TextViewStyleConfiguration through textViewStyleFromConfig. The display configuration itself is
 * not kept, and only the font name is read later, through a lambda that holds the nested text
 * configuration. Changes to any other configured value need a new factory to take effect.
 */
package fi.selbenix.maggio.library.news.styles

import android.content.Context
import fi.selbenix.maggio.library.model.TextViewStyleConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsListCellStyleConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsListDisplayConfiguration
import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle

class NewsListCellStyleFactory(
    newsListDisplayConfiguration: NewsListDisplayConfiguration,
    val context: Context,
) {
    /**
     * Property initializers run in declaration order after the constructor's context property has
     * been set, so textViewStyleFromConfig can already use context here. Each of these 21 calls
     * builds twelve TextViewStyle objects.
     */
    val compactCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.compactCellStyle)
    val regularCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.regularCellStyle)
    val bigSuperwideImageCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.bigSuperwideImageCellStyle)
    val bigSuperwideNoImageCellStyle =
        cellStyleFromConfig(newsListDisplayConfiguration.bigSuperwideNoImageCellStyle)
    val bigRegularImageCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.bigRegularImageCellStyle)
    val bigRegularNoImageCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.bigRegularNoImageCellStyle)
    val bigCompactImageCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.bigCompactImageCellStyle)
    val bigCompactNoImageCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.bigCompactNoImageCellStyle)
    val smallCompactCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.smallCompactCellStyle)
    val smallCompactNoImageCellStyle =
        cellStyleFromConfig(newsListDisplayConfiguration.smallCompactNoImageCellStyle)
    val smallRegularCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.smallRegularCellStyle)
    val smallSuperwideCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.smallSuperwideCellStyle)
    val featuredCompactCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.featuredCompactCellStyle)
    val featuredRegularCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.featuredRegularCellStyle)
    val featuredSuperwideCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.featuredSuperwideCellStyle)
    val smallGroupItemCompactCellStyle =
        cellStyleFromConfig(newsListDisplayConfiguration.smallGroupItemCompactCellStyle)
    val smallGroupItemRegularCellStyle =
        cellStyleFromConfig(newsListDisplayConfiguration.smallGroupItemRegularCellStyle)
    val smallGroupItemSuperwideCellStyle =
        cellStyleFromConfig(newsListDisplayConfiguration.smallGroupItemSuperwideCellStyle)
    val fullWidthTextItemCompactCellStyle =
        cellStyleFromConfig(newsListDisplayConfiguration.fullWidthTextItemCompactCellStyle)
    val fullWidthTextItemRegularCellStyle =
        cellStyleFromConfig(newsListDisplayConfiguration.fullWidthTextItemRegularCellStyle)
    val fullWidthTextItemSuperwideCellStyle =
        cellStyleFromConfig(newsListDisplayConfiguration.fullWidthTextItemSuperwideCellStyle)

    /**
     * Arguments are positional and must follow NewsListCellStyle's parameter order, and
     * configuration.backgroundColor becomes visualBackgroundColor. Swapping two Int arguments or
     * two TextViewStyle arguments would still compile but would style the wrong element.
     * firstRowPaddingTop passes through unchanged, so a configured Int.MIN_VALUE keeps the custom
     * first-row padding off.
     */
    private fun cellStyleFromConfig(configuration: NewsListCellStyleConfiguration): NewsListCellStyle {
        return NewsListCellStyle(
            configuration.backgroundColor,
            configuration.firstRowPaddingTop,
            configuration.sectionDividerBackgroundColor,
            configuration.featureBackgroundColor,
            textViewStyleFromConfig(configuration.feedTitleStyle),
            textViewStyleFromConfig(configuration.titleStyle),
            textViewStyleFromConfig(configuration.dateStyle),
            textViewStyleFromConfig(configuration.summaryStyle),
            textViewStyleFromConfig(configuration.kickerStyle),
            textViewStyleFromConfig(configuration.statusLabelStyle),
            textViewStyleFromConfig(configuration.statusLabelOverlayStyle),
            textViewStyleFromConfig(configuration.listGroupTitleStyle),
            textViewStyleFromConfig(configuration.listItemDateStyle),
            textViewStyleFromConfig(configuration.listItemTitleStyle),
            textViewStyleFromConfig(configuration.sectionDividerTitleStyle),
            textViewStyleFromConfig(configuration.bylineStyle),
            configuration.noAccessItemAsset,
        )
    }

    /**
     * fontName is wrapped in a lambda, so it is read from configuration each time the lambda runs
     * rather than once here. The other values are read once, at this call. Every style this
     * factory makes shares the factory's single context.
     */
    private fun textViewStyleFromConfig(configuration: TextViewStyleConfiguration): TextViewStyle {
        return TextViewStyle(
            { configuration.fontName },
            configuration.fontSize,
            configuration.lineHeightMode,
            configuration.color,
            configuration.uppercase,
            context,
        )
    }
}
