/*
 * Holds the ratings summaries and the user's own ratings in memory. They are parsed from the two
 * feed files on the background executor and published on the main executor. refresh waits until
 * the first cached load has finished, fetches a token, runs RatingsDownload, and on SUCCESS
 * reloads the files before completing its Single. postRating uploads ratings, then updates memory
 * and refreshes. clearUserRatings works with cancelToken so that a load already in flight cannot
 * restore user ratings after logout.
 */
package fi.selbenix.booklibraryui.ratings

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import fi.selbenix.booklibraryui.FileProvider
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject
import java.io.File
import java.net.URL
import java.util.concurrent.Executor

class RatingsProvider(
	context: Context,
	downloadFactory: UrlDownloadFactory,
	downloadQueue: IUrlDownloadQueue,
	preferences: SharedPreferences,
	private val tokenProvider: TokenProvider,
	private val gson: Gson,
	private val backgroundExecutor: Executor,
	private val mainExecutor: Executor,
	private val bookLibrary: BookLibrary) {

	private val ratingsFeedFile: File = FileProvider.ratingsFeedFile(context, context.filesDir)
	private val userRatingsFeedFile: File = FileProvider.userRatingsFeedFile(context, context.filesDir)

	private val ratingsDownload: RatingsDownload = RatingsDownload(ratingsFeedFile, userRatingsFeedFile, downloadFactory, downloadQueue, preferences)
	private val ratingUpload: RatingUpload = RatingUpload(downloadFactory, downloadQueue, tokenProvider)

	/**
	 * Set once, after the first cache load, and refresh defers its download until then.
	 */
	private val cachedRatingsLoaded = ProviderSingleWrapper<Boolean>()
	private var ratingsSummaries: RatingsSummariesResponse? = null
	private var userRatings: Map<Guid, Int>? = null
	/**
	 * A new token is made for each download, and clearUserRatings sets it to true so the next
	 * load's main-thread step discards the user ratings.
	 */
	private var cancelToken: ProviderSingleWrapper<Boolean>? = null

	init {
		// First load from disk, with no subject to complete.
		loadCachedSummaries()
	}

	private fun downloadRatingsSummaries(subject: SingleSubject<EtagDownload.Result>) {
		cancelToken = ProviderSingleWrapper()
		tokenProvider.token(
			TokenProvider.RequestReason.NoToken(),
			TokenProvider.TokenRequestTrigger.USER_RATINGS_GET,
			{ token -> onTokenReceived(subject, token) }
		)
	}

	private fun onTokenReceived(subject: SingleSubject<EtagDownload.Result>, token: String?) {
		// ETags are only used when parsed data is already in memory, so an empty or unparsable
		// cache forces a full download.
		ratingsDownload.download(ratingsSummaries != null, userRatings != null, token) { result ->
			onRatingsDownloaded(subject, result)
		}
	}

	private fun onRatingsDownloaded(subject: SingleSubject<EtagDownload.Result>, result: EtagDownload.Result) {
		// Only SUCCESS rewrote the files, so only then are they re-read before the subject
		// completes.
		if (result == EtagDownload.Result.SUCCESS) {
			loadCachedSummaries(subject, result)
		} else {
			subject.onSuccess(result)
		}
	}

	private fun loadCachedSummaries(subject: SingleSubject<EtagDownload.Result>? = null, result: EtagDownload.Result? = null) {
		backgroundExecutor.execute {
			// A missing file or bad JSON yields null, and the earlier in-memory value is then
			// kept.
			val ratingSummaries = Helpers.loadStringFromDisk(ratingsFeedFile)?.let {
				try {
					gson.fromJson(it, RatingsSummariesResponse::class.java)
				} catch (_: Exception) {
					null
				}
			}
			val userRatingsResponse = Helpers.loadStringFromDisk(userRatingsFeedFile)?.let {
				try {
					gson.fromJson(it, UserRatingsResponse::class.java)
				} catch (_: Exception) {
					null
				}
			}
			mainExecutor.execute {
				ratingSummaries?.let { this.ratingsSummaries = it }

				// If the cancelToken is set, it's possible we've logged out during the loading process.
				// If the user is logged out, we must not set the userRatings. (loadCachedSummaries will
				// get called again after a successful download.)
				val isCanceled = cancelToken?.get() ?: false
				// Cleared after reading, so a cancellation affects only this one load.
				cancelToken = null
				if (isCanceled) {
					clearUserRatings()
				} else if (userRatingsResponse != null) {
					userRatings = userRatingsResponse.ratings
				}

				if (!cachedRatingsLoaded.isSet()) cachedRatingsLoaded.set(true)
				// The subject is completed only after the in-memory state has been updated.
				if (result != null) subject?.onSuccess(result)
			}
		}
	}

	private fun applyRating(guids: Collection<Guid>, value: Int) {
		guids.forEach { updateInMemoryRating(it, value) }
		refreshRatingsWithLibraryUpdate()
	}

	/**
	 * Listeners are notified a second time only when the refresh actually downloaded new data.
	 */
	private fun refreshRatingsWithLibraryUpdate() {
		refresh()
			.subscribeBy {
				if (it == EtagDownload.Result.SUCCESS) bookLibrary.notifyListenersOnLibraryUpdated()
			}
	}

	/**
	 * If no user ratings are loaded yet, the map stays null and the value is not kept in memory,
	 * though listeners are still notified.
	 */
	private fun updateInMemoryRating(guid: Guid, value: Int) {
		val ratings = userRatings?.toMutableMap()
		ratings?.put(guid, value)
		userRatings = ratings
		bookLibrary.notifyListenersOnLibraryUpdated()
	}

	/**
	 * Marks any load in progress as canceled, then drops the in-memory and on-disk user ratings.
	 */
	fun clearUserRatings() {
		cancelToken?.set(true)
		userRatings = null

		backgroundExecutor.execute {
			userRatingsFeedFile.delete()
		}
	}

	/**
	 * Sends one upload per guid, and the zip combiner applies the rating locally once the sends
	 * complete.
	 */
	fun postRating(guids: Collection<Guid>, value: Int): Single<Unit> = Single.zip(
		guids
			.map { guid -> ratingUpload.sendRating(guid, value) }

	) { applyRating(guids, value) }

	fun rating(guid: Guid): Rating? {
		val savedTextSummary: RatingsSummary? = ratingsSummaries?.summaries?.get(guid)
		val savedUserRating: Int? = userRatings?.get(guid)
		// Returns a Rating if either the summary or the user's value exists, and null only when
		// both are missing.
		return if (savedTextSummary != null || savedUserRating != null) Rating(savedTextSummary, savedUserRating)
		else null
	}

	fun refresh(): Single<EtagDownload.Result> {
		val subject = SingleSubject.create<EtagDownload.Result>()

		cachedRatingsLoaded.get {
			downloadRatingsSummaries(subject)
		}

		// Returned at once and completed later, after the download and any reload.
		return subject
	}

	fun setPrefixUrl(prefixUrl: URL) {
		ratingsDownload.setPrefixUrl(prefixUrl)
		ratingUpload.setPrefixUrl(prefixUrl)
	}
}
