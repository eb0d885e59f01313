/*
 * Keeps a playback position per book in one JSON object keyed by guid string and mirrors it to a
 * single file. loadPositions() must run on a background thread before any other call, because it
 * fills the lateinit positions. If the file cannot be loaded, it creates an empty object and saves
 * it. All reads and writes run on fileSystemExecutor. Read results are passed to the completion
 * callbacks through mainThreadExecutor. Every store or remove rewrites the whole file.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Assertions
import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.Locale
import java.util.concurrent.Executor

class PlayingPositionPersister(private val file: File, private val mainThreadExecutor: Executor, private val fileSystemExecutor: Executor) {

    /**
     * Set only by loadPositions(). Reads and writes go through fileSystemExecutor, so they act on
     * this object one after another only if that executor runs tasks serially.
     */
    private lateinit var positions: JSONObject

    /**
     * Returns null when the guid has no entry or the entry is malformed. Any exception, including
     * positions not yet loaded, is logged rather than thrown.
     */
    private fun position(guidString: String): Position? {
        Assertions.assertNotMainThread()
        var position: Position? = null
        try {
            val positionJsonObject = positions.optJSONObject(guidString)
            position = positionFromJson(positionJsonObject)
        } catch (e: Exception) {
            Log.error(e)
        }
        return position
    }

    // FROM BG THREAD
    fun loadPositions() {
        Assertions.assertNotMainThread()
        var positionsObject = Helpers.loadJsonObject(file)
        // A null load result is replaced by an empty object that is written out at once, so the
        // file exists for later saves.
        if (positionsObject == null) {
            positionsObject = JSONObject()
            Helpers.saveStringToDisk(file, positionsObject.toString())
        }
        positions = positionsObject
    }

    fun readStoredPosition(guidString: String, completion: (Position?) -> Unit) {
        Log.verbose { "Reading position for guid: $guidString" }
        fileSystemExecutor.execute {
            val position = position(guidString)
            mainThreadExecutor.execute {
                completion(position)
            }
        }
    }

    /**
     * Guids with no stored position are left out, so the map can be smaller than the list. An
     * empty list yields an empty map, still delivered on the main thread.
     */
    fun readStoredPositions(guids: List<Guid>, completion: (Map<Guid, Position>) -> Unit) {
        Log.verbose { "Reading positions for multiple guids, count: ${guids.size}" }
        fileSystemExecutor.execute {
            val positionsMap = mutableMapOf<Guid, Position>()
            for (guid in guids) {
                val guidString = guid.toString()
                val position = position(guidString)
                if (position != null) {
                    positionsMap[guid] = position
                }
            }
            mainThreadExecutor.execute {
                completion(positionsMap)
            }
        }
    }

    fun removePosition(guid: Guid) {
        Log.verbose { "Removing position for guid: $guid" }
        fileSystemExecutor.execute {
            try {
                // Removing a guid that is not stored changes nothing, but the file is still
                // rewritten.
                positions.remove(guid.toString())
                Helpers.saveStringToDisk(file, positions.toString())
            } catch (e: Exception) {
                Log.warn(e)
            }
        }
    }

    fun storePosition(guid: Guid, position: Position) {
        // Progress is logged with two decimals in Locale.ROOT, so 0.4567 appears as "0.46"
        // whatever the device locale.
        Log.verbose { "Saving file index ${position.fileIndex} position in file ${position.positionInFile} (progress: ${String.format(Locale.ROOT, "%.2f", position.progress)}) guid: ${guid}" }
        fileSystemExecutor.execute {
            try {
                // If the position cannot be turned into JSON, the task ends without touching the
                // stored object or the file.
                val jsonObject = jsonFromPosition(position) ?: return@execute
                positions.put(guid.toString(), jsonObject)
                Helpers.saveStringToDisk(file, positions.toString())
            } catch (e: Exception) {
                Log.error(e)
            }
        }
    }

    companion object {
        /**
         * JSONObject.put throws JSONException for a NaN or infinite double, so such a progress
         * value makes this return null.
         */
        private fun jsonFromPosition(position: Position): JSONObject? {
            try {
                val json = JSONObject()
                json.put("fileIndex", position.fileIndex)
                json.put("positionInFile", position.positionInFile)
                json.put("progress", position.progress)
                return json
            } catch (e: JSONException) {
                Log.error(e)
            }
            return null
        }

        /**
         * fileIndex and positionInFile are required, while progress defaults to 0.0. For example,
         * {"fileIndex":2,"positionInFile":15000} gives Position(2, 15000, 0.0), but a missing
         * fileIndex gives null.
         */
        private fun positionFromJson(json: JSONObject?): Position? {
            if (json == null) {
                return null
            }
            try {
                val fileIndex = json.getInt("fileIndex")
                val positionInFile = json.getLong("positionInFile")
                val progress = json.optDouble("progress", 0.0)
                return Position(fileIndex, positionInFile, progress)
            } catch (e: JSONException) {
                Log.error(e)
            }
            return null
        }
    }
}
