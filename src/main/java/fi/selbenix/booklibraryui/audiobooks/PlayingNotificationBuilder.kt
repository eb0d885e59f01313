/*
 * Builds the media-style notification for audiobook playback, showing title and author, cover art,
 * and rewind, play-or-pause and forward buttons that send intents to AudiobookPlayerService.
 * notification() returns an Observable that first emits a notification with a blank cover. Once
 * the cover file has been found and decoded on the background scheduler, it emits a second
 * notification with the real cover on the main-thread scheduler and completes. The last decoded
 * cover is kept in cachedBitmapHolder, which the background step writes and later calls read. A
 * repeat call for the same entry then emits one finished notification straight away. The blank
 * cover is decoded once and reused.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.support.v4.media.session.PlaybackStateCompat
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.support.v4.media.session.MediaSessionCompat
import androidx.core.app.NotificationCompat
import androidx.media.session.MediaButtonReceiver
import fi.selbenix.booklibraryui.NotificationUtils
import fi.selbenix.booklibraryui.R
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.schedulers.Schedulers
import fi.selbenix.rxjava.subjects.BehaviorSubject
import java.util.concurrent.Executor

class PlayingNotificationBuilder(
    mainThreadExecutor: Executor,
    backgroundExecutor: Executor,
    private val coverImageStore: CoverImageStore,
) {

    private val mainThreadScheduler = Schedulers.from(mainThreadExecutor)
    private val backgroundScheduler = Schedulers.from(backgroundExecutor)
    /**
     * Filled on the first call to blankCover(context) and reused for the life of this builder.
     */
    private var blankCover: Bitmap? = null
    /**
     * Holds the last decoded cover together with its file path and entry. notification() uses the
     * entry to skip loading entirely, and the background decode step uses the path to skip
     * decoding again.
     */
    private var cachedBitmapHolder: CachedBitmapHolder? = null

    private fun blankCover(context: Context): Bitmap {
        var bitmap = blankCover
        if (bitmap != null) {
            return bitmap
        }
        bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.audiobooks_blank_cover)
        blankCover = bitmap
        return bitmap
    }

    /**
     * The entry's title and artist are used only when both are non-null; otherwise the book's
     * title and author from toc are shown. The three actions are always added in the order rewind,
     * play-or-pause, forward, which setShowActionsInCompactView relies on.
     */
    private fun buildNotification(context: Context, toc: Toc, tocEntry: TocEntry?, mediaSession: MediaSessionCompat, playing: Boolean, bitmap: Bitmap?): Notification {
        val notificationBuilder = NotificationCompat.Builder(context, NotificationUtils.audiobookPlayerNotificationChannelId(context))

        val metaTitle = tocEntry?.title
        val metaAuthor = tocEntry?.artist
        var metaExtracted = false
        if (metaTitle != null && metaAuthor != null) {
            notificationBuilder.setContentTitle(metaTitle)
            notificationBuilder.setContentText(metaAuthor)
            metaExtracted = true
        }
        if (!metaExtracted) {
            notificationBuilder.setContentTitle(toc.info.title)
            notificationBuilder.setContentText(toc.info.author)
        }
        notificationBuilder.setLargeIcon(bitmap)

        val contentGroupKey = context.getString(R.string.audiobooks_notification_group_key)
        // The group is set only when the string resource is not blank, so an empty key leaves the
        // notification ungrouped.
        if (!contentGroupKey.isBlank()) {
            notificationBuilder.setGroup(contentGroupKey)
        }

        val intent = Intent(context, AudiobookPlayerActivity::class.java)
        intent.putExtra("guid", toc.guidString)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // The request code is the current time in milliseconds truncated to Int, so calls in
        // different milliseconds produce separate PendingIntents instead of matching one already
        // created for the same intent.
        val pendingIntent = PendingIntent.getActivity(context, System.currentTimeMillis().toInt(), intent, PendingIntent.FLAG_IMMUTABLE)
        notificationBuilder.setContentIntent(pendingIntent)

        // Dismissing the notification delivers a media-button stop action.
        val deleteIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP)
        notificationBuilder.setDeleteIntent(deleteIntent)

        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        notificationBuilder.setSmallIcon(R.drawable.ic_audiobook_notification)

        val rewindAction = NotificationCompat.Action(R.drawable.audiobooks_notification_rewind, context.getString(R.string.audiobooksRewind), pendingIntentForAction(context, NotificationAction.REWIND))
        notificationBuilder.addAction(rewindAction)
        // The middle slot shows pause while playing and play otherwise, so there are always
        // exactly three actions.
        if (playing) {
            val pauseAction = NotificationCompat.Action(R.drawable.audiobooks_notification_pause, context.getString(R.string.audiobooksPause), pendingIntentForAction(context, NotificationAction.PAUSE))
            notificationBuilder.addAction(pauseAction)
        } else {
            val playAction = NotificationCompat.Action(R.drawable.audiobooks_notification_play, context.getString(R.string.audiobooksPlay), pendingIntentForAction(context, NotificationAction.PLAY))
            notificationBuilder.addAction(playAction)
        }
        val forwardAction = NotificationCompat.Action(R.drawable.audiobooks_notification_forward, context.getString(R.string.audiobooksForward), pendingIntentForAction(context, NotificationAction.FORWARD))
        notificationBuilder.addAction(forwardAction)

        val mediaStyle = androidx.media.app.NotificationCompat.MediaStyle()

        mediaStyle.setMediaSession(mediaSession.sessionToken)
        // Indices 0, 1 and 2 are the rewind, play-or-pause and forward actions added above.
        mediaStyle.setShowActionsInCompactView(0, 1, 2)
        MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP)
        notificationBuilder.setStyle(mediaStyle)
        return notificationBuilder.build()
    }

    /**
     * The service receives the enum's toString() as the intent action, for example the action for
     * NotificationAction.PAUSE.
     */
    private fun pendingIntentForAction(context: Context, action: NotificationAction): PendingIntent {
        val intent = Intent(context, AudiobookPlayerService::class.java)
        intent.action = action.toString()
        return PendingIntent.getService(context, System.currentTimeMillis().toInt(), intent, PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Produces a notification that has only its channel set, with no title, icon or actions.
     */
    fun dummyNotificationForServiceStop(context: Context): Notification {
        return NotificationCompat.Builder(context, NotificationUtils.audiobookPlayerNotificationChannelId(context)).build()
    }

    fun notification(context: Context, toc: Toc, currentTocEntry: TocEntry?, mediaSession: MediaSessionCompat, isPlaying: Boolean): Observable<Notification> {
        val tocEntry = currentTocEntry
        val playing = isPlaying
        // Reuses the cached cover only for a non-null entry equal to the cached one. A null entry
        // always goes through the blank-then-load path.
        if (tocEntry != null && cachedBitmapHolder?.tocEntry == tocEntry) {
            val notification = buildNotification(context, toc, tocEntry, mediaSession, playing, cachedBitmapHolder?.bitmap)
            return Single.just(notification).toObservable()
        }

        // Seeding the subject with the blank-cover notification means a subscriber gets a
        // notification at once, before the cover has loaded.
        val subject: BehaviorSubject<Notification> = BehaviorSubject.createDefault(buildNotification(context, toc, tocEntry, mediaSession, playing, blankCover(context)))
        // The cover lookup runs on the background scheduler. If the file path matches the cached
        // one, the cached bitmap is reused. Otherwise the file is decoded and the cache is
        // replaced. BitmapFactory.decodeFile returns null when it cannot decode, and that null is
        // passed on inside Optional, so the notification is then built without a large icon.
        val bitmapSource = coverImageStore.imageFileFromToc(toc, tocEntry)
            .observeOn(backgroundScheduler)
            .map {
                val holder = cachedBitmapHolder
                val absolutePath = it.absolutePath
                if (holder != null && holder.path == absolutePath) {
                    Optional(holder.bitmap)
                } else {
                    val bitmap = BitmapFactory.decodeFile(absolutePath)
                    cachedBitmapHolder = CachedBitmapHolder(bitmap, absolutePath, tocEntry)
                    Optional(bitmap)
                }
            }
            .observeOn(mainThreadScheduler)
        // On success, emits the notification with the real cover and completes the subject, so at
        // most two notifications are emitted.
        val disposable: Disposable = bitmapSource.subscribeBy(onSuccess = {
            subject.onNext(buildNotification(context, toc, tocEntry, mediaSession, playing, it.value))
            subject.onComplete()
        })
        // Disposing the returned Observable also cancels a cover load that is still pending.
        return subject.doOnDispose {
            if (!disposable.isDisposed) {
                disposable.dispose()
            }
        }
    }

    /**
     * Cache record. path is compared against the image file's absolute path, and tocEntry against
     * the current entry.
     */
    data class CachedBitmapHolder(val bitmap: Bitmap?, val path: String, val tocEntry: TocEntry?)
}
