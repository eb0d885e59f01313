package fi.selbenix.maggio.library.bookshelflist

import java.io.File

/**
 * Keeps the last list service answer's text in [file], so the lists show before the service
 * answers.
 */
class ListAPICache(private val file: File) {
    fun read(): String? = file.takeIf { it.exists() }?.readText()

    fun write(raw: String) {
        file.parentFile?.mkdirs()
        file.writeText(raw)
    }

    fun clear() {
        file.delete()
    }
}
