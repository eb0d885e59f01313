/*
 * Keeps downloaded front images on disk in one folder per feed URL, and names each file with a
 * base name plus a ".WIDTHxHEIGHT" suffix so the stored size can be read back from the name.
 * Lookups match files by name prefix, and size checks parse that suffix. Purges delete either
 * smaller copies of one image or the images of articles no longer in a feed. Disk work runs on the
 * shared fs executor, where weakly held listeners are told about a path.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.common.Mutable
import fi.selbenix.common.files.SafeFileNamer

import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.Executor

import kotlin.math.max

class NewsFeedFrontImagesStore(private val storeDir: String) {
    interface NewsFeedFrontImagesStoreListener {
        fun imageAvailableAtPath(path: String)
    }

    private val backgroundExecutor: Executor = ExecutorPool.fsExecutor

    private var listeners: MutableList<WeakReference<NewsFeedFrontImagesStoreListener>> =
        ArrayList()

    /**
     * Listeners are compared by identity, so adding the same object twice registers it once, and
     * the weak references never keep a listener alive.
     */
    @Synchronized fun addListener(listener: NewsFeedFrontImagesStoreListener) {
        for (existingListener in listeners) {
            val lis = existingListener.get()

            if (lis === listener) {
                return
            }
        }

        listeners.add(WeakReference(listener))
    }

    /**
     * Shares the lock with addListener and is usually called from the executor thread; afterwards,
     * entries whose listeners were collected are dropped by swapping in a filtered copy.
     */
    @Synchronized private fun notifyListeners(path: String) {
        for (listener in listeners) {
            listener.get()?.imageAvailableAtPath(path)
        }

        listeners =
            listeners.filter {
                it.get() != null
            }.toMutableList()
    }

    fun feedPath(feedUrl: String): String {
        val feedHash: String = SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(feedUrl)
        val feedDirectory: File = File(storeDir, feedHash)

        // Builds storeDir / name derived from the feed URL / front_images, the folder that
        // purgeImagesFromFeed scans.
        return File(feedDirectory, "front_images").absolutePath
    }

    private fun purgeSmallerVersions(forPath: String, completion: () -> Unit) {
        backgroundExecutor.execute {
            val file = File(forPath)
            val parentDir = file.parentFile
            val matchingFiles: MutableList<File> = ArrayList()
            // Any file whose name begins with the given file name counts as a version of the
            // image, whatever its size suffix.
            parentDir.listFiles()?.forEach { storedImageFile ->
                if (storedImageFile.name.startsWith(file.name)) {
                    matchingFiles.add(storedImageFile)
                }
            }
            var highestSize: Int = 0
            matchingFiles.forEach { file ->
                try {
                    // Reads the width between the first dot and the x, so "abc.600x337" gives 600;
                    // names that fail to parse are logged and skipped.
                    val widthString = file.name.split(".")[1].split("x")[0]
                    highestSize = max(widthString.toInt(), highestSize)
                } catch (e: Exception) {
                    Log.warn("Image file not following the right naming")
                }
            }
            // Keeps only files that carry the largest width: 300x168 and 600x337 leave just the
            // 600 file. Unparsed names are deleted too, unless they happen to contain that marker.
            matchingFiles.forEach { file ->
                if (!file.name.contains(".${highestSize}x")) {
                    file.delete()
                }
            }
            // Called after the deletes, so newImageAvailable notifies listeners only once the
            // smaller copies are gone.
            completion()
        }
    }

    fun purgeImagesFromFeed(feedUrl: String, articles: Array<NewsArticle>) {
        backgroundExecutor.execute {
            val uuids: MutableList<String> = ArrayList(articles.size)
            for (article in articles) {
                uuids.add(article.uuid().toString())
            }
            val uuidSet: Set<String> = uuids.toSet()
            File(feedPath(feedUrl)).listFiles()?.forEach { file ->
                val uuidWithSize = file.name.split(".")
                // The text before the first dot is taken as the article uuid. A missing folder
                // makes listFiles return null, and then nothing is deleted.
                if (!uuidSet.contains(uuidWithSize[0])) {
                    file.delete()
                }
            }
        }
    }

    fun imagePathFromStoredPath(storedPath: String): String {
        val file = File(storedPath)
        // Drops everything from the first dot on, turning "abc.600x337" back into the base path
        // "abc".
        val fileName = file.name.split(".")[0]
        return File(file.parentFile, fileName).absolutePath
    }

    fun appendSizeInformationToFileName(fileName: String, size: IntSize): String =
        "$fileName." + size.width + "x" + size.height

    fun newImageAvailable(path: String) {
        purgeSmallerVersions(path) {
            notifyListeners(path)
        }
    }

    fun imageAvailableForSize(
        path: String,
        desiredSize: IntSize,
        availableRequestedSize: Mutable<IntSize>,
    ): Boolean {
        val foundPath = storedImagePath(path)
        if (foundPath == null) {
            return false
        } else {
            val foundFile = File(foundPath)
            if (!(foundFile?.exists() ?: false)) {
                return false
            }
            try {
                // A stored "abc.600x337" checked against 400x224 passes: it writes 600x337 into
                // availableRequestedSize and returns true. A stored 300x168 returns false and
                // leaves the value unchanged. Malformed names throw and end in false.
                val dimensions = (foundFile?.name)?.split(".")?.get(1)?.split("x")
                if (dimensions != null) {
                    val width = dimensions[0].toInt()
                    val height = dimensions[1].toInt()
                    val returnedSize = IntSize(width, height)
                    val isSuitableSize =
                        (returnedSize.width >= desiredSize.width) &&
                            (returnedSize.height >= desiredSize.height)

                    if (isSuitableSize) {
                        availableRequestedSize.value = returnedSize
                    }
                    return isSuitableSize
                } else {
                    return false
                }
            } catch (e: Exception) {
                return false
            }
        }
    }

    fun storedImagePath(imagePath: String, completion: (String?) -> Unit) {
        backgroundExecutor.execute {
            val file = File(imagePath)
            val parentDir = file.parentFile
            val parentFiles = parentDir.listFiles()
            parentFiles?.forEach { fileFromFolder ->
                if (fileFromFolder.name.startsWith(file.name)) {
                    // The completion runs on the executor thread with the first match in listFiles
                    // order, which is not guaranteed, or with null if nothing matches.
                    completion(fileFromFolder.absolutePath)
                    return@execute
                }
            }
            completion(null)
        }
    }

    fun storedImagePath(imagePath: String): String? {
        val file = File(imagePath)
        val parentDir = file.parentFile
        val parentFiles = parentDir.listFiles()
        parentFiles?.forEach { fileFromFolder ->
            if (fileFromFolder.name.startsWith(file.name)) {
                return fileFromFolder.absolutePath
            }
        }
        return null
    }

    fun loadImage(imagePath: String) {
        storedImagePath(imagePath) { path ->
            if (path != null) {
                // Listeners receive the base path that was requested, not the stored file's path.
                notifyListeners(imagePath)
            }
        }
    }
}
