/*
 * Turns each issue downloader callback into a named analytics event, tags it with the issue's
 * name, product tag, product name and GUID through IssueEventDecorator, and writes it to
 * LibraryAnalytics. Every callback builds a fresh IssueAnalyticsInformation from the ContentValues
 * it is given, and the listener holds no state between calls. Only the download-completed callback
 * adds anything more, a Duration attribute.
 */
package fi.selbenix.maggio.library.analytics

import android.content.ContentValues
import fi.selbenix.common.analytics.Event
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.maggio.library.event.LibraryAnalytics

internal class IssueDownloadEventListener : IssueDownloader.EventListener {
    /**
     * The string given to Event.create is the event name recorded in analytics, so changing it
     * changes what the events are reported as.
     */
    override fun onDownloadBegan(contentValues: ContentValues) {
        LibraryAnalytics.write(
            IssueEventDecorator.decorate(
                Event.create("Download began"),
                IssueAnalyticsInformation(contentValues)
            )
        )
    }

    override fun onDownloadCancelled(contentValues: ContentValues) {
        LibraryAnalytics.write(
            IssueEventDecorator.decorate(
                Event.create("Download cancelled"),
                IssueAnalyticsInformation(contentValues)
            )
        )
    }

    override fun onDownloadCompleted(contentValues: ContentValues, duration: Long) {
        val event = IssueEventDecorator.decorate(
            Event.create("Download completed"),
            IssueAnalyticsInformation(contentValues)
        )
        // Duration is attached after the issue attributes and before the write, passed on
        // unchanged from the downloader.
        event.withAttribute("Duration", duration)
        LibraryAnalytics.write(event)
    }

    override fun onDownloadFailed(contentValues: ContentValues) {
        LibraryAnalytics.write(
            IssueEventDecorator.decorate(
                Event.create("Download failed"),
                IssueAnalyticsInformation(contentValues)
            )
        )
    }

    override fun onDownloadResumed(contentValues: ContentValues) {
        LibraryAnalytics.write(
            IssueEventDecorator.decorate(
                Event.create("Download resumed"),
                IssueAnalyticsInformation(contentValues)
            )
        )
    }

    /**
     * Being ready to read has an event of its own, apart from the download-completed and
     * processing-completed events.
     */
    override fun onDownloadedIssueIsReadyToRead(contentValues: ContentValues) {
        LibraryAnalytics.write(
            IssueEventDecorator.decorate(
                Event.create("Downloaded issue ready to read"),
                IssueAnalyticsInformation(contentValues)
            )
        )
    }

    override fun onProcessingCompleted(contentValues: ContentValues) {
        LibraryAnalytics.write(
            IssueEventDecorator.decorate(
                Event.create("Processing completed"),
                IssueAnalyticsInformation(contentValues)
            )
        )
    }

    override fun onProcessingResumed(contentValues: ContentValues) {
        LibraryAnalytics.write(
            IssueEventDecorator.decorate(
                Event.create("Processing resumed"),
                IssueAnalyticsInformation(contentValues)
            )
        )
    }

    /**
     * The stop callback is recorded under a name that covers both download and processing.
     */
    override fun onProcessingStopped(contentValues: ContentValues) {
        LibraryAnalytics.write(
            IssueEventDecorator.decorate(
                Event.create("Download/processing stopped"),
                IssueAnalyticsInformation(contentValues)
            )
        )
    }
}
