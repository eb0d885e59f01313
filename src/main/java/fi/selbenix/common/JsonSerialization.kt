package fi.selbenix.common

import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.SerializersModuleBuilder

/**
 * The Json configuration shared by the app: keys the model does not know are skipped, so a
 * server may add fields.
 */
object JsonSerialization {
    val default: Json = Json {
        ignoreUnknownKeys = true
    }

    /** The default configuration with the given serializers module (contextual serializers). */
    fun create(module: SerializersModuleBuilder.() -> Unit): Json = Json(default) {
        serializersModule = SerializersModule(module)
    }
}
