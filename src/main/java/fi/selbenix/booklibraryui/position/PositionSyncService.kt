package fi.selbenix.booklibraryui.position

import fi.selbenix.booklibraryui.audiobooks.Position as AudioPlayerPosition
import fi.selbenix.booklibraryui.books.PositionMarker
import fi.selbenix.common.reducerstore.ReducerStore
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable
import java.net.URL
import java.util.UUID

/**
 * Turns epub and audio position events into store commands. Position queries read the store's
 * current snapshot at call time.
 */
class PositionSyncService(
    eventProvider: PositionEventBridge,
    private val store: ReducerStore<PositionSyncState, PositionSyncCommand>,
    val updateUrl: (URL) -> Unit,
) {
    private val eventBridge: PositionEventBridge = eventProvider
    private val disposables = CompositeDisposable()

    /**
     * Emits the resulting state of each store transition.
     */
    val stateObservable: Observable<PositionSyncState> = store.valueObservable

    init {
        eventBridge.epubObservable
            .subscribeBy { bpos ->
                bpos.guid.uuid?.let { uuid ->
                    store.send(UpdateWithEpubPosition(uuid, EpubPosition.fromPositionMarker(bpos.position)))
                }
            }.disposeIn(disposables)

        eventBridge.audioObservable
            .subscribeBy { bpos ->
                bpos.guid.uuid?.let { uuid ->
                    store.send(UpdateWithAudioPosition(uuid, AudioPosition.fromPosition(bpos.position)))
                }
            }.disposeIn(disposables)
    }

    fun clearUserState() {
        store.send(ClearUserState)
    }

    // Return the latest available position, regardless if this device has the latest position or not.
    fun latestAudioPositionOnAnyDevice(contentId: UUID): AudioPlayerPosition? {
        // A position on this device always wins, even if another device has a newer one. The other
        // device is used only when this device has none.
        return latestAudioPositionOnThisDevice(contentId) ?: latestAudioPositionOnOtherDevice(contentId)
    }

    fun latestAudioPositionOnOtherDevice(contentId: UUID): AudioPlayerPosition? {
        return store.currentValue.latestAudioPositionOnOtherDevice(contentId)
    }

    // Always return the position on this device and never on any other device.
    fun latestAudioPositionOnThisDevice(contentId: UUID): AudioPlayerPosition? {
        return store.currentValue.latestAudioPositionOnThisDevice(contentId)
    }

    // Return the latest available position, regardless if this device has the latest position or not.
    fun latestReadingPositionOnAnyDevice(contentId: UUID): PositionMarker? {
        return latestReadingPositionOnThisDevice(contentId) ?: latestReadingPositionOnOtherDevice(contentId)
    }

    fun latestReadingPositionOnOtherDevice(contentId: UUID): PositionMarker? {
        return store.currentValue.latestReadingPositionOnOtherDevice(contentId)
    }

    // Always return the position on this device and never on any other device.
    fun latestReadingPositionOnThisDevice(contentId: UUID): PositionMarker? {
        return store.currentValue.latestReadingPositionOnThisDevice(contentId)
    }

    fun onDestroy() {
        // Subscriptions are disposed before the bridge is destroyed, so no event is forwarded
        // during teardown.
        disposables.dispose()
        eventBridge.onDestroy()
    }

    fun refresh() {
        store.send(ReadFromServer)
    }

    fun start() {
        // Loads stored positions and registers the user. The device registration and first server
        // read follow from the results.
        store.send(LoadLocalStateAndRegisterUser)
    }

    fun uploadPositions() {
        store.send(UploadPositions)
    }
}
