/*
 * A stateless two-argument callback that casts its inputs to Boolean and Pair and returns the
 * result of BookDetailsFragment.downloadBookWithState.
 */
package fi.selbenix.booklibraryui.fragments

class BookDetailsFragmentExternalSyntheticLambda20 : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return BookDetailsFragment.downloadBookWithState(p1 as Boolean, p2 as Pair<*, *>)
    }
}
