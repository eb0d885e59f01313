/*
 * Immutable value bundle for displaying an edition. Description and download date may be absent,
 * while the other values are always present.
 */
package fi.selbenix.editions

import fi.selbenix.common.IntSize
import java.util.Date

data class EditionDisplayInfo(val coverSize: IntSize,
                              val title: String,
                              val description: String?,
                              val date: Date,
                              val downloadDate: Date?,
                              val isFree: Boolean)
