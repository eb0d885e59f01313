/*
 * A Clock that reads the device time anew on each access.
 */
package fi.selbenix.common

import fi.selbenix.common.interfaces.Clock
import java.util.Date

/**
 * The system clock.
 */
class NormalClock : Clock {
    override val currentDate: Date
        get() = Date()
}
