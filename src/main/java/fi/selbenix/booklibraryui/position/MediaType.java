/*
 * Defines the two media kinds, EPUB and AUDIO, with an EnumEntries list built once when the class
 * loads.
 */
package fi.selbenix.booklibraryui.position;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum MediaType {
    EPUB,
    AUDIO;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
