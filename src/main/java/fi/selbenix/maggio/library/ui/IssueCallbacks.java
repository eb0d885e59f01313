/*
 * Lets a host activity receive an opened issue or a chosen bookmarked page.
 */
package fi.selbenix.maggio.library.ui;

import android.view.View;

import fi.selbenix.editions.internal.catalog.CatalogEntry;

public interface IssueCallbacks {
    void onBookmarkSelected(String issueGuid, int page);

    void onIssueSelected(CatalogEntry entry, View view);
}
