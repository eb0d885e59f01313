package fi.selbenix.common.urldownload

import org.chromium.net.CronetException

/** The server answered 416 to the Range a resumed download asked for. */
class UnsatisfiableRangeException : CronetException("Requested range not satisfiable", null)
