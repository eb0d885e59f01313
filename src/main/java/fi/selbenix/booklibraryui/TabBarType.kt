package fi.selbenix.booklibraryui

/** Where the library's tab bar is: tabs at the top or a bottom navigation bar. */
enum class TabBarType {
    TOP,
    BOTTOM
}
