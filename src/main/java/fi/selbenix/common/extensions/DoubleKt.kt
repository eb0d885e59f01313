/*
 * Compares doubles with a tolerance: a difference whose magnitude is below epsilon (about 1.5e-8
 * by default) counts as zero.
 */
package fi.selbenix.common.extensions

import kotlin.math.abs
import kotlin.math.sqrt
import kotlin.math.ulp

fun almostEquals(value1: Double, value2: Double): Boolean =
    isAlmostZero(value1 - value2)

fun isAlmostZero(
    value: Double,
    epsilon: Double = sqrt(1.0.ulp)
): Boolean {
    check(epsilon > 0.0)
    return abs(value) < epsilon
}
