/*
 * Turns a composition model and the app config's extra categories into grouped category
 * descriptions, and publishes them through booksInCategories. Each app-content update fetches the
 * provider's categories composition, or an empty Optional when withComposition() is false. That
 * result is combined with the latest config, and update rebuilds the groups and stores the model.
 * categoriesForBook reads that stored model and returns null until a non-null model has arrived.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.feed.CompositionMember
import fi.selbenix.booklibraryui.feed.CompositionModel
import fi.selbenix.booklibraryui.feed.CompositionProvider
import fi.selbenix.common.Guid
import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.BehaviorSubject
import java.util.TreeMap

public class BookLibraryCategories(
    withComposition: () -> Boolean,
    private val compositionProvider: ProviderSingleWrapper<CompositionProvider>,
    appContentUpdated: Observable<Unit>,
) {
    /**
     * Set only by update for a non-null model and never cleared, so a later empty model leaves the
     * previous one in place.
     */
    private var categoryCompositionModel: CompositionModel? = null

    private val booksInCategoriesSubject: BehaviorSubject<BooksInCategories>
    val booksInCategories: CurrentValueObservable<BooksInCategories>

    init {
        val inputConfigObservable = Provider.bookLibraryAppconfig.observable

        // withComposition() is checked on each content update, so a change takes effect on the
        // next one; distinctUntilChanged drops a model equal to the previous emission.
        val categoryCompositionObservable = appContentUpdated.flatMap {
            compositionProvider.single.toObservable()
        }.flatMap { compositionProvider: CompositionProvider ->
            if (withComposition()) {
                compositionProvider.categoriesComposition().map { Optional(it) }.toObservable()
            } else {
                Single.just(Optional<CompositionModel>(null)).toObservable()
            }
        }.distinctUntilChanged()

        // combineLatest emits only once both sources have emitted, then again whenever either one
        // changes.
        val observables = Observable.combineLatest(
            inputConfigObservable,
            categoryCompositionObservable,
        ) { appconfig: Optional<BookLibraryAppconfig>, compositionModel: Optional<CompositionModel> ->
            val categories = appconfig.value?.extraCategories ?: emptyList()
            compositionModel to categories
        }
        observables.subscribeBy { (compositionModel, categories) ->
            update(compositionModel.value, categories)
        }.ignoreDisposable()

        booksInCategoriesSubject = BehaviorSubject.create()
        booksInCategories = CurrentValueObservable(booksInCategoriesSubject)
    }

    /**
     * Builds a map of group title to (display name to description), e.g. members titled "A", "A",
     * "" give one group "A" with two entries, and the untitled member is skipped.
     */
    private fun booksInCategoriesFromComposition(compositionModel: CompositionModel, extraCategories: List<BookLibraryAppconfig.Category>): BooksInCategories {
        val groups = mutableMapOf<String, MutableMap<String, CategoryDescription>>()

        val composition = compositionModel.composition

        // When any member has a group title, members without one are left out
        // and the extra categories are not added.
        val hasGroupTitles = composition.members.any { !it.groupTitle.isNullOrBlank() }

        for (member: CompositionMember in composition.members) {
            // Members without a list name, or naming a list missing from bookLists, add nothing.
            val bookListName = member.bookListName ?: continue
            val bookList = compositionModel.bookLists.find { it.name == bookListName }
                ?: continue

            val displayName = bookList.displayName ?: bookList.name

            // The third value is the list name with a leading underscore; extra categories at 91
            // use their name as it is.
            val description = CategoryDescription(
                displayName,
                bookList.name,
                "_${bookList.name}",
            )

            val groupTitle: String? = member.groupTitle

            if (hasGroupTitles && groupTitle.isNullOrBlank()) continue

            // Entries are keyed by display name, so a later member with the same display name in
            // the same group replaces the earlier one.
            groupFor(groups, groupTitle ?: "")[displayName] = description
        }

        // Here every member went into the "" group, so the extra categories land there too,
        // replacing any entry with the same display name.
        if (!hasGroupTitles) {
            val allKeys = groups.keys
            val firstGroupTitle = allKeys.firstOrNull()

            val group = groupFor(groups, firstGroupTitle ?: "")
            for (category in extraCategories) {
                group[category.displayName] =
                    CategoryDescription(category.displayName, category.name, category.name)
            }
        }

        // TreeMap orders the groups by title, while each inner map keeps insertion order.
        return BooksInCategories(TreeMap(groups))
    }

    private fun groupFor(
        groups: MutableMap<String, MutableMap<String, CategoryDescription>>,
        groupTitle: String
    ): MutableMap<String, CategoryDescription> =
        groups.getOrPut(groupTitle) { mutableMapOf() }

    private fun update(compositionModel: CompositionModel?, extraCategories: List<BookLibraryAppconfig.Category>) {
        if (compositionModel != null) {
            val s = booksInCategoriesFromComposition(compositionModel, extraCategories)
            categoryCompositionModel = compositionModel
            booksInCategoriesSubject.onNext(s)
        } else {
            // An empty result is published, but categoryCompositionModel keeps the last non-null
            // model.
            booksInCategoriesSubject.onNext(BooksInCategories.empty())
        }
    }

    /**
     * Returns the display name of each member's list that contains any of the guids; two members
     * naming the same list add that name twice.
     */
    public fun categoriesForBook(guids: Collection<Guid>): List<String>? {
        val compositionModel = categoryCompositionModel ?: return null
        val categories = mutableListOf<String>()
        for (member: CompositionMember in compositionModel.composition.members) {
            val bookListName = member.bookListName ?: continue
            val bookList = compositionModel.bookLists.find { it.name == bookListName }
            if (bookList != null && guids.any { guid -> bookList.books.contains(guid) }) {
                val displayName = bookList.displayName ?: bookList.name
                categories.add(displayName)
            }
        }
        return categories
    }
}
