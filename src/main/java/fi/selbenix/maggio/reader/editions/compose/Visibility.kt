package fi.selbenix.maggio.reader.editions.compose

/** Whether an ad spread has been seen in full in the swiper, and whether it has left it since. */
enum class Visibility {
    NotShown,
    Visible,
    Invisible,
}
