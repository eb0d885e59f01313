/*
 * Schedules rendering operations for issues on a private handler thread, runs them one at a time
 * on a second low-priority thread, and tells lifecycle listeners on the main thread when an issue
 * enters or leaves the rendering order. Public setters and events only post to the internal queue,
 * so every field except the listener list is read and written on that one thread. Listeners are
 * added, removed and notified on the main thread. Each event recomputes the issue order (the
 * reading issue, then downloading issues) and re-sorts the affected per-issue queue, then
 * startNextOperation takes the head of the best queue. When an operation finishes, its completion
 * is posted back to the internal queue, which frees the single slot and starts the next one.
 */
package fi.selbenix.maggio.reader.rendering

import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import fi.selbenix.common.Assertions
import fi.selbenix.common.Log
import fi.selbenix.common.Orientation
import fi.selbenix.common.utils.AndroidVersionUtils
import java.lang.ref.WeakReference
import java.util.Collections

class RuleEngine {
    enum class ViewMode {
        UNKNOWN,
        PAGES,
        PAGES_ZOOMED,
        TOC_GRID
    }

    /**
     * Maps a page index to a sort priority inside the comparators; smaller values run sooner.
     */
    abstract class Function<T> {
        abstract fun function(value: T): T
    }

    /**
     * Owns all scheduling state; methods that assert they run on this looper must only be reached
     * through a post here.
     */
    private val mInternalQueue = Handler(HandlerThread("$this.internal").apply { start() }.looper)
    /**
     * Runs operation bodies, so a long operation never blocks scheduling events.
     */
    private val mOperationsBackgroundQueue = Handler(HandlerThread("$this.operations").apply { start() }.looper)
    private val mMainThreadHandler = AndroidVersionUtils.mainLooperHandler()
    /**
     * With one slot and one background thread, operations run strictly one after another.
     */
    private val mMaxConcurrentOperations = 1
    /**
     * Weak references, so a listener that is never removed can still be collected; notifications
     * skip cleared entries.
     */
    private val mRenderingLifecycleListeners = ArrayList<WeakReference<IssueRenderingLifecycleListener>>()
    /**
     * Pending operations per issue, sorted with the next one to run at index 0; an issue's entry
     * is dropped once its last operation is taken.
     */
    private val mOperationPriorityQueues = HashMap<String /* issueID */, ArrayList<Operation>>()
    /**
     * Issue order from the last reprioritizeIssues run, compared with the new order to find which
     * issues start and stop.
     */
    private var mIssueIDPriorityList = linkedSetOf<String>()
    /**
     * Kept unique and in the order downloads began, most recent last.
     */
    private val mDownloadingIssues = ArrayList<String>()
    private val mIssuesWithMandatoryPagesProcessed = ArrayList<String>()
    private var mViewMode = ViewMode.UNKNOWN
    private var mCurrentlyReadingIssueID: String? = null
    private var mCurrentOrientation: Orientation? = null
    private var mVisiblePages: IntArray? = null
    private val mExecutingOperations = ArrayList<Operation>()

    init {
        // Positive values lower a thread's priority on Android, keeping both threads behind
        // interactive work.
        mInternalQueue.post { Process.setThreadPriority(10) }
        mOperationsBackgroundQueue.post { Process.setThreadPriority(10) }
    }

    fun addOperation(operation: Operation) {
        mInternalQueue.post { addOperationInternal(operation) }
    }

    fun addRenderingLifecycleListener(listener: IssueRenderingLifecycleListener) {
        Assertions.assertMainThread()
        mRenderingLifecycleListeners.add(WeakReference(listener))
    }

    fun downloadBegan(issueID: String) {
        mInternalQueue.post {
            Log.info("issueID '$issueID'.")
            // Removing first keeps the entry unique and moves a restarted download to the end.
            mDownloadingIssues.remove(issueID)
            mDownloadingIssues.add(issueID)
            reprioritizeIssues()
        }
    }

    fun downloadDidEnd(issueID: String) {
        mInternalQueue.post {
            Log.info("issueID '$issueID'.")
            mDownloadingIssues.remove(issueID)
            // The issue being read keeps its queued operations
            if (mCurrentlyReadingIssueID == null || mCurrentlyReadingIssueID != issueID) {
                removeIssue(issueID)
            }
            reprioritizeIssues()
            // A finished download may change which issue is served, so the next queued operation
            // is tried.
            startNextOperation()
        }
    }

    fun mandatoryPagesProcessed(issueID: String) {
        mInternalQueue.post {
            Log.info("issueID '$issueID'.")
            // Marking the issue lets reprioritizeIssues move it behind downloads that still need
            // their mandatory pages.
            mIssuesWithMandatoryPagesProcessed.add(issueID)
            reprioritizeIssues()
        }
    }

    fun processingBegan(issueID: String) {
        // Sends a begin notice on the main thread without touching mIssueIDPriorityList, so no
        // matching end is triggered from here.
        mMainThreadHandler.post { notifyLifecycleListenersRenderingContextDidBeginForIssue(issueID) }
    }

    fun removeRenderingLifecycleListener(listener: IssueRenderingLifecycleListener) {
        Assertions.assertMainThread()
        val iter = mRenderingLifecycleListeners.iterator()
        var remove: WeakReference<IssueRenderingLifecycleListener>? = null
        while (iter.hasNext()) {
            val entry = iter.next()
            // Matches by identity, so only the same listener instance is removed, and only its
            // first entry.
            if (listener === entry.get()) {
                remove = entry
                break
            }
        }
        if (remove != null) {
            remove.clear()
            mRenderingLifecycleListeners.remove(remove)
        }
    }

    fun setCurrentOrientation(orientation: Orientation) {
        mInternalQueue.post {
            Log.info("orientation '$orientation'.")
            // The same orientation returns early to skip a needless re-sort.
            if (mCurrentOrientation == orientation) {
                return@post
            }
            mCurrentOrientation = orientation
            reprioritizeOperationsForCurrentlyReadingIssue()
        }
    }

    fun setCurrentlyReadingIssue(currentlyReadingIssueID: String?) {
        mInternalQueue.post {
            Log.info("issueID '$currentlyReadingIssueID'.")
            if (currentlyReadingIssueID != null) {
                // The reading issue counts as having its mandatory pages, and gets a queue entry
                // even before any operation arrives.
                if (!mIssuesWithMandatoryPagesProcessed.contains(currentlyReadingIssueID)) {
                    mIssuesWithMandatoryPagesProcessed.add(currentlyReadingIssueID)
                }
                if (mOperationPriorityQueues[currentlyReadingIssueID] == null) {
                    mOperationPriorityQueues[currentlyReadingIssueID] = ArrayList()
                }
            } else {
                // Clearing the reading issue cancels the previous one's queued operations, unless
                // it is still downloading and so keeps its place among downloads.
                mCurrentlyReadingIssueID?.also { previouslyReadingIssueID ->
                    if (!mDownloadingIssues.contains(previouslyReadingIssueID)) {
                        removeIssue(previouslyReadingIssueID)
                    }
                }
            }
            // Set before reprioritizing, since both reprioritize steps and startNextOperation read
            // it.
            mCurrentlyReadingIssueID = currentlyReadingIssueID
            reprioritizeIssues()
            reprioritizeOperationsForCurrentlyReadingIssue()
            startNextOperation()
        }
    }

    fun setViewMode(viewMode: ViewMode) {
        mInternalQueue.post { mViewMode = viewMode }
    }

    fun setVisiblePages(visiblePages: IntArray) {
        // Copied before posting, so later changes the caller makes to its array cannot reach the
        // internal thread.
        val visiblePages = visiblePages.clone()
        mInternalQueue.post {
            // Visible pages are only expected while an issue is being read.
            Assertions.assertTrue(mCurrentlyReadingIssueID != null)
            val buffer = StringBuilder("[ ")
            for (i in visiblePages.indices) {
                if (i > 0) {
                    buffer.append(", ")
                }
                buffer.append("").append(visiblePages[i])
            }
            Log.info("setVisiblePages '$buffer ]'.")
            mVisiblePages = visiblePages
            reprioritizeOperationsForCurrentlyReadingIssue()
        }
    }

    private fun addOperationInternal(operation: Operation) {
        Assertions.assertTrue(mInternalQueue.looper.thread == Thread.currentThread())
        val issueID = operation.issueID
        var operationQueue = mOperationPriorityQueues[issueID]
        if (operationQueue == null) {
            operationQueue = ArrayList()
            mOperationPriorityQueues[issueID] = operationQueue
        }
        operationQueue.add(operation)
        // The reading issue's queue is sorted around the visible pages; any other issue's queue is
        // sorted from its first page.
        if (issueID == mCurrentlyReadingIssueID) {
            reprioritizeOperationsForCurrentlyReadingIssue()
        } else {
            reprioritizeOperationsForProcessingOrPreparingIssue(operation.issueID)
        }
        startNextOperation()
    }

    private fun compare(x: Int, y: Int): Int {
        return x - y
    }

    /**
     * Stops are sent before starts, each in the order the issues had in their priority lists.
     */
    private fun notifyLifecycleListeners(issueIDsToStart: LinkedHashSet<String>, issueIDsToStop: LinkedHashSet<String>) {
        for (issueIDsToStopIssueID in issueIDsToStop) {
            notifyLifecycleListenersRenderingContextDidEndForIssue(issueIDsToStopIssueID)
        }
        for (issueIDsToStartIssueID in issueIDsToStart) {
            notifyLifecycleListenersRenderingContextDidBeginForIssue(issueIDsToStartIssueID)
        }
    }

    private fun notifyLifecycleListenersRenderingContextDidBeginForIssue(issueID: String) {
        Assertions.assertMainThread()
        for (listenerRef in mRenderingLifecycleListeners) {
            val listener: IssueRenderingLifecycleListener? = listenerRef.get()
            listener?.issueRenderingContextDidBeginForIssue(issueID)
        }
    }

    private fun notifyLifecycleListenersRenderingContextDidEndForIssue(issueID: String) {
        Assertions.assertMainThread()
        for (listenerRef in mRenderingLifecycleListeners) {
            val listener: IssueRenderingLifecycleListener? = listenerRef.get()
            listener?.issueRenderingContextDidEndForIssue(issueID)
        }
    }

    private fun removeIssue(issueID: String) {
        val operationQueue = mOperationPriorityQueues[issueID]
        if (operationQueue != null) {
            for (operation in operationQueue) {
                operation.cancel()
            }
        }
        mOperationPriorityQueues.remove(issueID)
        // All entries: mandatoryPagesProcessed may have added the issue more than once.
        mIssuesWithMandatoryPagesProcessed.removeAll(setOf(issueID))
    }

    private fun reprioritizeIssues() {
        Assertions.assertTrue(mInternalQueue.looper.thread == Thread.currentThread())
        val issueIDPriorityList = linkedSetOf<String>()
        if (mCurrentlyReadingIssueID != null) {
            issueIDPriorityList.add(mCurrentlyReadingIssueID!!)
        }
        for (downloadingIssueID in mDownloadingIssues) {
            if (mIssuesWithMandatoryPagesProcessed.contains(downloadingIssueID)) {
                continue
            }
            issueIDPriorityList.add(downloadingIssueID)
        }
        // The linked set ignores duplicates, so this only appends the downloading issues skipped
        // above. Example: reading R and downloads [A, B] with B processed gives [R, A, B]; with A
        // processed instead it gives [R, B, A].
        issueIDPriorityList.addAll(mDownloadingIssues)
        // Issues newly in the order start and issues no longer in it stop; a mere reordering sends
        // nothing.
        val issueIDsToStart = LinkedHashSet(issueIDPriorityList)
        issueIDsToStart.removeAll(mIssueIDPriorityList)
        val issueIDsToStop = LinkedHashSet(mIssueIDPriorityList)
        issueIDsToStop.removeAll(issueIDPriorityList)
        if (issueIDsToStart.size > 0 || issueIDsToStop.size > 0) {
            mMainThreadHandler.post { notifyLifecycleListeners(issueIDsToStart, issueIDsToStop) }
        }
        mIssueIDPriorityList = issueIDPriorityList
    }

    private fun reprioritizeOperationsForCurrentlyReadingIssue() {
        Assertions.assertTrue(mInternalQueue.looper.thread == Thread.currentThread())
        // Returns early with no reading issue, an empty queue or no visible pages, leaving the
        // queue in its last order.
        val operationQueue = mCurrentlyReadingIssueID?.let { mOperationPriorityQueues[it] }
        if (operationQueue == null || operationQueue.size == 0) {
            return
        }
        val visiblePagesDeMuxer = mVisiblePages
        if (visiblePagesDeMuxer == null || visiblePagesDeMuxer.size == 0) {
            return
        }
        // In the grid, visible pages rank by their position in mVisiblePages and every other page
        // ranks after them by its index. Example: visible [4, 5, 6] gives page 5 priority 1 and
        // page 2 priority 5.
        val pageIndex2PagePriority: Function<Int> = if (mViewMode == ViewMode.TOC_GRID) {
            object : Function<Int>() {
                override fun function(value: Int): Int {
                    var index = -1
                    for (i in mVisiblePages!!.indices) {
                        if (value == mVisiblePages!![i]) {
                            index = i
                            break
                        }
                    }
                    return if (index != -1) index else value + mVisiblePages!!.size
                }
            }
        } else {
            // Otherwise priority is the distance to the nearest visible page. Example: visible
            // [10, 11] gives pages 10 and 11 priority 0, and pages 9 and 12 priority 1.
            object : Function<Int>() {
                override fun function(value: Int): Int {
                    var minDistance = Integer.MAX_VALUE
                    for (visiblePage in mVisiblePages!!) {
                        if (value == visiblePage) {
                            return 0
                        }
                        val distance = Math.abs(visiblePage - value)
                        if (distance < minDistance) {
                            minDistance = distance
                        }
                    }
                    return minDistance
                }
            }
        }
        Collections.sort(operationQueue) { o1, o2 ->
            val isFDL = o1.issue.usesSpreadLayout() && (o1.page.adID != null || o2.page.adID != null)
            // When orientations differ, the one matching mCurrentOrientation goes first, unless
            // the issue uses spreads and either page has an adID, or no orientation is known yet.
            if (o1.orientation != o2.orientation && !isFDL && mCurrentOrientation != null) {
                return@sort if (o1.orientation == mCurrentOrientation) -1 else 1
            }
            // In that spread-with-ad case, two operations on the same page put landscape first.
            if (isFDL && o1.pageIndex == o2.pageIndex) {
                return@sort if (o1.orientation == o2.orientation) 0 else if (o1.orientation == Orientation.LANDSCAPE) -1 else 1
            }
            val priority1 = pageIndex2PagePriority.function(o1.pageIndex)
            val priority2 = pageIndex2PagePriority.function(o2.pageIndex)
            val priorityCompare = compare(priority1, priority2)
            val preferPreviousOverNext = mViewMode == ViewMode.PAGES
            // In PAGES mode, a visible page and a neighbour one step away are ordered by
            // intraPagePriority rather than by page, as are equal page priorities in any mode.
            // Example: visible [10], page 10 with intraPagePriority 5 and page 11 with 2 puts page
            // 11's operation first.
            val prioritiesEquilikely = o1.pageIndex != o2.pageIndex && Math.abs(priority1 - priority2) == 1 && (priority1 == 0 || priority2 == 0)
            if (priorityCompare != 0 && !(preferPreviousOverNext && prioritiesEquilikely)) priorityCompare else compare(o1.intraPagePriority, o2.intraPagePriority)
        }
    }

    private fun reprioritizeOperationsForProcessingOrPreparingIssue(issueID: String) {
        Assertions.assertTrue(mInternalQueue.looper.thread == Thread.currentThread())
        val operationQueue = mOperationPriorityQueues[issueID]
        if (operationQueue == null || operationQueue.size == 0) {
            return
        }
        // Priority is the page's distance from page 0, so a queue that is not being read renders
        // from its first page onward; equal pages keep their relative order because the sort is
        // stable.
        val pageIndex2PagePriority = object : Function<Int>() {
            override fun function(value: Int): Int {
                return if (value == 0) 0 else Math.abs(0 - value)
            }
        }
        Collections.sort(operationQueue) { o1, o2 ->
            val priority1 = pageIndex2PagePriority.function(o1.pageIndex)
            val priority2 = pageIndex2PagePriority.function(o2.pageIndex)
            compare(priority1, priority2)
        }
    }

    private fun startNextOperation() {
        Assertions.assertTrue(mInternalQueue.looper.thread == Thread.currentThread())
        // A busy slot defers the start; the running operation's completion calls back here.
        if (mExecutingOperations.size >= mMaxConcurrentOperations) {
            return
        }
        // While an issue is being read, only its queue is served, even when that queue is empty
        // and other issues have work.
        if (mCurrentlyReadingIssueID != null) {
            startNextOperationForIssue(mCurrentlyReadingIssueID!!)
            return
        }
        // Otherwise issues are tried in priority order until one actually starts an operation.
        for (issueID in mIssueIDPriorityList) {
            if (startNextOperationForIssue(issueID)) {
                break
            }
        }
    }

    private fun startNextOperationForIssue(issueID: String): Boolean {
        Assertions.assertTrue(mInternalQueue.looper.thread == Thread.currentThread())
        val operationQueue = mOperationPriorityQueues[issueID]
        if (operationQueue == null || operationQueue.size == 0) {
            return false
        }
        // Skips cancelled operations until one is started or the queue is drained
        val executingBefore = mExecutingOperations.size
        while (!tryStartingNextOperation(issueID)) {
        }
        // True only if a new operation was started, not when the queue held only cancelled ones.
        return mExecutingOperations.size > executingBefore
    }

    private fun startOperation(operation: Operation) {
        mOperationsBackgroundQueue.post {
            try {
                // An operation cancelled by the time it runs is skipped, but it still passes
                // through the completion step below.
                if (!operation.isCancelled) {
                    operation.run()
                }
            } catch (exception: Exception) {
                Log.error("Operation failed", exception)
            }
            // Posted back so mExecutingOperations is only touched on the internal thread; this
            // frees the slot and pulls the next operation.
            mInternalQueue.post {
                mExecutingOperations.remove(operation)
                startNextOperation()
            }
        }
    }

    private fun tryStartingNextOperation(issueID: String): Boolean {
        Assertions.assertTrue(mInternalQueue.looper.thread == Thread.currentThread())
        val operationQueue = mOperationPriorityQueues[issueID]
        if (operationQueue != null && operationQueue.size != 0) {
            // Takes the head of the sorted queue; a cancelled one is dropped and false asks the
            // caller to try again.
            val operation = operationQueue[0]
            operationQueue.removeAt(0)
            if (operation.isCancelled) {
                return false
            } else {
                mExecutingOperations.add(operation)
                // Dropping the empty queue keeps finished issues out of the map;
                // addOperationInternal recreates it when a new operation arrives.
                if (operationQueue.size == 0) {
                    mOperationPriorityQueues.remove(issueID)
                }
                startOperation(operation)
            }
        }
        // True also when there was nothing to take, which ends the caller's loop.
        return true
    }
}
