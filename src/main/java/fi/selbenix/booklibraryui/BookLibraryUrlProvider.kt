/*
 * Answers URL lookups for the book library from the current configuration. Prefix URLs come from
 * the appconfig store's parsed config on each access, and the license URL comes from the shared
 * book library appconfig, so each is null until its config is available.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.audiobooks.ExternalUrlProvider
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.BooksConfig
import java.net.URL

class BookLibraryUrlProvider(
    private val appconfigStore: AppconfigStore<BooksConfig>,
) : ExternalUrlProvider {
    private val bookLibraryAppconfig = Provider.bookLibraryAppconfig

    internal val bookPrefixUrl: URL?
        get() = appconfigStore.appconfig?.bookPrefixUrl

    internal val playlistPrefixUrl: URL?
        get() = appconfigStore.appconfig?.playlistPrefixUrl

    internal val albumPrefixUrl: URL?
        get() = appconfigStore.appconfig?.albumPrefixUrl

    override val licenseUrl: URL?
        get() = bookLibraryAppconfig.value?.value?.licenseUrl
}
