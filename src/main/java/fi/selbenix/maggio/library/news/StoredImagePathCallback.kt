package fi.selbenix.maggio.library.news

/**
 * Hands the file the images store found for [path] to [loader], on the main thread (see
 * [StoredImageRunnable]); nothing when the store has no file.
 */
internal class StoredImagePathCallback(
    val loader: NewsFeedFrontImageLoader,
    val path: String,
) : (String?) -> Unit {
    override fun invoke(storedPath: String?) {
        storedPath ?: return
        loader.mainThreadExecutor.execute(StoredImageRunnable(this, storedPath))
    }
}
