package fi.selbenix.booklibraryui.audiobooks

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import fi.selbenix.rxjava.Single

/** Where the player starts an audiobook, as the synced listening positions decide. */
interface SyncedAudioPositionController {
    fun play(activity: Activity, audiobookPlayer: AudiobookPlayer)

    fun listeningBehaviorForAudiobook(audiobook: Audiobook): Single<ListeningBehavior>
}

sealed class ListeningBehavior

/** Open the player at [position]. */
data class ListeningBehaviorShowPlayer(val position: Position) : ListeningBehavior()

/** Let the user choose between the local position and the other device's. */
data class ListeningBehaviorPromptForPositionChoice(val prompt: PositionChoicePrompt) : ListeningBehavior()

object SyncedAudioPositionAlertFactory {
    /**
     * Asks which position to continue from. Succeeds with the chosen one; cancelling the dialog
     * keeps the local position.
     */
    fun alertForPositionChoice(prompt: PositionChoicePrompt, activity: Activity): Single<Position> =
        Single.create { emitter ->
            val local = DurationFormatter.formatSeconds((prompt.localDuration / 1000).toInt())
            val other = DurationFormatter.formatSeconds((prompt.otherDeviceDuration / 1000).toInt())
            AlertDialog.Builder(activity)
                .setTitle("Continue listening")
                .setItems(arrayOf("This device: $local", "Other device: $other")) { _, which ->
                    emitter.onSuccess(if (which == 1) prompt.otherDevicePositionMarker else prompt.localPositionMarker)
                }
                .setOnCancelListener { emitter.onSuccess(prompt.localPositionMarker) }
                .show()
        }
}
