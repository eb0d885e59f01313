/*
 * For one TocEntry, maps an optional URI to a Single of a tuple holding the entry's media item,
 * the cache data source factory, the DRM session manager factory and that URI.
 */
package fi.selbenix.booklibraryui.audiobooks

import androidx.media3.datasource.DataSource

import fi.selbenix.booklibraryui.Provider
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.utils.Tuple4
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.SingleSource

class PrepareTocEntryFunction(
  private val tocEntry: TocEntry,
) : Function1<Optional<String>, SingleSource<out Tuple4<MediaItemWrapper, DataSource.Factory, DrmSessionManagerFactory, Optional<String>>>> {

  /**
   * The media item is looked up by the entry's guid and uri.value, while Single.just passes the
   * given URI through as the tuple's fourth element.
   */
  override fun invoke(
    uri: Optional<String>,
  ): SingleSource<out Tuple4<MediaItemWrapper, DataSource.Factory, DrmSessionManagerFactory, Optional<String>>> =
    Singles.zipToTuple(
      Provider.mediaItemProvider.single.flatMap { it.mediaItem(tocEntry.guid, uri.value) },
      Provider.cacheDataSourceFactory.single,
      Provider.drmSessionManagerFactory.single,
      Single.just(uri),
    )
}
