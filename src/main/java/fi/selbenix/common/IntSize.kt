/*
 * A width and height in whole units that Java serialization can store.
 */
package fi.selbenix.common

import java.io.Serializable

data class IntSize(val width: Int, val height: Int) : Serializable
