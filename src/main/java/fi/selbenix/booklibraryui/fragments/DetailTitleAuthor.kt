package fi.selbenix.booklibraryui.fragments

import android.view.LayoutInflater
import android.view.View
import fi.selbenix.booklibraryui.databinding.BooklibraryuiDetailCoverHeaderBinding
import fi.selbenix.booklibraryui.databinding.BooklibraryuiDetailTitleAuthorBinding

/** Puts the title and author block into the details header. */
fun inflateTitleAuthorView(inflater: LayoutInflater, headerBinding: BooklibraryuiDetailCoverHeaderBinding) {
    val container = headerBinding.booklibraryuiDetailTitleAuthorContainer
    container.removeAllViews()
    BooklibraryuiDetailTitleAuthorBinding.inflate(inflater, container, true)
}

/** Sets the title and author (or other second line, hidden when blank) of the details header. */
fun BooklibraryuiDetailCoverHeaderBinding.setTitleAuthorStrings(main: String?, sub: String?) {
    val block = booklibraryuiDetailTitleAuthorContainer.getChildAt(0) ?: return
    val titleAuthor = BooklibraryuiDetailTitleAuthorBinding.bind(block)
    titleAuthor.booklibraryuiDetailTitle.text = main.orEmpty()
    titleAuthor.booklibraryuiDetailAuthor.text = sub.orEmpty()
    titleAuthor.booklibraryuiDetailAuthor.visibility = if (sub.isNullOrBlank()) View.GONE else View.VISIBLE
}
