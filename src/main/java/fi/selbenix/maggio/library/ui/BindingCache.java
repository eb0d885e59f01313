/*
 * Holds one process-wide ViewStateCache for miniplayer view bindings, reached through the INSTANCE
 * singleton; the private constructor prevents any other instance.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding;
import fi.selbenix.common.ViewStateCache;

public final class BindingCache {
    public final static BindingCache INSTANCE = new BindingCache();

    private BindingCache() {
    }

    /**
     * Static, so every caller of getMiniplayer gets this same shared cache.
     */
    private static final ViewStateCache<BooklibraryuiMiniplayerBinding> miniplayer = new ViewStateCache();

    public final ViewStateCache<BooklibraryuiMiniplayerBinding> getMiniplayer() {
        return miniplayer;
    }
}
