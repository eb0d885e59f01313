/*
 * Turns each position-sync command into a new state plus a list of effects, and leaves running
 * those effects to the caller. Startup runs as a chain: loading local positions and registering
 * the user leads to UpdateUser, which reads stored device keys; UpdateWithStoredKeys then either
 * registers a device or reads the server, and UpdateDevice saves the new key before reading. Audio
 * and epub position updates merge into localPositions and schedule one delayed upload per burst,
 * guarded by hasScheduledUpload. UploadPositions snapshots pending positions and sends them, and
 * ClearUploadList or ReportError ends that upload. Every networking effect is moved onto
 * mainScheduler so its result arrives on the UI executor.
 */
package fi.selbenix.booklibraryui.position

import fi.selbenix.common.Log
import fi.selbenix.common.reducerstore.Effect
import fi.selbenix.rxjava.Scheduler
import fi.selbenix.rxjava.schedulers.Schedulers
import java.util.concurrent.Executor

/**
 * The clock defaults to wall-clock milliseconds; it stamps previousUpload and is handed to delay
 * when an upload is scheduled.
 */
class PositionSyncReducerContext(
    val clock: () -> Long = { System.currentTimeMillis() },
    val delay: PositionSyncDelay,
    val localStore: PositionSyncLocalStore,
    uiExecutor: Executor,
    val networking: PositionSyncNetworking,
) {
    // Built once from uiExecutor and shared by every networking effect in reduce.
    private val mainScheduler: Scheduler = Schedulers.from(uiExecutor)

    fun reduce(state: PositionSyncState, command: PositionSyncCommand): Pair<PositionSyncState, List<Effect<PositionSyncCommand>>> {
        return when (command) {
            is LoadLocalStateAndRegisterUser -> {
                // State is unchanged and both effects are returned together, so the local load and
                // the user registration have no required order between them.
                state to listOf(
                    localStore.loadContentPositions(),
                    networking.registerUser().receiveOn(mainScheduler),
                )
            }
            is UpdateUser -> {
                state.copy(userKey = command.userKey) to listOf(localStore.readStoredKeys())
            }
            is UpdateWithStoredKeys -> {
                val newState = state.copy(deviceKeys = command.deviceKeys)

                // Without a userKey the device keys are still stored, but no effect is returned.
                val effects = newState.userKey?.let { userKey ->
                    val deviceKey = command.deviceKeys[userKey]

                    // A stored key for this user means the device is already registered, so it
                    // goes straight to reading the server; otherwise it registers first.
                    if (deviceKey == null) {
                        listOf(networking.registerDevice(userKey).receiveOn(mainScheduler))
                    } else {
                        listOf(networking.readFromServer(userKey, newState.serverState?.etag).receiveOn(mainScheduler))
                    }
                } ?: emptyList()

                newState to effects
            }
            is UpdateDevice -> {
                val userKey = state.userKey
                if (userKey != null) {
                    // plus replaces any earlier device key stored for the same user.
                    val newState = state.copy(deviceKeys = state.deviceKeys.plus(userKey to command.deviceKey))

                    newState to listOf(
                        localStore.saveDeviceKey(userKey, command.deviceKey).receiveOn(mainScheduler),
                        networking.readFromServer(userKey, newState.serverState?.etag).receiveOn(mainScheduler),
                    )
                } else {
                    // Reached when the user key is gone by the time the device key arrives, for
                    // example after ClearUserState reset the state; the key is then dropped.
                    Log.debug("Device key ${command.deviceKey} received but looks like we no longer have an user key")
                    state to emptyList()
                }
            }
            is ReadFromServer -> {
                val userKey = state.userKey
                if (userKey != null) {
                    state to listOf(networking.readFromServer(userKey, state.serverState?.etag).receiveOn(mainScheduler))
                } else {
                    Log.debug("Can't read network without userKey")
                    state to emptyList()
                }
            }
            is UpdateWithServerState -> {
                var effects = emptyList<Effect<PositionSyncCommand>>()

                // Reporting the same etag again means we had no changes
                val etagSame = command.serverStateJson == null && state.serverState != null
                val newState = if (etagSame) {
                    state
                } else {
                    state.copy(serverState = command.serverState)
                }

                // Only a non-null JSON is written to the local store.
                if (command.serverStateJson != null) {
                    effects = listOf(localStore.saveContentPositions(command.serverStateJson))
                }

                newState to effects
            }
            is UpdateWithAudioPosition -> {
                // Copying the existing entry keeps its epub position while replacing the audio
                // one; an unseen contentId starts with a null epub position.
                val localPosition = state.localPositions[command.contentId]?.copy(audioPosition = command.audioPosition)
                    ?: Position(audioPosition = command.audioPosition, epubPosition = null)
                val newState = state.copy(
                    localPositions = state.localPositions + mapOf(command.contentId to localPosition),
                    hasScheduledUpload = true,
                )
                var effects = emptyList<Effect<PositionSyncCommand>>()

                // Avoid rescheduling if an upload is already scheduled
                if (!state.hasScheduledUpload) {
                    effects = listOf(delay.scheduleUploadPositions(newState.previousUpload, clock))
                }

                newState to effects
            }
            is UpdateWithEpubPosition -> {
                // Mirrors the audio case: the existing audio position is kept and only the epub
                // position is replaced.
                val localPosition = state.localPositions[command.contentId]?.copy(epubPosition = command.epubPosition)
                    ?: Position(audioPosition = null, epubPosition = command.epubPosition)
                val newState = state.copy(
                    localPositions = state.localPositions + mapOf(command.contentId to localPosition),
                    hasScheduledUpload = true,
                )
                var effects = emptyList<Effect<PositionSyncCommand>>()

                // Avoid rescheduling if an upload is already scheduled
                if (!state.hasScheduledUpload) {
                    effects = listOf(delay.scheduleUploadPositions(newState.previousUpload, clock))
                }

                newState to effects
            }
            is UploadPositions -> {
                val userKey = state.userKey
                val deviceKey = state.currentDeviceKey
                // Resetting the flag here lets the next position update schedule a new upload.
                if (userKey == null) {
                    Log.debug("Not uploading without an user key")
                    state.copy(hasScheduledUpload = false) to emptyList()
                } else if (deviceKey == null) {
                    Log.debug("Not uploading without a device key")
                    state.copy(hasScheduledUpload = false) to emptyList()
                } else if (state.allPositionsForUpload.isEmpty()) {
                    // With nothing to upload, the scheduled tick becomes a server read instead.
                    state to listOf(Effect.action(ReadFromServer))
                } else {
                    // hasScheduledUpload stays true while the upload runs, so position updates in
                    // that time schedule nothing new. This lasts until ClearUploadList resets it, or
                    // ReportError when the upload fails.
                    val newState = state.copy(
                        localPositionsWaitingForUpload = state.allPositionsForUpload,
                        hasScheduledUpload = true,
                    )
                    // Deschedule comes first, so a timer that is still pending cannot start a
                    // second upload while this one runs.
                    val effects = listOf(
                        delay.deschedule(),
                        networking.uploadPositions(newState.localPositionsWaitingForUpload).receiveOn(mainScheduler),
                    )
                    newState to effects
                }
            }
            is ClearUploadList -> {
                // Setting previousUpload to now makes the next scheduled delay count from this
                // upload.
                val newState = state.copy(
                    localPositionsWaitingForUpload = emptyList(),
                    hasScheduledUpload = false,
                    previousUpload = clock(),
                    localPositions = state.localPositionsWithUploadedRemoved,
                )
                newState to emptyList()
            }
            ClearUserState -> {
                // A fresh state drops the keys, positions and flags, and the effects cancel any
                // scheduled upload and remove locally stored content.
                val newState = PositionSyncState()
                newState to listOf(delay.deschedule(), localStore.removeLocalContent())
            }
            is ReportError -> {
                Log.warn(command.error)
                // A failed upload keeps its positions in localPositions and lets the next position
                // update schedule them again.
                if (state.localPositionsWaitingForUpload.isEmpty()) {
                    state to emptyList()
                } else {
                    state.copy(localPositionsWaitingForUpload = emptyList(), hasScheduledUpload = false) to emptyList()
                }
            }
        }
    }
}
