/*
 * Resolves a section link's URL against `sectionBaseUrl` and presents a `News3000Fragment` for
 * that feed through the app's fragment presenter. A malformed URL, or no presenter yet, ends the
 * call without showing anything.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.util.UniversalLinkParserResult
import java.net.MalformedURLException
import java.net.URL

/**
 * Shows a section front a link names: the feed at the link's URL (relative to [sectionBaseUrl])
 * in a feed page presented over the tabs.
 */
class NewsSectionOpener(private val sectionBaseUrl: String) {

    fun openSection(sectionFrontUrl: UniversalLinkParserResult.SectionFrontUrl, source: NavigationSource) {
        val feedUrl = try {
            // Relative links resolve against the base: a base ending in ".../feeds/" and the link
            // "sport" give ".../feeds/sport". An absolute link URL replaces the base.
            URL(URL(sectionBaseUrl), sectionFrontUrl.url).toString()
        } catch (e: MalformedURLException) {
            Log.warn("Section URL ${sectionFrontUrl.url} is not a URL: $e")
            return
        }
        val presenter = Provider.fragmentPresenter.value ?: return
        // Names the section by the link's title, else by the source's section front id, else by an
        // empty string.
        val sectionName = sectionFrontUrl.title ?: (source as? NavigationSource.SectionFront)?.sectionFrontId ?: ""
        val fragment = News3000Fragment.newInstance(
            position = 0,
            newsFeedClientConfiguration = NewsFeedClientConfiguration(feedUrl),
            groupId = SECTION_GROUP_ID,
            section = sectionName,
            dynamicContent = true,
        )
        // The tag includes the feed URL, so it differs from one section to another.
        presenter.presentFragment(fragment, "section $feedUrl")
    }

    private companion object {
        const val SECTION_GROUP_ID = "section-url"
    }
}
