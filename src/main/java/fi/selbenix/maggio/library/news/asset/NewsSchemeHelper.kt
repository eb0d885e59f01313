package fi.selbenix.maggio.library.news.asset

import java.util.regex.Pattern

/**
 * The greedy "(.+)" strips everything up to the last "/app-assets/".
 */
fun relativePathFromArticleAppAssetFileUrl(url: String) =
    (Pattern.compile(RICHIE_NEWS_SCHEME, Pattern.LITERAL).toString() + "(.+)\\/app-assets\\/")
        .toRegex()
        .replace(url, "")

fun relativePathFromArticleLocalFileUrl(url: String) =
    (Pattern.compile(RICHIE_NEWS_SCHEME, Pattern.LITERAL).toString() + "[^\\/]+\\/")
        .toRegex()
        .replace(url, "")

const val RICHIE_NEWS_SCHEME = "richienews://"
