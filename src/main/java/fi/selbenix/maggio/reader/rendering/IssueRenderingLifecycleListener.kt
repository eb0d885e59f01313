package fi.selbenix.maggio.reader.rendering

/** Told when the rendering context of an issue (its page rendering) begins and ends. */
interface IssueRenderingLifecycleListener {
    fun issueRenderingContextDidBeginForIssue(issueID: String)
    fun issueRenderingContextDidEndForIssue(issueID: String)
}
