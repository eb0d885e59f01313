/*
 * Extension functions on CoverImageStore. One picks a cover for a table-of-contents entry, falling
 * back to the table's own cover. The other deletes cached covers that no album or track in the
 * library metadata still references.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject
import java.io.File
import java.net.URL

/**
 * The entry's URL wins when present. If its fetch fails, the table's URL is tried and its outcome
 * is passed on; for example, an entry cover that errors plus a table cover that succeeds yields
 * the table's file. The first lambda given to subscribeBy handles the error, the second handles
 * the file.
 */
fun CoverImageStore.imageFileFromToc(toc: Toc, tocEntry: TocEntry?): Single<File> {
    val bookCoverImageUrl = tocEntry?.coverImageUrl
    val tocCoverImageUrl = toc.coverImageUrl

    val subject = SingleSubject.create<File>()
    if (bookCoverImageUrl != null) {
        fetchCoverImage(bookCoverImageUrl).subscribeBy({
            if (tocCoverImageUrl != null) {
                fetchCoverImage(tocCoverImageUrl).subscribeBy({
                    subject.onError(it)
                }, {
                    subject.onSuccess(it)
                })
            } else {
                // The entry's own error is dropped here and replaced by this generic one.
                subject.onError(Exception("Cover art fetching failed"))
            }
        }, {
            subject.onSuccess(it)
        })
    } else if (tocCoverImageUrl != null) {
        fetchCoverImage(tocCoverImageUrl).subscribeBy({
            subject.onError(it)
        }, {
            subject.onSuccess(it)
        })
    } else {
        subject.onError(Exception("No cover image URL available"))
    }

    return subject
}

fun CoverImageStore.removeUnusedCovers(libraryMetadata: TrackLibraryMetadata) {
    // A null listing, such as for a missing directory, leaves every file untouched.
    val allCoverImageFiles = allCoverImageFiles() ?: return
    val coverImageUrls = mutableSetOf<URL>()

    libraryMetadata.albums.values.forEach { album ->
        album.coverImageUrl?.let { url ->
            coverImageUrls.add(url)
        }
    }
    libraryMetadata.tracks.values.forEach { track ->
        track.coverImageUrl?.let { url ->
            coverImageUrls.add(url)
        }
    }

    // Files are compared by path. This matches because coverImageFile and listFiles both build
    // children of coverImageDirectory. Empty metadata means every file in the directory is
    // deleted.
    val validFiles = coverImageUrls.map { coverImageFile(it) }.toSet()

    allCoverImageFiles.forEach { file ->
        if (!validFiles.contains(file)) {
            file.delete()
        }
    }
}
