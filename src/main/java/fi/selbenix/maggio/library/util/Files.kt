package fi.selbenix.maggio.library.util

import android.net.Uri
import java.io.File

/** The file's file:// URL, e.g. for loading it into a web view. */
fun File.toFileUrl(): String = Uri.fromFile(this).toString()
