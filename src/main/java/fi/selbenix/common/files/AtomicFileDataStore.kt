package fi.selbenix.common.files

import android.util.AtomicFile
import fi.selbenix.common.Log
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

/**
 * The contents of one file, replaced as a whole: a write goes to a new file that takes the old
 * one's place only once complete, so a crash never leaves half-written data.
 */
class AtomicFileDataStore(file: File) {
    private val atomicFile = AtomicFile(file)

    /** The stored bytes, or null when nothing is stored or the file cannot be read. */
    @Synchronized
    fun read(): ByteArray? {
        return try {
            atomicFile.readFully()
        } catch (e: FileNotFoundException) {
            null
        } catch (e: IOException) {
            Log.warn("Could not read ${atomicFile.baseFile}", e)
            null
        }
    }

    /** Replaces the stored bytes; false when the write failed and the old contents remain. */
    @Synchronized
    fun write(data: ByteArray): Boolean {
        atomicFile.baseFile.parentFile?.mkdirs()
        val stream = try {
            atomicFile.startWrite()
        } catch (e: IOException) {
            Log.warn("Could not write ${atomicFile.baseFile}", e)
            return false
        }
        return try {
            stream.write(data)
            atomicFile.finishWrite(stream)
            true
        } catch (e: IOException) {
            Log.warn("Could not write ${atomicFile.baseFile}", e)
            atomicFile.failWrite(stream)
            false
        }
    }

    @Synchronized
    fun delete() {
        atomicFile.delete()
    }
}
