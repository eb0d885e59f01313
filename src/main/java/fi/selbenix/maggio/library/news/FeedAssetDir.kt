/*
 * Builds asset directory paths for articles under a feed base directory.
 */
package fi.selbenix.maggio.library.news

import java.io.File

class FeedAssetDir(
    val feedBaseDir: String,
    val appAssetPackDir: () -> String?,
) {
    fun assetDirForArticle(articleUuid: String) = "article-$articleUuid"

    /**
     * For example, uuid "abc" gives the absolute path of feedBaseDir/article-abc.
     */
    fun assetDirPathForArticle(articleUuid: String): String {
        return File(feedBaseDir, assetDirForArticle(articleUuid)).absolutePath
    }
}
