/*
 * Built only through `newInstance`, which puts the photos, the start index, the article and the
 * section and flow names into the arguments. `onCreateView` reads them back to build a `ViewPager`
 * over `PhotosAdapter`. It writes the "opened" analytics event only on first creation, not when
 * the fragment is restored. Each adapter page is a frame holding a fit-centered image, which
 * Picasso loads, with the caption along its bottom.
 */
package fi.selbenix.maggio.library.news

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.news.analytics.withArticle
import fi.selbenix.maggio.library.news.model.NewsPhoto

/**
 * An article's photo gallery over the article pages: the photos side by side, starting at the one
 * tapped, each with its caption. Back closes it.
 */
class PhotoGalleryFragment : Fragment() {

    /**
     * Read from the arguments on each access; missing or wrong-typed photos give an empty list and
     * a pager with no pages.
     */
    private val photos: List<NewsPhoto>
        get() = requireArguments().serializable<ArrayList<NewsPhoto>>(ARG_PHOTOS).orEmpty()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val pager = ViewPager(context).apply {
            setBackgroundColor(Color.BLACK)
            adapter = PhotosAdapter(photos)
            // Set after the adapter, because `ViewPager` ignores `currentItem` while it has no
            // adapter or no items. A missing argument gives 0, and an index past the end is
            // clamped to the last photo.
            currentItem = requireArguments().getInt(ARG_INITIAL_POSITION)
        }
        // `savedInstanceState` is non-null when the fragment is recreated, for example after
        // rotation, so the event is written once per opening.
        if (savedInstanceState == null) {
            // Without an article argument no event is written.
            requireArguments().serializable<NewsArticle>(ARG_ARTICLE)?.let { article ->
                LibraryAnalytics.write(
                    Event.create("Article: photo gallery opened").withArticle(article)
                        .withAttribute("Section", requireArguments().getString(ARG_SECTION_NAME))
                        .withAttribute("Flow", requireArguments().getString(ARG_FLOW_NAME))
                )
            }
        }
        return pager
    }

    private class PhotosAdapter(private val photos: List<NewsPhoto>) : PagerAdapter() {
        override fun getCount(): Int = photos.size

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val photo = photos[position]
            val context = container.context
            val image = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
            val caption = TextView(context).apply {
                text = photo.caption
                setTextColor(Color.WHITE)
                // An empty or missing caption is hidden, so no empty strip covers the photo.
                visibility = if (photo.caption.isNullOrEmpty()) View.GONE else View.VISIBLE
            }
            val page = FrameLayout(context).apply {
                addView(image, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                addView(caption, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
            }
            // When the app's Picasso provider has no instance yet, the image stays blank.
            Provider.picasso.get()?.picasso?.load(photo.url)?.into(image)
            // The `PagerAdapter` contract: `instantiateItem` adds the view itself and returns it
            // as the page key, which `isViewFromObject` and `destroyItem` then use.
            container.addView(page)
            return page
        }

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            container.removeView(item as View)
        }

        override fun isViewFromObject(view: View, item: Any): Boolean = view === item
    }

    companion object {
        private const val ARG_PHOTOS = "photos"
        private const val ARG_INITIAL_POSITION = "initial_position"
        private const val ARG_ARTICLE = "article"
        private const val ARG_SECTION_NAME = "section_name"
        private const val ARG_FLOW_NAME = "flow_name"

        fun newInstance(
            photos: ArrayList<NewsPhoto>,
            initialPosition: Int,
            article: NewsArticle,
            sectionName: String,
            flowName: String,
        ): PhotoGalleryFragment = PhotoGalleryFragment().apply {
            // These keys are the only link between `newInstance` and the readers in `onCreateView`
            // and `photos`.
            arguments = Bundle().apply {
                putSerializable(ARG_PHOTOS, photos)
                putInt(ARG_INITIAL_POSITION, initialPosition)
                putSerializable(ARG_ARTICLE, article)
                putString(ARG_SECTION_NAME, sectionName)
                putString(ARG_FLOW_NAME, flowName)
            }
        }

        /**
         * On API 33 and up it uses the typed `getSerializable`; below that it uses the untyped one
         * with `as?`, which gives null for a missing key or a value of the wrong type.
         */
        @Suppress("DEPRECATION", "UNCHECKED_CAST")
        private inline fun <reified T : java.io.Serializable> Bundle.serializable(key: String): T? =
            if (Build.VERSION.SDK_INT >= 33) getSerializable(key, T::class.java) else getSerializable(key) as? T
    }
}
