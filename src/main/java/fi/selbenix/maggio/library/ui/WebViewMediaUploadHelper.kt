package fi.selbenix.maggio.library.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import fi.selbenix.common.Log

/**
 * Lets a web view in [fragment] pick files for an `<input type="file">`: it opens the system's
 * chooser and hands the picked files back to the web view. It must be created while the fragment
 * is being constructed (a field initializer), before the fragment is created.
 */
class WebViewMediaUploadHelper(fragment: Fragment) {

    private var pendingCallback: ValueCallback<Array<Uri>>? = null

    private val launcher: ActivityResultLauncher<android.content.Intent> =
        fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val callback = pendingCallback
            pendingCallback = null
            callback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data))
        }

    /**
     * Returns true when the chooser was opened; then [filePathCallback] is answered once, with
     * the picked files or null.
     */
    fun showMediaChooserIfSupported(
        context: Context,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?,
    ): Boolean {
        if (filePathCallback == null || fileChooserParams == null) {
            return false
        }
        // A chooser still open for an earlier request is answered with nothing.
        pendingCallback?.onReceiveValue(null)
        pendingCallback = filePathCallback
        return try {
            launcher.launch(fileChooserParams.createIntent())
            true
        } catch (e: ActivityNotFoundException) {
            Log.warn("No file chooser in ${context.packageName}: $e")
            pendingCallback = null
            filePathCallback.onReceiveValue(null)
            false
        }
    }
}
