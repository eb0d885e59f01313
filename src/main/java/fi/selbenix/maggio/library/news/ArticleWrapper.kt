package fi.selbenix.maggio.library.news

/** The article a tap on an n3k item opens (an article tap target's article). */
typealias ArticleWrapper = NewsArticle
