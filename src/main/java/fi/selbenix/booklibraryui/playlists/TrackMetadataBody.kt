/*
 * Request body carrying track GUIDs, serialized under the key track_guids.
 */
package fi.selbenix.booklibraryui.playlists

import com.google.gson.annotations.SerializedName

import fi.selbenix.common.Guid

data class TrackMetadataBody(
    @SerializedName("track_guids") val trackGuids: List<Guid>,
)
