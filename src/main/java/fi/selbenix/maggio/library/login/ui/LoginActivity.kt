package fi.selbenix.maggio.library.login.ui

/**
 * The sign-in screen: the web login page of [WebViewActivity] (the page is the intent's data URI).
 */
typealias LoginActivity = WebViewActivity
