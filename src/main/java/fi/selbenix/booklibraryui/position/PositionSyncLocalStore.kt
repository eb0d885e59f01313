/*
 * Stores per-user device keys and content positions as JSON files, doing disk work on the fs
 * executor and delivering results on the UI executor. Each public method returns an Effect that,
 * when run, may report a PositionSyncCommand through its callback. The keys file is read at most
 * once: loadState moves from Initial to LoadStarted on the first load and to Updated after a save,
 * and later reads reuse that result. Content positions are read fresh on each call and are never
 * cached.
 */
package fi.selbenix.booklibraryui.position

import com.google.gson.Gson
import fi.selbenix.common.Helpers
import fi.selbenix.common.reducerstore.Effect
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import java.io.File
import java.util.concurrent.Executor

/**
 * Fallback used when the keys file content cannot be parsed into StoredData.
 */
private val emptyData = StoredData(deviceKeys = emptyMap())

class PositionSyncLocalStore(
    fsExecutor: Executor,
    stateFile: File,
    serverStateFile: File,
    private val gson: Gson,
    uiExecutor: Executor,
) {
    private val keysFile: File = stateFile
    private val contentPositionsFile: File = serverStateFile
    private val mainScheduler = Schedulers.from(uiExecutor)
    private val backgroundScheduler = Schedulers.from(fsExecutor)

    // Written only by load and saveDeviceKey, with no synchronization.
    private var loadState: LoadState = Initial

    // state access

    private fun load(): Single<StoredData> {
        return when (val state = loadState) {
            is Updated -> {
                Single.just(state.storedData)
            }
            Initial -> {
                // Keeping the pending Single in LoadStarted lets callers that arrive before the
                // read finishes share the same result.
                val future = loadFromDisk()
                loadState = LoadStarted(future)
                future
            }
            is LoadStarted -> {
                state.future
            }
        }
    }

    private fun loadFromDisk(): Single<StoredData> {
        // cache() below makes the disk read and parse run once, however many subscribers there
        // are.
        return Single.fromCallable {
            val content = Helpers.loadStringFromDisk(keysFile)
            try {
                gson.fromJson(content, StoredData::class.java)
            } catch (ignored: Exception) {
                // A parse exception or a null result both become emptyData.
                null
            } ?: emptyData
        }
            .cache()
            .subscribeOn(backgroundScheduler)
            .observeOn(mainScheduler)
    }

    // The loaded positions are wrapped in a ServerState whose second argument is null.
    fun loadContentPositions(): Effect<PositionSyncCommand> = Effect { callback ->
        val future = Single.fromCallable {
            val content = Helpers.loadStringFromDisk(contentPositionsFile)
            gson.fromJson(content, ContentPositions::class.java)
        }
            .subscribeOn(backgroundScheduler)
            .observeOn(mainScheduler)
        // Load errors are not reported to the callback.
        future.subscribeBy(
            onSuccess = {
                val customContentPositions = ServerState(it, null)
                callback(UpdateWithServerState(customContentPositions, null))
            },
            onError = { Log.debug { "No stored content positions: $it" } }
        )
    }

    fun readStoredKeys(): Effect<PositionSyncCommand> = Effect { callback ->
        load().subscribe { stored ->
            callback(UpdateWithStoredKeys(stored?.deviceKeys ?: emptyMap()))
        }.ignoreDisposable()
    }

    // Deletes both files in the background and never calls the callback.
    fun removeLocalContent(): Effect<PositionSyncCommand> = Effect { _ ->
        Single.fromCallable {
            keysFile.delete()
            contentPositionsFile.delete()
        }
            .subscribeOn(backgroundScheduler)
            .subscribeBy()
    }

    // Writes the given string unchanged, without calling the callback.
    fun saveContentPositions(json: String): Effect<PositionSyncCommand> = Effect { _ ->
        val future = Single.fromCallable {
            Helpers.saveStringToDisk(contentPositionsFile, json)
        }
            .subscribeOn(backgroundScheduler)

        future.subscribeBy()
    }

    fun saveDeviceKey(userKey: String, deviceKey: String): Effect<PositionSyncCommand> = Effect { _ ->
        load().subscribe { stored ->
            val deviceKeys = stored?.deviceKeys?.toMutableMap() ?: mutableMapOf()
            // An existing entry for userKey is replaced; for example, {a=1} with ("b", "2")
            // becomes {a=1, b=2}.
            deviceKeys[userKey] = deviceKey
            val newStored = StoredData(deviceKeys = deviceKeys)
            // Setting Updated before the write lets later loads return this map without reading
            // the disk.
            loadState = Updated(newStored)
            saveToDisk(newStored)
        }.ignoreDisposable()
    }

    private fun saveToDisk(data: StoredData) {
        Single.fromCallable {
            val content = gson.toJson(data)
            Helpers.saveStringToDisk(keysFile, content)
        }
            .subscribeOn(backgroundScheduler)
            .subscribeBy()
    }
}
