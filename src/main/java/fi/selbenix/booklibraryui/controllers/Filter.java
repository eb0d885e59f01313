/*
 * Lists the filters offered for the book library and maps each one to a drawable and a string
 * resource id through two switches on this. Both switches cover all ten constants, so every filter
 * has both an image and a title.
 */
package fi.selbenix.booklibraryui.controllers;

import fi.selbenix.booklibraryui.R;

import kotlin.NoWhenBranchMatchedException;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Filter {
    ALL,
    AUDIOBOOKS,
    EBOOKS,
    CURRENTLY_READING,
    COMPLETED,
    DOWNLOADED,
    MUSIC,
    PLAYLISTS,
    PODCASTS,
    UPCOMING;

    /**
     * Built once from values(), so getEntries hands back the same read-only list in declaration
     * order on every call, without the array copy that values() makes.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final int getImageResourceId() {
        switch (this) {
            case ALL:
                return R.drawable.booklibraryui_filter_all;
            case AUDIOBOOKS:
                return R.drawable.booklibraryui_filter_audiobooks;
            // EBOOKS uses the books drawable, while its title below uses the epubs string.
            case EBOOKS:
                return R.drawable.booklibraryui_filter_books;
            case CURRENTLY_READING:
                return R.drawable.booklibraryui_filter_currently_reading;
            case COMPLETED:
                return R.drawable.booklibraryui_filter_completed;
            case DOWNLOADED:
                return R.drawable.booklibraryui_filter_downloaded;
            case MUSIC:
                return R.drawable.booklibraryui_filter_music;
            case PLAYLISTS:
                return R.drawable.booklibraryui_filter_playlists;
            case PODCASTS:
                return R.drawable.booklibraryui_filter_podcasts;
            case UPCOMING:
                return R.drawable.booklibraryui_filter_upcoming;
            // Not reached for the current constants; a constant added without a case here reaches
            // this branch and throws NoWhenBranchMatchedException at runtime.
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    public final int getTitleResourceId() {
        switch (this) {
            case ALL:
                return R.string.booklibraryui_filter_all;
            case AUDIOBOOKS:
                return R.string.booklibraryui_filter_audiobooks;
            case EBOOKS:
                return R.string.booklibraryui_filter_epubs;
            case CURRENTLY_READING:
                return R.string.booklibraryui_filter_currently_reading;
            case COMPLETED:
                return R.string.booklibraryui_filter_completed;
            case DOWNLOADED:
                return R.string.booklibraryui_filter_downloaded;
            case MUSIC:
                return R.string.booklibraryui_filter_music;
            case PLAYLISTS:
                return R.string.booklibraryui_filter_playlists;
            case PODCASTS:
                return R.string.booklibraryui_filter_podcasts;
            case UPCOMING:
                return R.string.booklibraryui_filter_upcoming;
            // Same rule as the image switch: each new constant needs a title case too, or
            // getTitleResourceId throws here.
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
