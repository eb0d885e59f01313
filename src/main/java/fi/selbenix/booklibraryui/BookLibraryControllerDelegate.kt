package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.analytics.BooksAnalyticsEventListener

/** The host's listener of the book library; every member has a default. */
interface BookLibraryControllerDelegate : BooksAnalyticsEventListener
