/*
 * Receives analytics events from the reader and acts only on events whose IssueGuid matches the
 * edition UUID of the currently active entry. onDidOpenEdition must run first: it sets the active
 * entry, creates a fresh page State for its GUID and logs the start, while the destroy event
 * clears both. Page navigation events are forwarded to the book event logger and emit the entry
 * GUID on didCompleteEdition when page number equals page count. They also send an ad-manager page
 * display event, but only for a forward step of exactly one page with an unchanged page count.
 */
package fi.selbenix.booklibraryui.analytics

import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.AnalyticsEvent
import fi.selbenix.editions.AnalyticsEventId
import fi.selbenix.editions.AnalyticsListener
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject
import org.json.JSONArray
import org.json.JSONObject

/**
 * Analytics listener for Editions library.
 */
class EditionsEventLogger(
    private val adManager: AdManager,
) : AnalyticsListener {
    private val bookEventLogger = Provider.bookEventLogger
    private var activeBook: BookLibraryEntry? = null
    private val states = mutableMapOf<Guid, State>()
    var extraAttributes: Map<String, Any>? = null
    private val didCompleteEditionSubject = PublishSubject.create<Guid>()
    val didCompleteEdition: Observable<Guid> = didCompleteEditionSubject

    /**
     * Runs action only once the provider yields a non-null logger; a null value returns from the
     * get lambda, so nothing is logged.
     */
    private fun logger(action: (BookEventLogger) -> Unit) {
        bookEventLogger.get { action(it.value ?: return@get) }
    }

    /**
     * Submit page displayed event to ad manager.
     */
    private fun logPageDisplayEvent(book: BookLibraryEntry, pageCount: Int) {
        try {
            val keys = JSONArray()
            keys.put("edition")
            keys.put("page")
            keys.put("display")
            val values = JSONObject()
            values.put("guid", book.guid.toString())
            values.put("pages", pageCount)
            // Extra attributes are added after guid and pages, so an extra key named "guid" or
            // "pages" replaces those values.
            if (extraAttributes != null) {
                extraAttributes?.keys?.forEach { key ->
                    values.put(key, extraAttributes?.get(key))
                }
            }
            adManager.addAnalyticsEvent("book", keys, values)
        } catch (e: Exception) {
            Log.error("Cannot log page display event", e)
            RichieErrorReporting.sendErrorReport(e)
        }
    }

    override fun onAnalyticsEvent(event: AnalyticsEvent) {
        val activeArticle = activeBook
        if (activeArticle == null) {
            Log.warn { "Event for book that's not active: $event" }
            return
        }

        val eventUUID = event.parameters["IssueGuid"] as String?
        if (eventUUID == null) {
            Log.warn { "No UUID found in event: $event" }
            return
        }

        val uuid = activeArticle.edition?.uuid?.toString()
        if (uuid == null) {
            Log.warn { "No edition UUID found in book: ${activeArticle.guid}" }
            return
        }

        if (eventUUID != uuid) {
            Log.warn { "UUIDs don't match. Got '$eventUUID', expected '$uuid" }
            return
        }

        when (event.name) {
            AnalyticsEventId.EVENT_DID_NAVIGATE_TO_PAGE -> {
                val currentPageNumberString = event.parameters["IssuePageNumber"] as String? ?: run {
                    Log.warn { "Page number not received: $event" }
                    return
                }

                val totalPages = event.parameters["IssuePageCount"] as String? ?: run {
                    Log.warn { "Page count not received: $event" }
                    return
                }

                // Completion compares the raw strings, not parsed numbers, and fires before the
                // State lookup, so it is emitted even when no State exists.
                if (currentPageNumberString == totalPages) {
                    didCompleteEditionSubject.onNext(activeArticle.guid)
                }

                logger {
                    it.logEvent(
                        "Did change book page",
                        activeArticle.guid,
                        BookType.EDITION,
                        mapOf(
                            "BookCurrentPage" to currentPageNumberString,
                            "BookTotalPages" to totalPages
                        ),
                    )
                }

                // A missing State means onDidOpenEdition was not called for this GUID; the page
                // change above is already logged, but ad tracking is skipped.
                val state = states[activeArticle.guid] ?: run {
                    Log.warn("No state available for GUID on navigation event: ${activeArticle.guid}")
                    RichieErrorReporting.sendErrorReport(
                        "No state available on navigation event",
                        "Extra info",
                        mapOf("GUID" to activeArticle.guid.toString()),
                    )
                    return
                }

                // Unparseable values fall back to -1 after logging the failure
                val currentPageNumber = try {
                    currentPageNumberString.toInt()
                } catch (e: Throwable) {
                    Log.warn(e)
                    null
                } ?: -1
                val pageCount = try {
                    totalPages.toInt()
                } catch (e: Throwable) {
                    Log.warn(e)
                    null
                } ?: -1

                // Example: with a stored page 4 of 10, an event for page 5 of 10 sends a display
                // event, while page 7 or page 3 does not. The state is updated in every case, and
                // the first navigation after opening never counts because hasCurrentPage is still
                // false.
                if (state.hasCurrentPage && state.currentPageCount == pageCount && state.currentPageNumber + 1 == currentPageNumber) {
                    logPageDisplayEvent(activeArticle, pageCount)
                }
                state.currentPageNumber = currentPageNumber
                state.currentPageCount = pageCount
            }

            AnalyticsEventId.EVENT_DID_DESTROY_READING_ACTIVITY -> {
                logger { it.logEvent("Did end reading book", activeArticle.guid, BookType.EDITION) }
                // Clearing the active book makes every later event return at the active-book check
                // until another edition is opened.
                activeBook = null
                states.remove(activeArticle.guid)
            }

            else -> Log.verbose { "Unhandled event: $event" }
        }
    }

    internal fun onDidOpenEdition(bookLibraryEntry: BookLibraryEntry) {
        // Entries without an edition are ignored, leaving any previously active book and its State
        // unchanged.
        if (bookLibraryEntry.edition != null) {
            activeBook = bookLibraryEntry
            // Reopening the same GUID replaces its State, resetting page tracking.
            states[bookLibraryEntry.guid] = State()
            logger {
                it.logEvent(
                    "Did start reading book",
                    bookLibraryEntry.guid,
                    BookType.EDITION,
                )
            }
        } else {
            Log.warn { "Book does not contain edition." }
        }
    }

    data class State(
        var currentPageNumber: Int = -1,
        var currentPageCount: Int = -1,
    ) {
        /**
         * True only when both fields differ from -1.
         */
        val hasCurrentPage: Boolean
            get() = currentPageNumber != -1 && currentPageCount != -1
    }
}
