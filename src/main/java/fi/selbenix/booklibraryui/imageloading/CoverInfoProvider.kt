package fi.selbenix.booklibraryui.imageloading

import fi.selbenix.booklibraryui.feed.AppContentProvider
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid
import fi.selbenix.common.IntSize
import fi.selbenix.common.promise.ProviderSingleWrapper

/**
 * The covers of items: an item's own cover, or for a track the cover of its album. A cover of
 * unknown size takes the list cover size.
 */
class CoverInfoProvider(
    private val appContentProvider: ProviderSingleWrapper<AppContentProvider>,
    private val listCoverSize: () -> IntSize,
) {
    fun coverInfoForMetadata(metadata: Metadata): CoverInfo {
        val url = metadata.coverUrl ?: return CoverInfo.empty
        if (metadata.coverWidth <= 0 || metadata.coverHeight <= 0) {
            val size = listCoverSize()
            return CoverInfo(url, size.width, size.height)
        }
        return CoverInfo(url, metadata.coverWidth, metadata.coverHeight)
    }

    fun coverInfoForTrack(guid: Guid): CoverInfo {
        val contentProvider = appContentProvider.get() ?: return CoverInfo.empty
        val albumGuid = contentProvider.albumTrack(guid)?.albumGuid ?: return CoverInfo.empty
        val album = contentProvider.albumMetadata(albumGuid) ?: return CoverInfo.empty
        return coverInfoForMetadata(album)
    }
}
