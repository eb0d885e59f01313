package fi.selbenix.booklibraryui.model

/**
 * The interface for library items to implement in order to display their own reading list.
 */
interface ReadingListHost {

	/**
	 * Get the static reading list for this item, if available.
	 */
	fun readingList(): ReadingList?

	/**
	 * Handle a new reading list; [previous] is the list it replaces.
	 */
	fun onDidUpdateReadingList(list: ReadingList, previous: ReadingList?)

	/**
	 * Only buttonTitle is nullable; a placeholder always has a description.
	 */
	data class EmptyListPlaceholderStrings(
		val description: String,
		val buttonTitle: String?
	)

	/**
	 * Get the strings shown when the reading list is empty, if any.
	 */
	fun emptyListPlaceholder(): EmptyListPlaceholderStrings?

	/**
	 * Handle the empty reading list button click.
	 */
	fun onEmptyListPlaceholderButtonClicked()
}
