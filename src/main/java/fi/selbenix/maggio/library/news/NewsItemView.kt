package fi.selbenix.maggio.library.news

import android.content.Context
import android.widget.FrameLayout

/**
 * The view of one laid-out item of the n3k news front (an article, a title or a banner ad), put
 * at the item's frame in the list's content view. News3000LayoutViewProvider fills it with pooled
 * views and takes them back when the item leaves the list.
 */
class NewsItemView(context: Context) : FrameLayout(context)
