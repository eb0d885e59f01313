/*
 * Copies the four fields of an IssueAnalyticsInformation onto an event as attributes and returns
 * that same event, so a call can be placed directly inside a write.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.analytics.Event

internal object IssueEventDecorator {
    @JvmStatic
    fun decorate(event: Event, issueAnalyticsInformation: IssueAnalyticsInformation): Event {
        event.setAttribute("IssueName", issueAnalyticsInformation.name)
        event.setAttribute("ProductTag", issueAnalyticsInformation.productTag)
        event.setAttribute("ProductName", issueAnalyticsInformation.productName)
        // The issueUuid field is written under the key IssueGuid, and null fields are passed
        // through as they are.
        event.setAttribute("IssueGuid", issueAnalyticsInformation.issueUuid)
        return event
    }
}
