/*
 * Serializable pair of an identifier and its type, readable from JSON and also Java-serializable.
 */
package fi.selbenix.booklibraryui.metadata

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.io.Serializable as JavaSerializable

@Serializable data class ExternalId(
    @SerialName("identifier_type") val identifierType: String,
    val identifier: String
) : JavaSerializable
