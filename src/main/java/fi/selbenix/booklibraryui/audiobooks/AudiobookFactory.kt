/*
 * Builds Audiobook objects that share the factory's track store and cover image store.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Guid
import fi.selbenix.common.Log

class AudiobookFactory(private val trackStore: TrackStore, private val coverImageStore: CoverImageStore) {

  fun audiobookFromTracks(
    tracks: List<Track>,
    album: Album,
  ): Audiobook? {
    if (tracks.isEmpty()) {
      Log.warn { "No tracks given." }
      return null
    }

    // The album's guid becomes the audiobook's guid, and loadState runs before the audiobook is
    // returned.
    return Audiobook(album.guid, tracks, album, trackStore, coverImageStore)
      .also(Audiobook::loadState)
  }

  /**
   * Tracks and album stay null and no state is loaded here.
   */
  fun newAudiobook(guid: Guid): Audiobook =
    Audiobook(
      guid,
      null,
      null,
      trackStore,
      coverImageStore,
    )
}
