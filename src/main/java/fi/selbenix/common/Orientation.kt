/*
 * The two screen orientations, portrait and landscape, as an enum.
 */
package fi.selbenix.common

enum class Orientation {
    PORTRAIT,
    LANDSCAPE,
}
