/*
 * Wraps a two-level map from group to category name to description, returning empty or null
 * results for unknown groups or a null group.
 */
package fi.selbenix.booklibraryui

data class BooksInCategories(
        private val books: Map<String, Map<String, CategoryDescription>>
) {

    companion object {
        fun empty(): BooksInCategories {
            return BooksInCategories(emptyMap())
        }
    }

    val groups: Collection<String> = books.keys

    fun categories(group: String?): List<CategoryDescription> {
        return books[group]?.values?.toList() ?: emptyList()
    }

    fun category(group: String?, categoryName: String): CategoryDescription? {
        return books[group]?.get(categoryName)
    }

}
