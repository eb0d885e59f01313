/*
 * Downloads two rating feeds, a shared summaries feed and a per-user feed that needs a bearer
 * token, each as an ETag-conditional download into its own file. The two outcomes are merged into
 * a single completion result. setPrefixUrl must run before download, because until then the
 * downloads are null, nothing is fetched and completion is never called. ETags are kept in
 * SharedPreferences and are only sent when the caller says cached data exists.
 */
package fi.selbenix.booklibraryui.ratings

import android.content.SharedPreferences
import android.net.Uri
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.urldownload.URLDownload
import java.io.File
import java.net.URL

class RatingsDownload(
	private val ratingsFeedFile: File,
	private val userRatingsFeedFile: File,
	private val downloadFactory: UrlDownloadFactory,
	private val downloadQueue: IUrlDownloadQueue,
	private val preferences: SharedPreferences) {

	private var ratingsDownload: EtagDownload? = null
	private var userRatingsDownload: URLDownload? = null
	private var userRatingsEtagDownload: EtagDownload? = null

	/**
	 * Called from each feed's callback, and returns early until both results are known. Any
	 * SUCCESS wins, then any NOT_MODIFIED, otherwise FAILED. For example, summaries NOT_MODIFIED
	 * plus user FAILED gives NOT_MODIFIED.
	 */
	private fun checkResults(
		ratingsResult: EtagDownload.Result?,
		userRatingsResult: EtagDownload.Result?,
		completion: (result: EtagDownload.Result) -> Unit) {
		if (ratingsResult == null || userRatingsResult == null) return

		completion(
			when {
				ratingsResult == EtagDownload.Result.SUCCESS || userRatingsResult == EtagDownload.Result.SUCCESS -> EtagDownload.Result.SUCCESS
				ratingsResult == EtagDownload.Result.NOT_MODIFIED || userRatingsResult == EtagDownload.Result.NOT_MODIFIED -> EtagDownload.Result.NOT_MODIFIED
				else -> EtagDownload.Result.FAILED
			}
		)
	}

	fun download(useRatingsEtag: Boolean, useUserRatingsEtag: Boolean, token: String?, completion: (result: EtagDownload.Result) -> Unit) {
		var ratingsResult: EtagDownload.Result? = null
		// Without a token the user feed is never fetched, so it is pre-marked FAILED and the
		// summaries callback alone can complete the merge.
		var userRatingsResult: EtagDownload.Result? = if (token == null) EtagDownload.Result.FAILED else null
		ratingsDownload?.download(
			object : EtagDownload.Delegate {
				override var etag: String?
					get() = when (useRatingsEtag) {
						true -> preferences.getString(KEY_RATINGS_FEED_ETAG, null)
						else -> null
					}
					set(etag) = preferences.edit().putString(KEY_RATINGS_FEED_ETAG, etag).apply()

				override fun onDownloadCompleted(download: URLDownload, result: EtagDownload.Result) {
					ratingsResult = result
					checkResults(ratingsResult, userRatingsResult, completion)
				}
			}
		)

		if (token != null) {
			// The token goes onto the underlying URLDownload, kept in its own field for this,
			// before the ETag wrapper starts it.
			userRatingsDownload?.setBearerToken(token)
			userRatingsEtagDownload?.download(
				object : EtagDownload.Delegate {
					override var etag: String?
						get() = when (useUserRatingsEtag) {
							true -> preferences.getString(KEY_USER_RATINGS_FEED_ETAG, null)
							else -> null
						}
						set(etag) = preferences.edit().putString(KEY_USER_RATINGS_FEED_ETAG, etag).apply()

					override fun onDownloadCompleted(download: URLDownload, result: EtagDownload.Result) {
						userRatingsResult = result
						checkResults(ratingsResult, userRatingsResult, completion)
					}
				}
			)
		}
	}

	/**
	 * Builds prefix/summaries and prefix/by-user, each writing to its feed file, and replaces any
	 * downloads created by an earlier call.
	 */
	fun setPrefixUrl(prefixUrl: URL) {
		val ratingsUri = Uri.parse(prefixUrl.toString()).buildUpon()
			.appendPath("summaries")
			.build()
		val url = URL(ratingsUri.toString())
		val ratingsDownload = downloadFactory.downloadToFile(url, ratingsFeedFile)
		this.ratingsDownload = EtagDownload(ratingsDownload, downloadQueue)

		val userRatingsUri = Uri.parse(prefixUrl.toString()).buildUpon()
			.appendPath("by-user")
			.build()
		val userRatingsUrl = URL(userRatingsUri.toString())
		val userRatingsDownload = downloadFactory.downloadToFile(userRatingsUrl, userRatingsFeedFile)
		this.userRatingsDownload = userRatingsDownload
		this.userRatingsEtagDownload = EtagDownload(userRatingsDownload, downloadQueue)
	}

	companion object {
		/**
		 * SharedPreferences keys under which each feed's last ETag is persisted.
		 */
		const val KEY_RATINGS_FEED_ETAG = "booklibraryuiratingsfeedetag"
		const val KEY_USER_RATINGS_FEED_ETAG = "booklibraryuiuserratingsfeedetag"
	}
}
