/*
 * Reads and writes ReadingListEdit.NewState as the JSON strings "active" and "removed" for Gson.
 * Unlike MediaTypeSerialization, deserialize never throws: null input and every unrecognised
 * string become a null state. mergeReadingListEdits then ignores such an edit, because it matches
 * neither state filter. serialize looks its branch up by ordinal in WhenMappings.
 */
package fi.selbenix.booklibraryui.readinglist.sync;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

public final class NewStateParser implements JsonDeserializer<ReadingListEdit.NewState>, JsonSerializer<ReadingListEdit.NewState> {

    /**
     * Same scheme as in MediaTypeSerialization: each ordinal maps to a fixed branch number, and a
     * constant absent at run time leaves slot 0.
     */
    public static final class WhenMappings {
        public static final int[] $EnumSwitchMapping$0;

        static {
            int[] iArr = new int[ReadingListEdit.NewState.values().length];
            try {
                iArr[ReadingListEdit.NewState.ACTIVE.ordinal()] = 1;
            } catch (NoSuchFieldError unused) {
            }
            try {
                iArr[ReadingListEdit.NewState.REMOVED.ordinal()] = 2;
            } catch (NoSuchFieldError unused2) {
            }
            $EnumSwitchMapping$0 = iArr;
        }
    }

    @Override // com.google.gson.JsonDeserializer
    public ReadingListEdit.NewState deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
        // A null element gives a null string, which Intrinsics.areEqual compares without failing,
        // so it falls through to the null return.
        String asString = jsonElement != null ? jsonElement.getAsString() : null;
        if (Intrinsics.areEqual(asString, "active")) {
            return ReadingListEdit.NewState.ACTIVE;
        }
        if (Intrinsics.areEqual(asString, "removed")) {
            return ReadingListEdit.NewState.REMOVED;
        }
        // Any other text, for example "Active" or "archived", also ends here, so callers get null
        // rather than a parse error.
        return null;
    }

    @Override // com.google.gson.JsonSerializer
    public JsonElement serialize(ReadingListEdit.NewState newState, Type type, JsonSerializationContext jsonSerializationContext) {
        // Null maps to -1 and returns null; a slot left at 0 throws NoWhenBranchMatchedException.
        int branch = newState == null ? -1 : WhenMappings.$EnumSwitchMapping$0[newState.ordinal()];
        if (branch != -1) {
            if (branch == 1) {
                return new JsonPrimitive("active");
            }
            if (branch == 2) {
                return new JsonPrimitive("removed");
            }
            throw new NoWhenBranchMatchedException();
        }
        return null;
    }
}
