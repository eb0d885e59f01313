/*
 * Shows one asset-pack file full screen in a WebView: create() stores the file name in the
 * fragment arguments, and onCreateView resolves that name through the current asset pack and loads
 * it as a file URI, or logs a warning and leaves the view blank.
 */
package fi.selbenix.maggio.library.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import java.io.File

/**
 * A page of the asset pack (an HTML file a universal link or a notification names) shown full
 * screen over the library. Links in it open in the same view.
 */
class AssetWebViewFragment : Fragment() {
    /**
     * Read from the arguments rather than a field, so the name survives the fragment being
     * recreated.
     */
    private val assetFileName: String?
        get() = arguments?.getString(ARG_ASSET_FILE_NAME)

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val webView = WebView(inflater.context)
        webView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        webView.isClickable = true
        webView.settings.javaScriptEnabled = true
        webView.settings.allowFileAccess = true
        webView.webViewClient = WebViewClient()
        // Null when no name was passed, no asset pack is loaded, or the pack gives no path for the
        // name.
        val path = assetFileName?.let { AssetPackHolder.getAssetPack()?.getFilePath(it) }
        if (path != null) {
            webView.loadUrl(File(path).toURI().toString())
        } else {
            Log.warn("No asset pack page ${assetFileName ?: ""}")
        }
        return webView
    }

    companion object {
        private const val ARG_ASSET_FILE_NAME = "asset-file-name"

        fun create(assetFileName: String): AssetWebViewFragment = AssetWebViewFragment().apply {
            arguments = Bundle().apply { putString(ARG_ASSET_FILE_NAME, assetFileName) }
        }
    }
}
