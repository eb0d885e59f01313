/*
 * Removes stale asset packs that sit next to a kept pack's directory, using the file-system
 * executor. Every other directory is deleted. A file survives only if its name plus "-assets"
 * equals the kept directory's name, so the kept pack's manifest file stays.
 */
package fi.selbenix.maggio.library.assetpacks

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log

import java.io.File

class OldAssetPackCleaner {
    private val fsExecutor = ExecutorPool.fsExecutor
    fun cleanOtherAssetPacks(assetPack: AssetPack?) {
        // A null pack or a null assetsDir skips the cleanup entirely.
        assetPack?.assetsDir?.let { assetsDir ->
            fsExecutor.execute(Runnable {
                try {
                    val assetsDirectoryFile = File(assetsDir)
                    val targetDirectoryName = assetsDirectoryFile.name
                    val parentDirectory = assetsDirectoryFile.parentFile
                    parentDirectory?.listFiles()?.forEach { fileInDirectory ->
                        val name = fileInDirectory.name
                        if (fileInDirectory.isDirectory) {
                            if (name != targetDirectoryName) {
                                Helpers.deleteDirectory(fileInDirectory)
                            }
                        } else {
                            // Example: with the kept directory "abc-assets", the file "abc" is
                            // kept and "xyz" is deleted.
                            if ("$name-assets" != targetDirectoryName) {
                                fileInDirectory.delete()
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Failures are logged, not rethrown, because they happen on the executor with
                    // no caller to handle them.
                    Log.error("Unable to clean old asset packs: $e")
                }
            })
        }
    }
}
