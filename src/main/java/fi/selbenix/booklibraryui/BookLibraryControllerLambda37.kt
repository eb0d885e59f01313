/*
 * Serves as both a privacy-consent provider for HttpEventLogger and a log message source. Each
 * method delegates to a static call and keeps no state, so one instance can fill both roles.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.download.BookDownload
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.http.HttpEventLogger
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface

public class BookLibraryControllerLambda37 : HttpEventLogger.PrivacyPolicyConsentProvider, Log.LogMessage {

	/**
	 * The log text comes from BookDownload, not BookLibraryController.
	 */
	override fun message(): String {
		return BookDownload.downloadLogMessage()
	}

	override fun privacyPolicyConsent(): PrivacyPolicyConsentInterface {
		return BookLibraryController.privacyPolicyConsent()
	}
}
