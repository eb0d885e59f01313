/*
 * Gives two factories for the playlist request body that differ only in previousRevision: null for
 * a new playlist, the caller's revision for an edit. The cover URL serializes under coverImageURL.
 */
package fi.selbenix.booklibraryui.playlists

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Guid
import java.net.URL

/**
 * Request body for creating and editing playlists
 */
data class PlaylistEdit(
	val tracks: List<Guid>,
	val name: String,
	val description: String?,
	@field:SerializedName("coverImageURL")
	val coverImageUrl: URL?,
	val previousRevision: Int?
) {
	companion object {
		/**
		 * Description and cover default to null when omitted.
		 */
		fun new(tracks: List<Guid>, name: String, description: String? = null, coverImageUrl: URL? = null): PlaylistEdit {
			return PlaylistEdit(
				tracks = tracks,
				name = name,
				description = description,
				coverImageUrl = coverImageUrl,
				previousRevision = null
			)
		}

		/**
		 * previousRevision is required here, which is what separates an edit from a creation.
		 */
		fun edit(tracks: List<Guid>, name: String, previousRevision: Int, description: String? = null, coverImageUrl: URL? = null): PlaylistEdit {
			return PlaylistEdit(
				tracks = tracks,
				name = name,
				description = description,
				coverImageUrl = coverImageUrl,
				previousRevision = previousRevision
			)
		}
	}
}
