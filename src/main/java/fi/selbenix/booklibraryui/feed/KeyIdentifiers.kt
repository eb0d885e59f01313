/*
 * Carries one nullable AUDIO key under the same name for both Gson and kotlinx.serialization, and
 * is Java-Serializable.
 */
package fi.selbenix.booklibraryui.feed

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import kotlinx.serialization.SerialName

@kotlinx.serialization.Serializable
data class KeyIdentifiers(
    @SerializedName("AUDIO")
    @SerialName("AUDIO")
    val audio: String?
) : Serializable
