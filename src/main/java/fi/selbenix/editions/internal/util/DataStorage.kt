package fi.selbenix.editions.internal.util

import android.content.Context
import fi.selbenix.common.StorageOption
import java.io.File

/** Where the e-paper issues are kept: the issues list file and one folder per downloaded issue. */
object DataStorage {

    const val ISSUES_JSON_FILENAME = "issues_metadata.json"
    private const val ISSUES_DIR = "Issues"

    /** The saved issues list; it may not exist yet. Null when the storage location is unavailable. */
    @JvmStatic
    fun issuesJsonFile(context: Context, storageOption: StorageOption): File? =
        fi.selbenix.maggio.library.DataStorage.storageDir(context, storageOption)?.let { File(it, ISSUES_JSON_FILENAME) }

    /** The folder holding each downloaded issue in a folder named by its guid, created on demand. */
    @JvmStatic
    fun issuesCacheDir(context: Context, storageOption: StorageOption): File? {
        val storageDir = fi.selbenix.maggio.library.DataStorage.storageDir(context, storageOption) ?: return null
        val dir = File(storageDir, ISSUES_DIR)
        if (!dir.exists() && !dir.mkdirs()) {
            return null
        }
        return dir
    }
}
