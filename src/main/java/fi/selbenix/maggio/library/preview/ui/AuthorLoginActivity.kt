package fi.selbenix.maggio.library.preview.ui

import android.app.Activity
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import fi.selbenix.maggio.library.preview.util.AuthorUtils

/**
 * The sign-in of a preview deployment: the author names the preview server and the app to look
 * at ([AuthorUtils], which the app config update then names). The result is RESULT_OK with the
 * intent's data when both are given, RESULT_CANCELED on back.
 */
class AuthorLoginActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val previewField = EditText(this).apply {
            hint = "Preview server"
            inputType = InputType.TYPE_CLASS_TEXT
            setText(AuthorUtils.previewId.orEmpty())
        }
        val appField = EditText(this).apply {
            hint = "App id"
            inputType = InputType.TYPE_CLASS_TEXT
            setText(AuthorUtils.richieAppId.orEmpty())
        }
        val signIn = Button(this).apply {
            text = "Sign in"
            setOnClickListener {
                val previewId = previewField.text.toString().trim()
                val appId = appField.text.toString().trim()
                if (previewId.isEmpty() || appId.isEmpty()) return@setOnClickListener
                AuthorUtils.previewId = previewId
                AuthorUtils.richieAppId = appId
                setResult(RESULT_OK, intent)
                finish()
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(previewField)
            addView(appField)
            addView(signIn)
        })
        setResult(RESULT_CANCELED)
    }
}
