/*
 * Immutable holder of a label's font name, font size and color value.
 */
package fi.selbenix.maggio.library.model

class LabelStyleConfig(val fontName: String, val fontSize: Double, val color: Int)
