/*
 * Names a related list through display_name and holds its book IDs, each list element decoded with
 * GuidSerializer.
 */
package fi.selbenix.booklibraryui.metadata

import fi.selbenix.common.Guid
import fi.selbenix.common.GuidSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RelatedBookList(
    @SerialName("display_name") val displayName: String,
    val books: List<@Serializable(with = GuidSerializer::class) Guid>,
) : java.io.Serializable
