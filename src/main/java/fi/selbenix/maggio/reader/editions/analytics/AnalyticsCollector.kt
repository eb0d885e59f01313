package fi.selbenix.maggio.reader.editions.analytics

import fi.selbenix.maggio.reader.editions.Page

/** Collects the reader's events for analytics. */
class AnalyticsCollector(
    val didStartFillingCrossword: (Page) -> Unit,
)
