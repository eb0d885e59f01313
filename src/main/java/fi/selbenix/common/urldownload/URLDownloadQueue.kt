/*
 * Runs URL downloads through Cronet and posts each change to the waiting deque, the running list
 * and the limit as a task on the background executor, so those changes are ordered with one
 * another. Downloads wait in a deque, startNextDownload moves them from its front into the running
 * list while the running count is below the limit, and onDownloadCompleted frees a slot and starts
 * the next. The engine and request factory are built by a task posted from init, and no download
 * starts before that task sets requestFactory. shutDown cancels everything and suspends until each
 * running download reports onCancelCompleted.
 */
package fi.selbenix.common.urldownload

import android.content.Context

import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory

import java.util.ArrayDeque
import java.util.Deque
import java.util.concurrent.Executor
import java.util.concurrent.Executors

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.asCoroutineDispatcher

import org.chromium.net.CronetEngine

/** Queue of URL downloads that are run with Cronet on a background executor, with a limit on concurrent downloads. */
@Suppress("TooManyFunctions")
public class URLDownloadQueue @JvmOverloads constructor(
	public val name: String,
	context: Context,
	override val urlDownloadFactory: UrlDownloadFactory = defaultUrlDownloadFactory(),
	private val backgroundExecutor: Executor = Executors.newSingleThreadExecutor(),
	private val cacheConfig: CronetFactory.CacheConfig? = null
) : IUrlDownloadQueue, CronetRequestCompletionListener {
	/**
	 * Set only by the initHttpClient task, so it stays null until that task has run.
	 */
	private var requestFactory: CronetRequestFactory? = null
	private var cronetEngine: CronetEngine? = null

	/**
	 * Changed only by setMaxConcurrentDownloads, which rejects values below 1.
	 */
	private var maxConcurrency = 10
	private val urlDownloads: Deque<URLDownload> = ArrayDeque()
	private val runningURLDownloads: MutableList<URLDownload> = ArrayList()

	/**
	 * Non-null only while shutDown is waiting, together with cancelContinuation.
	 */
	private var downloadsWaitingForCancel: MutableList<URLDownload>? = null
	private var cancelContinuation: Continuation<Unit>? = null

	init {
		initHttpClient(context)
	}

	@Synchronized
	override fun queueDownload(download: URLDownload) {
		queueDownload(download, false)
	}

	/**
	 * Adds the download to the queue. When forceFirst is true, the download is put at the front of the queue.
	 *
	 * @param download the download to add to the queue
	 */
	@Synchronized
	override fun queueDownload(download: URLDownload, forceFirst: Boolean) {
		// Queue assignment, reset and insertion run in one executor task, so they happen after any
		// task posted earlier, such as engine setup.
		backgroundExecutor.execute {
			download.queue = this@URLDownloadQueue
			download.reset()

			when (forceFirst) {
				true -> urlDownloads.addFirst(download)
				else -> urlDownloads.addLast(download)
			}
			startNextDownload()
		}
	}

	/**
	 * Both collections are copied and cleared before any cancel call, so code that reaches back
	 * into the queue during cancel finds it empty. Only the running downloads are returned, for
	 * shutDown to wait on.
	 */
	private fun cancelDownloads(): Collection<URLDownload> {
		val waitingDownloads = ArrayList(urlDownloads)
		val runningDownloads = ArrayList(runningURLDownloads)

		urlDownloads.clear()
		runningURLDownloads.clear()

		for (runningDownload in runningDownloads) {
			runningDownload.cancel()
		}
		for (waitingDownload in waitingDownloads) {
			waitingDownload.cancel()
		}

		return runningDownloads
	}

	@Synchronized
	override fun cancelAllDownloads() {
		backgroundExecutor.execute { cancelDownloads() }
	}

	/**
	 * This does not call cancel on the download. It only removes it from both collections, which
	 * frees its slot for the next download.
	 */
	public fun cancelDownload(download: URLDownload) {
		backgroundExecutor.execute {
			Log.debug("Canceling download for URL: " + download.url)
			runningURLDownloads.remove(download)
			urlDownloads.remove(download)
			startNextDownload()
		}
	}

	public suspend fun shutDown() {
		// The executor is used as the coroutine dispatcher, so this cancellation is ordered with
		// the queue's other tasks.
		backgroundExecutor.asCoroutineDispatcher().withOuterScopeContext {
			val canceledDownloads = cancelDownloads()
			waitForCancelCompletion(canceledDownloads)
		}
	}

	@Synchronized
	private fun startNextDownload() {
		// Each call starts at most one download in a new task, then calls itself again. With a
		// limit of 10, 3 running and 20 waiting, seven chained tasks start seven downloads, and
		// the eighth stops at the size check.
		backgroundExecutor.execute {
			val factory = requestFactory ?: return@execute
			if (runningURLDownloads.size >= maxConcurrency)
				return@execute
			val urlDownload = urlDownloads.pollFirst() ?: return@execute

			// Canceled entries, such as those canceled by
			// prioritizeDownloadWithCancellationOfPreviousInstances, are dropped without taking a
			// slot.
			if (urlDownload.isCanceled) {
				startNextDownload()
				return@execute
			}
			urlDownload.queue = this@URLDownloadQueue
			Log.debug("Starting download for URL: " + urlDownload.url)
			urlDownload.notifyListenerOnStart()

			try {
				factory.request(urlDownload).start()
				// The download is added only after start() returns. If start() throws, the
				// listener gets a failed completion and the slot stays free.
				runningURLDownloads.add(urlDownload)
			} catch (e: Exception) {
				Log.error(e)
				urlDownload.notifyListenerOnDownloadComplete(false, e)
			}
			// start another one if there are available slots
			startNextDownload()
		}
	}

	private suspend fun waitForCancelCompletion(downloads: Collection<URLDownload>) {
		// With nothing running, the coroutine resumes at once. Otherwise the list and continuation
		// are kept for checkCancelCompletion.
		suspendCoroutine { continuation: Continuation<Unit> ->
			if (downloads.isEmpty()) {
				continuation.resume(Unit)
			} else {
				downloadsWaitingForCancel = downloads.toMutableList()
				cancelContinuation = continuation
			}
		}
	}

	override fun onCancelCompleted(download: URLDownload) {
		backgroundExecutor.execute { checkCancelCompletion(download) }
	}

	private fun checkCancelCompletion(download: URLDownload) {
		downloadsWaitingForCancel?.apply { if (contains(download)) remove(download) }

		// Resume the waiting shutdown once no canceled download is pending anymore.
		if (downloadsWaitingForCancel.isNullOrEmpty()) {
			// With no shutdown pending, this branch also runs but finds no continuation. The
			// continuation is cleared right after resuming, so it is resumed at most once.
			downloadsWaitingForCancel = null
			cancelContinuation?.resume(Unit)
			cancelContinuation = null
		}
	}

	override fun onDownloadCompleted(download: URLDownload) {
		backgroundExecutor.execute {
			runningURLDownloads.remove(download)
			startNextDownload()
		}
	}

	@Synchronized
	override fun prioritizeDownloadWithCancellationOfPreviousInstances(download: URLDownload) {
		backgroundExecutor.execute {
			// Only waiting entries with the same url are canceled, and running ones are left.
			// Canceled entries stay in the deque until startNextDownload skips them.
			for (enqueued in ArrayList(urlDownloads)) {
				if (enqueued.url == download.url) enqueued.cancel()
			}

			// queueDownload posts another task, so the new download is added to the front after
			// these cancellations.
			queueDownload(download, true)
		}
	}

	override fun setMaxConcurrentDownloads(maxConcurrent: Int) {
		// The check runs on the caller's thread and leaves the limit unchanged. A higher limit
		// starts downloads for the new slots at once.
		if (maxConcurrent < 1) {
			Log.warn("1 is the minimum concurrency for URLDownloadQueue")
			return
		}
		backgroundExecutor.execute {
			maxConcurrency = maxConcurrent
			startNextDownload()
		}
	}

	private fun initHttpClient(context: Context) {
		backgroundExecutor.execute {
			cronetEngine = CronetFactory.create(context, UrlDownloadQueueSettings.isCertificatePinningDisabled, cacheConfig)
			val cronetExecutor = Executors.newSingleThreadExecutor()
			// The factory is given this queue, which implements CronetRequestCompletionListener.
			requestFactory = CronetRequestFactory(cronetEngine!!, cronetExecutor, this)
		}
	}

	override fun toString(): String {
		return "URLDownloadQueue{" +
				"mURLDownloads=" + urlDownloads +
				", mRunningURLDownloads=" + runningURLDownloads +
				", mName='" + name + '\'' +
				", mUrlDownloadFactory=" + urlDownloadFactory +
				", mMaxConcurrency=" + maxConcurrency +
				'}'
	}
}
