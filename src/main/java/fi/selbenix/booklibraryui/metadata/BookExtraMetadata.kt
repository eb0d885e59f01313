/*
 * Holds optional extra details about a book, decoded by kotlinx.serialization from keys that
 * differ from the property names, such as "pagecount" or "audiobook-isbn". It also implements
 * java.io.Serializable, so the same object can pass through Java serialization.
 */
package fi.selbenix.booklibraryui.metadata

import fi.selbenix.common.OptionalLenientIntSerializer
import java.io.Serializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable as KSerializable

/**
 * The kotlinx annotation is imported under an alias because its name clashes with
 * java.io.Serializable. Page count is decoded through OptionalLenientIntSerializer instead of the
 * default Int handling.
 */
@KSerializable
data class BookExtraMetadata(
    val category: String?,
    val language: String?,
    @SerialName("pagecount") @KSerializable(with = OptionalLenientIntSerializer::class) val pageCount: Int?,
    val description: String?,
    val translation: String?,
    @SerialName("audiobook-isbn") val audiobookIsbn: String?,
    @SerialName("published-year") val publishedYear: String?,
    @SerialName("audiobook-length") val audiobookLength: String?,
    @SerialName("audiobook-narrator") val audiobookNarrator: String?,
    @SerialName("bookreview-description") val bookreviewDescription: String?,
    @SerialName("articleid") val articleId: String?,
    @SerialName("is_podcast") val isPodcast: Boolean?,
    @SerialName("original-publication-date") val originalPublicationDate: String?,
) : Serializable
