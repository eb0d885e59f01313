package fi.selbenix.booklibraryui.extensions

// A six-digit hex color gets a fully opaque alpha channel added
val String.hexToArgbInt: Int
    get() = (this.replace("#", "").toLong(radix = 16).let { if (it < 0x1000000) it - 0x1000000 else it }).toInt()
