/*
 * Reads the locally stored issues JSON on the background executor and turns each parsed issue into
 * a MaggioIssue that also carries on-disk state from the issues cache directory. It then hands the
 * list and any error to the caller on the main executor. The JSON file location is fixed once at
 * construction, but the cache directory is looked up again on every load from the storage
 * provider. A leftover ".bak" file is restored over the current file before parsing. Any failure
 * calls the parsing error handler and delivers an empty list together with the exception.
 */
package fi.selbenix.editions.internal.io

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.internal.catalog.MaggioIssue
import fi.selbenix.editions.internal.model.RemoteIssue
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.editions.internal.util.IssueResourceSelector
import java.io.File
import java.io.FileInputStream
import java.util.Date
import java.util.concurrent.Executor

internal class AllIssuesLoader @JvmOverloads constructor(
    private val context: Context,
    private val mainExecutor: Executor,
    private val backgroundExecutor: Executor,
    private val storageLocationProvider: () -> StorageOption,
    private val issuesParsingErrorHandler: () -> Unit,
) {
    /**
     * Resolved once with the storage option current at construction, so a later change of option
     * moves the cache directory used by loads but not this file.
     */
    private val issuesJsonFile: File? = DataStorage.issuesJsonFile(context, storageLocationProvider.invoke())

    /**
     * The result callback runs once per call, always through mainExecutor. When the file is
     * absent, it gets an empty list and a null error.
     */
    fun loadIssues(result: (issues: List<MaggioIssue>, error: Exception?) -> Unit) {
        val issues = mutableListOf<RemoteIssue>()
        // The parser appends into this call's own list, which is read only after parse returns, so
        // separate loads never share a list.
        val parser = object : IssuesJsonStreamParser(IssueResourceSelector.from(context)) {
            override fun didParseIssue(issue: RemoteIssue) {
                issues.add(issue)
            }
        }

        backgroundExecutor.execute(
            object : Runnable {
                override fun run() {
                    val issuesCacheDir = DataStorage.issuesCacheDir(context, storageLocationProvider.invoke())

                    var resultList = emptyList<MaggioIssue>()
                    var thrownError: Exception? = null
                    // A local copy gives the null check and every later use one stable reference.
                    @Suppress("NAME_SHADOWING") val issuesJsonFile: File? = issuesJsonFile
                    if (issuesJsonFile?.exists() == true) {
                        // For example, ".../issues.json" gets the backup path
                        // ".../issues.json.bak".
                        val issuesJsonBackupFile = File(issuesJsonFile.path + ".bak")
                        val startTimestamp = System.currentTimeMillis()
                        try {
                            // A leftover backup replaces the current issues file before parsing
                            if (issuesJsonBackupFile.exists()) {
                                // The current file is deleted first so that the backup can be
                                // renamed onto a free path.
                                issuesJsonFile.delete()
                                issuesJsonBackupFile.renameTo(issuesJsonFile)
                            }
                            parser.parse(FileInputStream(issuesJsonFile))

                            // Both guid lists are read once after parsing and reused for every
                            // issue.
                            val onDiskIssueGuids = issuesCacheDir.onDiskIssueGuids()
                            val readyIssueGuids = issuesCacheDir.readyToBePreparedForPresentationGuids()

                            resultList = issues.map { remoteIssue ->
                                val isOnDisk = onDiskIssueGuids.contains(remoteIssue.guid)
                                val isReadyToBePreparedForPresentation = readyIssueGuids.contains(remoteIssue.guid)
                                // The download date is the folder's last-modified time. An issue
                                // whose guid folder exists gets that time; any other issue gets
                                // null.
                                val dateAcquired = if (isOnDisk) {
                                    Date(
                                        File(
                                            issuesCacheDir,
                                            remoteIssue.guid
                                        ).lastModified()
                                    )
                                } else {
                                    null
                                }
                                MaggioIssue(
                                    remoteIssue = remoteIssue,
                                    isOnDisk = isOnDisk,
                                    isReadyToBePreparedForPresentation = isReadyToBePreparedForPresentation,
                                    downloadDate = dateAcquired
                                )
                            }
                        } catch (e: Exception) {
                            // This catches failures from the restore, the parse or the mapping.
                            // resultList stays empty because it is assigned only after the whole
                            // map completes.
                            Log.debug("Error parsing issues: $e")
                            issuesParsingErrorHandler()
                            thrownError = e
                        }
                        // Timing is logged on both success and failure. The duration is converted
                        // to seconds, so 1500 ms is reported as 1.5.
                        val endTimestamp = System.currentTimeMillis()
                        Log.debug(object : Log.LogMessage {
                            override fun message(): String {
                                val duration = ((endTimestamp - startTimestamp).toDouble()) / 1000.0
                                return "Parsing duration: $duration seconds"
                            }
                        })
                    }

                    // The hand-off happens even when no file existed, so callers always get an
                    // answer.
                    mainExecutor.execute(
                        object : Runnable {
                            override fun run() {
                                result.invoke(resultList, thrownError)
                            }
                        }
                    )
                }
            }
        )
    }

    /** Return a list of all Guids with their folder on disk considered as valid. */
    private fun File?.onDiskIssueGuids(): List<String> {
        // A null or missing cache directory yields no guids rather than an error.
        if (this == null || !exists()) {
            return emptyList()
        }

        // Only subdirectory names count as guids; plain files in the cache directory are ignored.
        return listFiles().filter {
            it.isDirectory()
        }.map {
            it.name
        }
    }

    /** Return the Guids of the issue folders that contain the ready-to-be-prepared marker file. */
    private fun File?.readyToBePreparedForPresentationGuids(): List<String> {
        if (this == null || !exists()) {
            return emptyList()
        }

        // A folder qualifies only if it is a directory holding the marker entry. Every guid found
        // here therefore also appears in the on-disk list.
        return listFiles().filter {
            val readyFile = File(
                it,
                "readyToBePreparedForPresentation"
            )
            return@filter it.isDirectory() && readyFile.exists()
        }.map {
            it.name
        }
    }
}
