package fi.selbenix.maggio.library.news

import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowLooper

/** Listens to a feed provider and waits (running the main looper) for its next update. */
internal class FeedUpdates : NewsFeedProviderImpl.NewsFeedUpdateListener {
    val updates = mutableListOf<NewsFeed?>()

    override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
        updates.add(feed)
    }

    fun awaitUpdate(count: Int = 1): NewsFeed? {
        val deadline = System.currentTimeMillis() + 20_000
        while (updates.size < count) {
            assertTrue("timed out waiting for the feed", System.currentTimeMillis() < deadline)
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        return updates[count - 1]
    }
}
