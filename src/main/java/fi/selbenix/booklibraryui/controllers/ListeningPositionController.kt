/*
 * Decides where audiobook playback should resume by comparing the position stored in the book
 * library with the latest position synced from another device. listeningBehaviorForAudiobook
 * gathers both positions and their playback info and hands them to behaviorForPositions, which
 * either picks one position or asks the user to choose; the answer arrives through a Single that
 * succeeds once the library's positions callback has run. play looks up the player's item, toggles
 * music directly and, for other entries, acts on that behavior.
 */
package fi.selbenix.booklibraryui.controllers

import android.app.Activity
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.audiobooks.Audiobook
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.ListeningBehavior
import fi.selbenix.booklibraryui.audiobooks.ListeningBehaviorPromptForPositionChoice
import fi.selbenix.booklibraryui.audiobooks.ListeningBehaviorShowPlayer
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.audiobooks.PositionChoicePrompt
import fi.selbenix.booklibraryui.audiobooks.PositionPlaybackAvailable
import fi.selbenix.booklibraryui.audiobooks.PositionPlaybackInfo
import fi.selbenix.booklibraryui.audiobooks.PositionPlaybackNotAvailable
import fi.selbenix.booklibraryui.audiobooks.SyncedAudioPositionAlertFactory
import fi.selbenix.booklibraryui.audiobooks.SyncedAudioPositionController
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.common.Guid
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject
import kotlin.math.abs

class ListeningPositionController(
    private val bookLibrary: BookLibrary,
) : SyncedAudioPositionController {
    /**
     * Read once at construction; when it is null, play never finds an item and does nothing.
     */
    private val itemProvider = Provider.itemProvider.get()

    /**
     * Both public entry points pass a lookup from position to playback info, so the shared logic
     * works for audiobooks and library entries alike.
     */
    override fun listeningBehaviorForAudiobook(audiobook: Audiobook): Single<ListeningBehavior> =
        listeningBehaviorForAudiobook(
            audiobook.guid,
            audiobook::playbackInfoAtPosition,
        )

    fun listeningBehaviorForBookLibraryEntry(entry: BookLibraryEntry): Single<ListeningBehavior> =
        listeningBehaviorForAudiobook(
            entry.guid,
            entry::entryPlaybackInfo,
        )

    override fun play(
        activity: Activity,
        audiobookPlayer: AudiobookPlayer,
    ): Unit =
        itemProvider?.item(audiobookPlayer.guid)?.let { item ->
            if (item is BookLibraryEntry) {
                // Music skips the position lookup and any prompt, so playback toggles immediately.
                if (item.isMusic) {
                    // we don't support listening position handling
                    // for music and we don't show UI at all
                    audiobookPlayer.togglePlay()
                } else {
                    listeningBehaviorForBookLibraryEntry(item).subscribeBy(
                        onSuccess = { behavior ->
                            when (behavior) {
                                is ListeningBehaviorPromptForPositionChoice -> {
                                    // The user's chosen position is prepared with playback
                                    // starting right away.
                                    SyncedAudioPositionAlertFactory.alertForPositionChoice(
                                        behavior.prompt,
                                        activity,
                                    ).subscribeBy(
                                        onSuccess = { position ->
                                            audiobookPlayer.prepareForPlaybackAtPosition(
                                                position = position,
                                                shouldStartPlayback = true,
                                            )
                                        },
                                    )
                                }

                                is ListeningBehaviorShowPlayer -> {
                                    // Toggling only when the player can start avoids pausing or
                                    // acting on a player that is not ready.
                                    if (audiobookPlayer.canStartPlaying) {
                                        audiobookPlayer.togglePlay()
                                    }

                                    Unit
                                }
                            }
                        },
                    )
                }
            }
        } ?: Unit

    private fun listeningBehaviorForAudiobook(
        guid: Guid,
        audiobookPlaybackInfo: (Position) -> PositionPlaybackInfo?,
    ): Single<ListeningBehavior> {
        // The subject is returned before the positions callback runs, so callers must subscribe to
        // receive the behavior.
        val subject = SingleSubject.create<ListeningBehavior>()

        bookLibrary.positions(guid) { _, positionLocal ->
            val positionSyncService = Provider.positionSyncService.get()?.value

            // Null when the guid has no uuid or no sync service is available, which later yields
            // PositionPlaybackNotAvailable.
            val positionOnAnotherDevice =
                guid.uuid?.let { uuid ->
                    positionSyncService?.latestAudioPositionOnOtherDevice(uuid)
                }

            // A missing position and a lookup that returns null both map to
            // PositionPlaybackNotAvailable.
            val syncedPlaybackInfo =
                positionOnAnotherDevice?.let(audiobookPlaybackInfo) ?: PositionPlaybackNotAvailable

            // without a position from the library, fall back to the one synced from this device
            val localPosition =
                positionLocal ?: guid.uuid?.let { uuid ->
                    positionSyncService?.latestAudioPositionOnThisDevice(uuid)
                }

            // Uses the library position when present, otherwise this device's last synced one, so
            // a library miss can still resume.
            val localPlaybackInfo =
                localPosition?.let(audiobookPlaybackInfo) ?: PositionPlaybackNotAvailable

            // The subject succeeds once, with the behavior derived from both positions.
            subject.onSuccess(
                behaviorForPositions(
                    localPosition = localPosition,
                    positionOnAnotherDevice = positionOnAnotherDevice,
                    localPlaybackInfo = localPlaybackInfo,
                    syncedPlaybackInfo = syncedPlaybackInfo,
                ),
            )
        }

        return subject
    }

    companion object {
        /**
         * A position is used only when its playback info is available; when only one of two
         * positions has it, that one is used. Without a usable position, playback starts from the
         * beginning.
         */
        internal fun behaviorForPositions(
            localPosition: Position?,
            positionOnAnotherDevice: Position?,
            localPlaybackInfo: PositionPlaybackInfo,
            syncedPlaybackInfo: PositionPlaybackInfo,
        ): ListeningBehavior =
            when {
                // With both positions usable, durations less than 5000 apart resume at the one
                // with the smaller duration, ties going to local; for example local 100000 and
                // synced 97000 differ by 3000, so the other device's position wins, while 100000
                // against 90000 differ by 10000 and prompt the user.
                localPosition != null &&
                    positionOnAnotherDevice != null &&
                    localPlaybackInfo is PositionPlaybackAvailable &&
                    syncedPlaybackInfo is PositionPlaybackAvailable ->
                    if (abs(localPlaybackInfo.totalDuration - syncedPlaybackInfo.totalDuration) < 5000) {
                        // Strictly less than, so equal durations fall to the local position.
                        if (syncedPlaybackInfo.totalDuration < localPlaybackInfo.totalDuration) {
                            ListeningBehaviorShowPlayer(positionOnAnotherDevice)
                        } else {
                            ListeningBehaviorShowPlayer(localPosition)
                        }
                    } else {
                        ListeningBehaviorPromptForPositionChoice(
                            PositionChoicePrompt(
                                localPositionMarker = localPosition,
                                localDuration = localPlaybackInfo.totalDuration,
                                otherDevicePositionMarker = positionOnAnotherDevice,
                                otherDeviceDuration = syncedPlaybackInfo.totalDuration,
                            ),
                        )
                    }

                // Local is usable while the other device's position is missing or has no playback
                // info; the next case mirrors this for the other device, and anything else starts
                // at the beginning.
                localPosition != null &&
                    (positionOnAnotherDevice == null || syncedPlaybackInfo !is PositionPlaybackAvailable) &&
                    localPlaybackInfo is PositionPlaybackAvailable ->
                    ListeningBehaviorShowPlayer(localPosition)

                (localPosition == null || localPlaybackInfo !is PositionPlaybackAvailable) &&
                    positionOnAnotherDevice != null &&
                    syncedPlaybackInfo is PositionPlaybackAvailable ->
                    ListeningBehaviorShowPlayer(positionOnAnotherDevice)

                else -> ListeningBehaviorShowPlayer(Position.beginning)
            }
    }
}
