package fi.selbenix.common

import android.content.Context
import android.os.Environment
import java.io.File

/**
 * Where downloaded content is kept: the app's internal files directory or its directory on
 * removable (SD card) storage.
 */
enum class StorageOption {
    INTERNAL,
    EXTERNAL;

    companion object {
        /**
         * The app's files directory on a mounted removable volume, or null when the device has
         * none.
         */
        @JvmStatic
        fun sdCardFilesDir(context: Context): File? {
            return context.getExternalFilesDirs(null)
                .filterNotNull()
                .firstOrNull { dir ->
                    Environment.isExternalStorageRemovable(dir) &&
                        Environment.getExternalStorageState(dir) == Environment.MEDIA_MOUNTED
                }
        }
    }
}
