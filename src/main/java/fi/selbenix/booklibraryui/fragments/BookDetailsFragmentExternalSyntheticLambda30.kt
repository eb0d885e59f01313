/*
 * Supplies log text from BookDetailsFragment.downloadBookLogMessage each time message is called.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.common.Log

class BookDetailsFragmentExternalSyntheticLambda30 : Log.LogMessage {
    override fun message(): String {
        return BookDetailsFragment.downloadBookLogMessage()
    }
}
