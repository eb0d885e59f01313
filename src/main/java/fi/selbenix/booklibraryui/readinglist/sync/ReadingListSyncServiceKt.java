/*
 * Merges sync edits into a reading list's items. ACTIVE edits become additions, items carrying the
 * content guid and change time. REMOVED edits become removals, a list of guids. The existing items
 * plus additions are then filtered against removals, deduplicated by guid and sorted by the guid's
 * string form.
 */
package fi.selbenix.booklibraryui.readinglist.sync;

import kotlin.comparisons.ComparisonsKt;

import fi.selbenix.booklibraryui.model.ReadingList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class ReadingListSyncServiceKt {
    /**
     * Edits whose state is null, as NewStateParser yields for unknown strings, fall into neither
     * list and change nothing. A null reading list, or one with null items, gives an empty result
     * even when there are additions, because the merge needs the existing items as its base.
     */
    public static final List<ReadingListItem> mergeReadingListEdits(List<IdentifiedReadingListEdit> edits, ReadingList readingList) {
        List additions;
        List removals;
        Iterable items;
        List merged = null;
        // Null edits act as an empty list for both passes.
        if (edits != null) {
            Iterable iterable = edits;
            Collection active = new ArrayList();
            Iterator it = iterable.iterator();
            while (it.hasNext()) {
                Object next = it.next();
                if (((IdentifiedReadingListEdit) next).getEdit().getNewState() == ReadingListEdit.NewState.ACTIVE) {
                    active.add(next);
                }
            }
            Iterable<IdentifiedReadingListEdit> activeEdits = (List) active;
            // Presized with the filtered list's size; the 10 is only used for an Iterable without
            // a known size.
            Collection added = new ArrayList(CollectionsKt.collectionSizeOrDefault(activeEdits, 10));
            for (IdentifiedReadingListEdit edit : activeEdits) {
                added.add(new ReadingListItem(edit.getEdit().getContentGuid(), edit.getEdit().getChangedAt()));
            }
            additions = (List) added;
        } else {
            additions = CollectionsKt.emptyList();
        }
        if (edits != null) {
            Iterable iterable = edits;
            Collection removed = new ArrayList();
            Iterator it = iterable.iterator();
            while (it.hasNext()) {
                Object next = it.next();
                if (((IdentifiedReadingListEdit) next).getEdit().getNewState() == ReadingListEdit.NewState.REMOVED) {
                    removed.add(next);
                }
            }
            Iterable<IdentifiedReadingListEdit> removedEdits = (List) removed;
            Collection removedGuids = new ArrayList(CollectionsKt.collectionSizeOrDefault(removedEdits, 10));
            for (IdentifiedReadingListEdit edit : removedEdits) {
                removedGuids.add(edit.getEdit().getContentGuid());
            }
            removals = (List) removedGuids;
        } else {
            removals = CollectionsKt.emptyList();
        }
        // Removal beats addition regardless of order or timestamps: ACTIVE A plus REMOVED A drops
        // A, and it also drops an A already in the list. distinctBy keeps the first item per guid,
        // so an existing item keeps its own time over a re-added one, and among duplicate
        // additions the earliest in the edit list wins. Example: items [A at t1] with edits
        // [ACTIVE B t2, ACTIVE A t3, REMOVED C] gives [A at t1, B at t2].
        if (readingList != null && (items = readingList.getItems()) != null) {
            // Existing items plus additions, without removed ones, unique by guid, sorted by guid.
            merged = CollectionsKt.sortedWith(CollectionsKt.distinctBy(CollectionsKt.filterNot(CollectionsKt.plus((Collection) items, (Iterable) additions), new Function1<ReadingListItem, Boolean>() {
                @Override
                public final Boolean invoke(ReadingListItem item) {
                    // removals is a List, so each check is a linear scan over the removed guids.
                    return Boolean.valueOf(removals.contains(item.getGuid()));
                }
            }), new Function1<ReadingListItem, Object>() {
                @Override
                public final Object invoke(ReadingListItem item) {
                    return item.getGuid();
                }
            }), new Comparator() {
                @Override // java.util.Comparator
                public final int compare(Object first, Object second) {
                    // Compares guid strings lexicographically and case-sensitively, not by any
                    // ordering on Guid itself.
                    return ComparisonsKt.compareValues(((ReadingListItem) first).getGuid().toString(), ((ReadingListItem) second).getGuid().toString());
                }
            });
        }
        // Null only when the reading list or its items were null.
        if (merged == null) {
            return CollectionsKt.emptyList();
        }
        return merged;
    }
}
