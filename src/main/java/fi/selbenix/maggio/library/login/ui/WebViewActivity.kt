/*
 * Shows a web page in an in-app WebView and reports back when the page navigates to a URL that
 * starts with the login scheme string resource. Callers build the launch intent with intent(),
 * which carries the page URL and title as extras. onCreate installs a WebViewClient that
 * intercepts matching navigations. onLoginUrlDetected then stores the intercepted URL as the
 * activity's intent data and returns it with KEY_LOGIN_RESULT_CODE before finishing.
 */
package fi.selbenix.maggio.library.login.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import com.timesunion.newsapp.R

import fi.selbenix.maggio.library.ui.OrientationControlActivity

class WebViewActivity : OrientationControlActivity() {

    companion object {
        private const val KEY_LOGIN_URL = "url"
        private const val KEY_TITLE = "title"

        const val KEY_LOGIN_REQUEST_CODE = 23459
        const val KEY_LOGIN_RESULT_CODE = 98572345

        @JvmStatic
        fun intent(context: Context, url: String, title: String?) = Intent(context, WebViewActivity::class.java).also {
            it.action = Intent.ACTION_VIEW
            it.putExtra(KEY_LOGIN_URL, url)
            it.putExtra(KEY_TITLE, title)
        }
    }

    lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        title = intent.getStringExtra(KEY_TITLE)

        setContentView(R.layout.m_activity_web_login)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        webView = findViewById<WebView>(R.id.login_web_view)!!

        val urlScheme = getString(R.string.m_login_url_scheme)

        webView.settings.javaScriptEnabled = true

        webView.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // A matching URL is consumed by returning true, so the WebView never tries to load
                // the scheme URL; any other URL falls through to default handling and loads in
                // place.
                if (url != null && url.startsWith(urlScheme)) {
                    onLoginUrlDetected(url)
                    return true
                }

                return super.shouldOverrideUrlLoading(view, url)
            }
        }

        // Started as the sign-in screen (LoginActivity), the page is the intent's data URI.
        webView.loadUrl(intent.getStringExtra(KEY_LOGIN_URL) ?: intent.dataString ?: return)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Leaving through the up button sets no result, so the caller never receives
        // KEY_LOGIN_RESULT_CODE on this path.
        finish()
        return true
    }

    private fun onLoginUrlDetected(url: String) {
        intent.data = Uri.parse(url)
        setResult(KEY_LOGIN_RESULT_CODE, intent)
        finish()
    }
}
