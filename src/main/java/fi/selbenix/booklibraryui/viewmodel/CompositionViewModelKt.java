/*
 * Builds view-model items for composition members. itemFromMember resolves the member's book or
 * playlist through the composition model and picks a list name and description. It converts the
 * member's color strings to ARGB integers and packs everything into a CompositionViewModel.Item,
 * or returns null when the member has nothing to show. allowDarkMode reads a boolean resource
 * flag.
 */
package fi.selbenix.booklibraryui.viewmodel;

import android.content.Context;

import fi.selbenix.booklibraryui.R;
import fi.selbenix.booklibraryui.extensions.StringExtensionsKt;
import fi.selbenix.booklibraryui.feed.CompositionMember;
import fi.selbenix.booklibraryui.feed.CompositionModel;
import fi.selbenix.booklibraryui.metadata.Metadata;
import fi.selbenix.common.Guid;
import fi.selbenix.common.extensions.StringKt;

import java.util.List;

public final class CompositionViewModelKt {
    /**
     * Reads the value from resources, so it can differ per resource configuration of the given
     * context.
     */
    static final boolean allowDarkMode(Context context) {
        return context.getResources().getBoolean(R.bool.booklibraryui_temp_allow_dark_mode_in_compositions);
    }

    static final CompositionViewModel.Item itemFromMember(CompositionModel compositionModel, CompositionMember member, List<? extends Metadata> bookList, boolean isRecommendation) {
        String description;
        // The playlist id is the fallback, so a playlist is looked up through the same book(...)
        // call as a book; when both ids are null, book(...) receives null.
        Guid bookId = member.getBookId();
        if (bookId == null) {
            bookId = member.getPlaylistId();
        }
        Metadata book = compositionModel.book(bookId);
        Guid podcastId = member.getPodcastId();
        String linkUrl = member.getLinkUrl();
        // A member with no resolved book, no book list, no podcast and no link yields null instead
        // of an empty item.
        if (book != null || bookList != null || podcastId != null || linkUrl != null) {
            // HORIZONTAL members show their title as the list name; other styles use the dedicated
            // book list name.
            String bookListName = member.getStyle() == CompositionMember.Style.HORIZONTAL ? member.getTitle() : member.getBookListName();
            // Without a book the member's description is used as is. With a book, the book's
            // description replaces the member's whenever ifNotNullOrBlank gives null for it.
            if (book == null) {
                description = member.getDescription();
            } else {
                description = StringKt.ifNotNullOrBlank(member.getDescription());
                if (description == null) {
                    description = book.getDescription();
                }
            }
            String title = member.getTitle();
            // Each of the four colors follows the same rule: a string that ifNotNullOrBlank passes
            // through is converted with getHexToArgbInt, otherwise the color stays null.
            String colorHex = StringKt.ifNotNullOrBlank(member.getColor());
            Integer color = colorHex != null ? Integer.valueOf(StringExtensionsKt.getHexToArgbInt(colorHex)) : null;
            String textColorHex = StringKt.ifNotNullOrBlank(member.getTextColor());
            Integer textColor = textColorHex != null ? Integer.valueOf(StringExtensionsKt.getHexToArgbInt(textColorHex)) : null;
            String darkModeColorHex = StringKt.ifNotNullOrBlank(member.getDarkModeColor());
            Integer darkModeColor = darkModeColorHex != null ? Integer.valueOf(StringExtensionsKt.getHexToArgbInt(darkModeColorHex)) : null;
            String darkModeTextColorHex = StringKt.ifNotNullOrBlank(member.getDarkModeTextColor());
            return new CompositionViewModel.Item(title, bookListName, description, member.getImageUrl(), color, textColor, darkModeColor, darkModeTextColorHex != null ? Integer.valueOf(StringExtensionsKt.getHexToArgbInt(darkModeTextColorHex)) : null, bookList, book, member.getStyle(), member.getLinkIcon(), null, Boolean.valueOf(isRecommendation), null, podcastId, linkUrl, member.getLinkText(), 20480, null);
        }
        return null;
    }
}
