package fi.selbenix.maggio.library.event

/** How the user moved to what they now see, as analytics reports it. */
enum class Gesture(val analyticsValue: String) {
    TAP("Tap"),
    LEFT_SWIPE("Left swipe"),
    RIGHT_SWIPE("Right swipe"),
}
