package fi.selbenix.maggio.library

import android.content.Context

import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.utils.RichieErrorReporting

import java.io.File

object DataStorage {

    /**
     * Gives the news cache file.
     * This file will be some file, which may however not exist yet.
     * First time creation is not made by this function, but is rather
     * left to other parts of the application.
     */
    @JvmStatic
    fun newsCacheFile(context: Context, storageOption: StorageOption): File? {
        val storageDir = storageDir(context, storageOption)
        if (storageDir == null) {
            RichieErrorReporting.addBreadcrumb("Could not get general data storage dir")
            return null
        }

        val newsCacheDir = File(storageDir, "NewsCache")
        // mkdirs() returns false for an existing directory, so exists() is checked first; only a
        // real creation failure returns null.
        if (!newsCacheDir.exists() && !newsCacheDir.mkdirs()) {
            Log.error { "Could not create news cache directory" }
            RichieErrorReporting.addBreadcrumb("Could not create news cache directory (path: ${newsCacheDir.absolutePath}")
            RichieErrorReporting.addBreadcrumb("Free space in storage dir: ${storageDir.freeSpace} bytes")

            return null
        }

        return File(newsCacheDir, "newscache.db")
    }

    fun isUsingSdCardStorageButIsNotAvailable(
        storageLocation: StorageOption, context: Context,
    ): Boolean = (storageLocation == StorageOption.EXTERNAL) and (StorageOption.sdCardFilesDir(context) == null)

    fun maggioNewsDir(context: Context, storageOption: StorageOption): File? = storageDir(context, storageOption)?.let {
        File(it, "maggionews2")
    }

    /**
     * Null for any other option, and when the SD card files dir is unavailable; EXTERNAL paths get
     * a package-name subdirectory.
     */
    fun storageDir(context: Context, storageLocation: StorageOption): File? = when (storageLocation) {
        StorageOption.INTERNAL -> context.filesDir
        StorageOption.EXTERNAL -> StorageOption.sdCardFilesDir(context)?.let {
            File(it, context.packageName)
        }
        else -> null
    }
}
