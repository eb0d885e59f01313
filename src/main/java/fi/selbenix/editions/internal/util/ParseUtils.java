/*
 * Small helpers for Gson: a fresh default Gson, whole-text parsing into a class, and reading an
 * int or string from a JsonReader with a fallback for JSON null.
 */
package fi.selbenix.editions.internal.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import fi.selbenix.common.Log;

import java.io.IOException;

public class ParseUtils {

    public static Gson newGson() {
        return new Gson();
    }

    @Nullable
    public static <T> T parseFromJSON(@NonNull String json, @NonNull Class<T> classOfT) {

        T entity;

        // Only IncompatibleClassChangeError is caught; malformed JSON still throws
        // JsonSyntaxException to the caller.
        try {
            entity = newGson().fromJson(json, classOfT);
        } catch (IncompatibleClassChangeError error) {
            Log.error(error);
            entity = null;
        }

        return entity;
    }

    public static int optInt(@NonNull JsonReader reader, int fallback) throws IOException {

        // The null token has to be consumed with nextNull so the reader moves past it; any other
        // token is read as an int, which throws if it cannot be read as one.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return fallback;
        } else {
            return reader.nextInt();
        }
    }

    @Nullable
    public static String optString(@NonNull JsonReader reader, @Nullable String fallback)
            throws IOException {

        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return fallback;
        } else {
            return reader.nextString();
        }
    }
}
