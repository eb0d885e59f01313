package fi.selbenix.maggio.library

import java.net.URL

// Orders URLs by their string form.
class UrlComparator<T> : Comparator<URL> {
    /**
     * Unlike URL.equals, this never resolves hosts; only toString() output is compared.
     */
    override fun compare(a: URL, b: URL): Int {
        return compareValues(a.toString(), b.toString())
    }
}
