/*
 * Converts MediaType to and from the JSON strings "epub" and "audio" as a Gson serializer and
 * deserializer pair. serialize picks its branch through the ordinal table in WhenMappings.
 * deserialize compares the string directly and rejects anything else with JsonParseException. Both
 * directions must be changed together when a constant is added.
 */
package fi.selbenix.booklibraryui.position;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import kotlin.NoWhenBranchMatchedException;

public final class MediaTypeSerialization implements JsonSerializer<MediaType>, JsonDeserializer<MediaType> {

    /**
     * Maps each constant's ordinal to a fixed branch number, so serialize does not depend on
     * declaration order. A constant missing at run time is skipped by the caught NoSuchFieldError
     * and its slot stays 0, which serialize turns into NoWhenBranchMatchedException.
     */
    public static final class WhenMappings {
        public static final int[] $EnumSwitchMapping$0;

        static {
            int[] iArr = new int[MediaType.values().length];
            try {
                iArr[MediaType.EPUB.ordinal()] = 1;
            } catch (NoSuchFieldError unused) {
            }
            try {
                iArr[MediaType.AUDIO.ordinal()] = 2;
            } catch (NoSuchFieldError unused2) {
            }
            $EnumSwitchMapping$0 = iArr;
        }
    }

    @Override // com.google.gson.JsonDeserializer
    public MediaType deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
        // Matching is exact and case-sensitive: "epub" gives EPUB, while "EPUB" or " epub" reach
        // the throw below with the offending text in the message.
        if (jsonElement != null) {
            String asString = jsonElement.getAsString();
            if (asString != null) {
                if (asString.equals("audio")) {
                    return MediaType.AUDIO;
                }
                if (asString.equals("epub")) {
                    return MediaType.EPUB;
                }
                throw new JsonParseException("Invalid media type string '" + asString + "'");
            }
        }
        // Reached only for a null element or a null string; the message then shows the element
        // itself.
        throw new JsonParseException("Invalid media type value '" + jsonElement + "'");
    }

    @Override // com.google.gson.JsonSerializer
    public JsonElement serialize(MediaType mediaType, Type type, JsonSerializationContext jsonSerializationContext) {
        // A null value maps to -1 and yields a null element instead of a JSON string.
        int branch = mediaType == null ? -1 : WhenMappings.$EnumSwitchMapping$0[mediaType.ordinal()];
        if (branch == -1) {
            return null;
        }
        if (branch == 1) {
            return new JsonPrimitive("epub");
        }
        if (branch != 2) {
            throw new NoWhenBranchMatchedException();
        }
        return new JsonPrimitive("audio");
    }
}
