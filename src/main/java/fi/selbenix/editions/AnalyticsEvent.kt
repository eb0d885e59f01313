package fi.selbenix.editions

/** One reader event; parameters carry e.g. "IssueGuid", "IssuePageNumber", "IssuePageCount". */
data class AnalyticsEvent(
    val name: AnalyticsEventId,
    val parameters: Map<String, Any?>,
)
