package fi.selbenix.common.interfaces

import java.util.Date

/**
 * Source of the current time, replaceable in tests.
 */
interface Clock {
    val currentDate: Date
}
