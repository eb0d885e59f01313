/*
 * Wraps one of two deferred actions as a Runnable with two captured values. Id 0 hands a
 * JSONObject to a static KeyValueStore method together with the store. Any other id hands a
 * Bookmark to a static method of EditionBookmarksAdapter.BookmarkViewHolder together with the
 * holder.
 */
package fi.selbenix.common;

import fi.selbenix.maggio.library.bookmarks.Bookmark;
import fi.selbenix.maggio.library.ui.editions.bookmarks.EditionBookmarksAdapter;

import org.json.JSONObject;

// Shared lambda class; $r8$classId selects which lambda body runs.
public final class KeyValueStore$$ExternalSyntheticLambda0 implements Runnable {
    public final int $r8$classId;
    public final Object f$0;
    public final Object f$1;

    /**
     * The id is the second argument here, after the target, unlike the constructor of
     * IOUtils$$ExternalSyntheticLambda1, where it comes first.
     */
    public KeyValueStore$$ExternalSyntheticLambda0(Object target, int classId, Object argument) {
        this.$r8$classId = classId;
        this.f$0 = target;
        this.f$1 = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Casts are checked only when run() executes, so values of the wrong type for the id fail
        // then, not at construction.
        switch (this.$r8$classId) {
            case 0:
                KeyValueStore.$r8$lambda$21TtrJ6YElGbX_0PrFEzU5aZQL4((KeyValueStore) this.f$0, (JSONObject) this.f$1);
                return;
            default:
                EditionBookmarksAdapter.BookmarkViewHolder.$r8$lambda$bi3pId6vJAlMVjZihyi4x_9PyB0((EditionBookmarksAdapter.BookmarkViewHolder) this.f$0, (Bookmark) this.f$1);
                return;
        }
    }
}
