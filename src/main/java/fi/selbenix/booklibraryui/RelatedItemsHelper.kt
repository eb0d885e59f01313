/*
 * Builds horizontal book rows for related content and republishes the books a user taps in them.
 * populateRelatedContent decides whether to skip, show or clear, runs the shared related-items
 * processor, and hands a changed result to populateViews, which rebuilds the container with one
 * list and adapter per item. lastViewModel, bookListAdapters and disposeBag are shared between
 * loading, rendering, color refresh and onDestroyView.
 */
package fi.selbenix.booklibraryui

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import fi.selbenix.booklibraryui.adapters.BookListAdapter
import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.booklibraryui.databinding.BooklibraryuiDetailRelatedListBinding
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.metadata.Related
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.subjects.PublishSubject

class RelatedItemsHelper {

    /**
     * Exposes the subject only as an Observable, so callers can subscribe but not emit; every
     * adapter's selection lands here.
     */
    val bookSelected: Observable<Metadata>
        get() {
            return bookSelectedPublisher
        }

    fun onDestroyView() {
        lastViewModel = null
        bookListAdapters.clear()
        // Also disposes the color subscription made in init, which is not recreated, so colors
        // stop refreshing after this call.
        disposeBag.clear()
    }

    fun populateRelatedContent(
        container: ViewGroup,
        spinner: View,
        bookGuids: Collection<Guid>,
        related: Collection<Related>,
        includeNetworkRelated: Boolean,
    ) {
        // Resetting lastViewModel here makes the next non-empty call load and render again.
        if (related.isEmpty()) {
            Log.debug { "No related content." }
            spinner.hide()
            container.removeAllViews()
            lastViewModel = null
            return
        }

        val recommendationsSource =
            if (includeNetworkRelated) RecommendationsSource.NETWORK else RecommendationsSource.DISK
        // Only a DISK request with a view model already shown is skipped; a NETWORK request always
        // reprocesses, for example to pick up network results.
        if (isShowingRelatedItems(recommendationsSource)) {
            Log.debug { "Already has a valid view model." }
            return
        }

        //Only start loading indicator if view model is not yet valid
        (if (lastViewModel == null) spinner.show() else spinner.hide())

        // With no processor set, the Single fails with UnsupportedOperationException, which
        // onError drops silently; doFinally hides the spinner on success and on error.
        relatedItemsProcessor.single
            .flatMap { processor ->
                processor.value?.process(bookGuids, related, recommendationsSource)
                    ?: Single.error(
                        UnsupportedOperationException("Related items processor not set")
                    )
            }
            .doFinally { spinner.hide() }
            .subscribeBy(
                onError = { if (it !is UnsupportedOperationException) Log.error(it) },
                onSuccess = { result ->
                    if (result != lastViewModel) {
                        // RelatedViewModel is a data class, so an equal result leaves the existing
                        // views in place instead of rebuilding them.
                        lastViewModel = result
                        populateViews(container, result)
                    }
                }
            )
            .disposeIn(disposeBag)
    }

    private fun isShowingRelatedItems(recommendationsSource: RecommendationsSource) =
        recommendationsSource == RecommendationsSource.DISK && lastViewModel != null

    @SuppressLint("InflateParams")
    private fun populateViews(container: ViewGroup, viewModel: RelatedViewModel) {
        // Old adapters are dropped with their views, so a color refresh only reaches the rows
        // currently shown.
        container.removeAllViews()
        bookListAdapters.clear()

        // Returning here leaves the container empty.
        val context = container.context ?: return
        val resources = context.resources ?: return
        val layoutInflater = LayoutInflater.from(context)
        viewModel.items.forEach { item ->
            val binding = BooklibraryuiDetailRelatedListBinding.inflate(layoutInflater, null, false)
            binding.booklibraryuiDetailRelatedItemTitle.text = item.displayName

            // Add books
            BookListAdapter(
                layoutInflater = layoutInflater,
                itemWidthCalculator = BookListItemWidthCalculator(
                    container,
                    BookListAdapter.ListType.HORIZONTAL
                ),
                listType = BookCoverOverlayProvider.Type.FEATURED_BOOK_LIST_ITEM,
                shouldCalculateMaxHeightForUnifiedCoverContainerHeight = resources.getBoolean(R.bool.booklibraryui_use_horizontal_book_list_unified_cover_container_height),
                selectionListener = { bookSelectedPublisher.onNext(it) }
            ).apply {
                setBooks(item.books)
                binding.booklibraryuiDetailRelatedItemBookList.adapter = this

                val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

                binding.booklibraryuiDetailRelatedItemBookList.layoutManager = layoutManager
                container.addView(binding.root)
                bookListAdapters.add(this)
            }
        }

        // With no items the container's visibility is left as it was.
        if (container.childCount > 0) {
            container.show()
        }
    }

    private val disposeBag = CompositeDisposable()
    private val bookSelectedPublisher = PublishSubject.create<Metadata>()
    private val relatedItemsProcessor = Provider.relatedItemsProcessor
    /**
     * Last rendered result; null means nothing is shown, which drives the spinner and the DISK
     * skip.
     */
    private var lastViewModel: RelatedViewModel? = null
    private val bookListAdapters = arrayListOf<BookListAdapter>()

    init {
        // A color change rebinds every visible row through a full notifyDataSetChanged.
        ColorProvider.colorsUpdated.subscribeBy(onNext = {
            bookListAdapters.forEach { it.notifyDataSetChanged() }
        }).disposeIn(disposeBag)
    }
}
