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
     * Applies edits to a reading list. ACTIVE edits become items stamped with their changedAt
     * time, and REMOVED edits drop every item with that guid. Null edits count as none. A null
     * list or null items gives an empty result, so edits alone never create a list.
     */
    public static final List<ReadingListItem> mergeReadingListEdits(List<IdentifiedReadingListEdit> list, ReadingList readingList) {
        List additions;
        List removals;
        Iterable items;
        List list2 = null;
        if (list != null) {
            Iterable iterable = list;
            Collection arrayList = new ArrayList();
            Iterator it = iterable.iterator();
            while (it.hasNext()) {
                Object next = it.next();
                if (((IdentifiedReadingListEdit) next).getEdit().getNewState() == ReadingListEdit.NewState.ACTIVE) {
                    arrayList.add(next);
                }
            }
            Iterable<IdentifiedReadingListEdit> iterable2 = (List) arrayList;
            Collection arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable2, 10));
            for (IdentifiedReadingListEdit identifiedReadingListEdit : iterable2) {
                arrayList2.add(new ReadingListItem(identifiedReadingListEdit.getEdit().getContentGuid(), identifiedReadingListEdit.getEdit().getChangedAt()));
            }
            additions = (List) arrayList2;
        } else {
            additions = CollectionsKt.emptyList();
        }
        if (list != null) {
            Iterable iterable3 = list;
            Collection arrayList3 = new ArrayList();
            Iterator it2 = iterable3.iterator();
            while (it2.hasNext()) {
                Object next2 = it2.next();
                if (((IdentifiedReadingListEdit) next2).getEdit().getNewState() == ReadingListEdit.NewState.REMOVED) {
                    arrayList3.add(next2);
                }
            }
            Iterable<IdentifiedReadingListEdit> iterable4 = (List) arrayList3;
            Collection arrayList4 = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable4, 10));
            for (IdentifiedReadingListEdit identifiedReadingListEdit2 : iterable4) {
                arrayList4.add(identifiedReadingListEdit2.getEdit().getContentGuid());
            }
            removals = (List) arrayList4;
        } else {
            removals = CollectionsKt.emptyList();
        }
        // Removal wins over addition: a guid with both an ACTIVE and a REMOVED edit is left out,
        // whatever the edit order. Existing items come before additions, so when a guid is in
        // both, distinctBy keeps the existing item and its timestamp. Among duplicate additions,
        // the first edit wins.
        if (readingList != null && (items = readingList.getItems()) != null) {
            // Existing items plus additions, without removed ones, unique by guid, sorted by guid.
            list2 = CollectionsKt.sortedWith(CollectionsKt.distinctBy(CollectionsKt.filterNot(CollectionsKt.plus((Collection) items, (Iterable) additions), new Function1<ReadingListItem, Boolean>() {
                @Override
                public final Boolean invoke(ReadingListItem item) {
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
                    // Orders by the guid's string form, so the order is lexicographic and has
                    // nothing to do with change time.
                    return ComparisonsKt.compareValues(((ReadingListItem) first).getGuid().toString(), ((ReadingListItem) second).getGuid().toString());
                }
            });
        }
        // Null only when the reading list or its items are null.
        if (list2 == null) {
            return CollectionsKt.emptyList();
        }
        return list2;
    }
}
