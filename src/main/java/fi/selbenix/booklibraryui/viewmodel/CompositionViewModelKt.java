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
     * Read from a resource boolean on each call, so the answer follows the context's resource
     * configuration.
     */
    static final boolean allowDarkMode(Context context) {
        return context.getResources().getBoolean(R.bool.booklibraryui_temp_allow_dark_mode_in_compositions);
    }

    /**
     * Builds the view item for one composition member. Returns null when there is no book, no book
     * list, no podcast and no link, because then there is nothing to show.
     */
    static final CompositionViewModel.Item itemFromMember(CompositionModel compositionModel, CompositionMember member, List<? extends Metadata> list, boolean z) {
        String description;
        // Falls back to the playlist id when there is no book id. If both are null, book() is
        // called with null.
        Guid bookId = member.getBookId();
        if (bookId == null) {
            bookId = member.getPlaylistId();
        }
        Metadata book = compositionModel.book(bookId);
        Guid podcastId = member.getPodcastId();
        String linkUrl = member.getLinkUrl();
        if (book != null || list != null || podcastId != null || linkUrl != null) {
            // Horizontal rows show the member title as the list name, and other styles use the
            // book list name.
            String bookListName = member.getStyle() == CompositionMember.Style.HORIZONTAL ? member.getTitle() : member.getBookListName();
            if (book == null) {
                description = member.getDescription();
            } else {
                // With a book, a blank or null member description falls back to the book's
                // description. Without a book, the member description is kept as is.
                description = StringKt.ifNotNullOrBlank(member.getDescription());
                if (description == null) {
                    description = book.getDescription();
                }
            }
            String title = member.getTitle();
            // Blank color strings count as absent and give null rather than being parsed.
            String ifNotNullOrBlank = StringKt.ifNotNullOrBlank(member.getColor());
            Integer valueOf = ifNotNullOrBlank != null ? Integer.valueOf(StringExtensionsKt.getHexToArgbInt(ifNotNullOrBlank)) : null;
            String ifNotNullOrBlank2 = StringKt.ifNotNullOrBlank(member.getTextColor());
            Integer valueOf2 = ifNotNullOrBlank2 != null ? Integer.valueOf(StringExtensionsKt.getHexToArgbInt(ifNotNullOrBlank2)) : null;
            String ifNotNullOrBlank3 = StringKt.ifNotNullOrBlank(member.getDarkModeColor());
            Integer valueOf3 = ifNotNullOrBlank3 != null ? Integer.valueOf(StringExtensionsKt.getHexToArgbInt(ifNotNullOrBlank3)) : null;
            String ifNotNullOrBlank4 = StringKt.ifNotNullOrBlank(member.getDarkModeTextColor());
            return new CompositionViewModel.Item(title, bookListName, description, member.getImageUrl(), valueOf, valueOf2, valueOf3, ifNotNullOrBlank4 != null ? Integer.valueOf(StringExtensionsKt.getHexToArgbInt(ifNotNullOrBlank4)) : null, list, book, member.getStyle(), member.getLinkIcon(), null, Boolean.valueOf(z), null, podcastId, linkUrl, member.getLinkText(), 20480, null);
        }
        return null;
    }
}
