/*
 * Treats its one target in two ways. As a BiFunction, it passes the target as a
 * BookDetailsFragmentExternalSyntheticLambda3, with both inputs, to
 * BookDetailsFragment.onViewCreatedZip. As a log message, it passes the target as a String to
 * OAuth2Config.Companion.isUsernameOverriddenMessage.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.io.model.OAuth2Config
import fi.selbenix.rxjava.functions.BiFunction

class BookDetailsFragmentExternalSyntheticLambda4(val target: Any) : BiFunction<Any?, Any?, Any?>, Log.LogMessage {
    override fun apply(t1: Any?, t2: Any?): Any? {
        return BookDetailsFragment.onViewCreatedZip(target as BookDetailsFragmentExternalSyntheticLambda3, t1, t2)
    }

    override fun message(): String {
        return OAuth2Config.Companion.isUsernameOverriddenMessage(target as String)
    }
}
