/*
 * Forwards its Unit argument, with the captured service and enabled flag, to
 * AudiobookPlayerService.handleUnitResult.
 */
package fi.selbenix.booklibraryui.audiobooks

class AudiobookPlayerServiceLambda18(
    private val service: AudiobookPlayerService,
    private val enabled: Boolean
) : (Unit) -> Any? {
    override fun invoke(p0: Unit): Any? {
        return AudiobookPlayerService.handleUnitResult(enabled, service, p0)
    }
}
