package fi.selbenix.common.urldownload

import org.chromium.net.CronetException

/** A request canceled by its connect, read or call timeout. */
class TimeoutException : CronetException("Request timed out", null)
