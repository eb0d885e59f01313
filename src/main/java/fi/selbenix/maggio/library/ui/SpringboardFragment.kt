/*
 * Shows a grid with one catalog issue per springboard tab and an optional footer of editorial
 * picks. onCreate reads the tabs and settings from the fragment arguments, then creates the
 * adapter and a MultiProductLoader for every product tag of every tab. onCreateView builds the
 * grid and starts a refresh. onResume starts another refresh. Each load result is cut down to one
 * entry per tab and split by entitlement into an accessible section and an inaccessible section
 * for the adapter. Clicks on issues and on editorial picks are passed to the hosting activity
 * through SpringboardCallbacks.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.timesunion.newsapp.R

import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.io.AppdataNetworkingHolder
import fi.selbenix.maggio.library.editorialpicks.EditorialPick
import fi.selbenix.maggio.library.editorialpicks.EditorialPicksConfiguration
import fi.selbenix.maggio.library.editorialpicks.EditorialPicksGroup
import fi.selbenix.maggio.library.editorialpicks.EditorialPicksProvider
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProvider
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.loader.IssueLoader
import fi.selbenix.maggio.library.loader.MultiProductLoader
import fi.selbenix.maggio.library.model.ProductAccessGroupDisplay
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.ui.view.DynamicColumnsGridLayoutManager
import fi.selbenix.maggio.library.ui.view.EditorialPicksGroupView
import fi.selbenix.maggio.library.ui.view.SingleProductGridMarginDecoration
import fi.selbenix.maggio.library.util.UIUtils

import java.util.ArrayList

/**
 * The hosting activity must implement SpringboardCallbacks, which onAttach enforces. Create
 * instances through newInstance so that onCreate finds every argument it reads.
 */
public class SpringboardFragment : Fragment(), TabConfigEquality, IssueLoader.IssueLoaderListener, ScrollableFragment {

    private lateinit var springboardTabs: Array<SpringboardTab>
    private var _position: Int = 0
    override val position: Int
        get() = _position

    private lateinit var gridView: RecyclerView
    private lateinit var adapter: SpringboardAdapter
    private lateinit var layoutManager: DynamicColumnsGridLayoutManager

    private var issues: @JvmSuppressWildcards List<CatalogEntry>? = null
    private var editorialPicksConfiguration: EditorialPicksConfiguration? = null
    private var editorialPicksProvider: EditorialPicksProvider? = null
    private lateinit var issuesLoader: MultiProductLoader

    private var springboardCallbacks: SpringboardCallbacks? = null
    private var editorialPicksGroupView: EditorialPicksGroupView? = null
    private val issueAccessProvider: MultiEntitlementsProvider = MultiEntitlementsProviderHolder.multiEntitlementsProvider
    private var productAccessGroupDisplay: ProductAccessGroupDisplay? = null

    /**
     * Compares tab identifiers in their order, because contentEquals is order-sensitive. For
     * example, [a, b] does not match a configuration of [b, a]. If the configuration has no
     * springboard tabs, the result is false.
     */
    override fun matches(tabConfiguration: TabConfiguration): Boolean {
        val tabs = springboardTabs.map {
            it.identifier
        }.toTypedArray()

        return tabConfiguration.springboardTabs?.contentEquals(tabs) ?: false
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Fails at attach time with an IllegalStateException, rather than later on a click, if the
        // activity cannot receive the selection callbacks.
        check(getActivity() is SpringboardCallbacks) { "${this}.activity does not implement ${SpringboardCallbacks::class}" }
        springboardCallbacks = getActivity() as SpringboardCallbacks
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Throws if the fragment was created without arguments, which is why newInstance is the
        // required entry point.
        val args = this.arguments!!
        this.springboardTabs = (args.getSerializable("products") as SpringboardTabsInfo).productTags
        this._position = args.getInt("position")
        this.editorialPicksConfiguration = args.getParcelable<EditorialPicksConfiguration>("editorial_picks")
        this.productAccessGroupDisplay = args.getParcelable<ProductAccessGroupDisplay>("product_access_group_display")
        val editorialPicksURL = editorialPicksConfiguration?.url
        if (editorialPicksURL != null) {
            editorialPicksProvider = EditorialPicksProvider(editorialPicksURL, AppdataNetworkingHolder.INSTANCE.appdataNetworking)
        }
        // The adapter is created here, before any view exists, so onCreateView can give it the
        // footer and the loader callback always finds it initialised.
        adapter = SpringboardAdapter(this.context!!, true, ::onIssueClick)

        // Tags from all tabs are flattened in tab order, and duplicates are kept. For example,
        // tabs A[x, y] and B[z] give [x, y, z].
        val products = allProductTagsFromSpringboardTabs(springboardTabs)

        issuesLoader = MultiProductLoader(products)
        issuesLoader.setListener(this)

        super.onCreate(savedInstanceState)
    }

    private fun allProductTagsFromSpringboardTabs(springboardTabs: Array<SpringboardTab>): Array<String> {
        return springboardTabs
            .flatMap { springboardTab ->
                springboardTab.productTags.asList()
            }.toTypedArray()
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.m_fragment_springboard_tabs, container, false)

        if (v == null) {
            return null
        }

        // The footer view exists only when the configuration supplied a URL. The provider's last
        // cached group is shown at once, before any fresh load finishes.
        if (editorialPicksProvider != null) {
            editorialPicksGroupView = inflater.inflate(R.layout.m_editorial_picks_group, container, false) as EditorialPicksGroupView
            editorialPicksProvider?.lastEditorialPicksGroup?.let {
                editorialPicksGroupView?.setEditorialPickGroup(it)
            }

            editorialPicksGroupView?.clickItemListener = ::onEditorialClick
        }
        // The adapter gets a null footer when editorial picks are not configured.
        adapter.setFooter(editorialPicksGroupView)

        val context = this.context!!

        gridView = v.requireViewById<RecyclerView>(R.id.m_springboard_grid)
        gridView.addItemDecoration(SingleProductGridMarginDecoration(context))

        gridView.adapter = adapter

        layoutManager = DynamicColumnsGridLayoutManager(context)

        // Items of view types 2 and 0 take the whole row
        layoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // A full-row item spans every column, while an issue takes one. For example, with
                // a span count of 3, a section item fills the row and issues sit three to a row.
                return if ((adapter.getItemViewType(position) == 2) || (adapter.getItemViewType(position) == 0)) {
                    layoutManager.getSpanCount()
                } else {
                    1
                }
            }
        })

        gridView.layoutManager = layoutManager
        // The refresh runs only after layoutManager is assigned, because onIssuesLoaded uses that
        // lateinit field.
        issuesLoader.refresh()
        updateEditorialPicksGroup()
        return v
    }

    override fun onDestroyView() {
        // Detaching the adapter stops the RecyclerView it outlives from still being referenced
        // after the view is gone.
        gridView.adapter = null
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        this.springboardCallbacks = null
    }

    override fun onIssuesLoaded(loader: IssueLoader, issues: @JvmSuppressWildcards List<CatalogEntry>) {
        // Load results that arrive while the fragment is detached are dropped.
        val context = getContext() ?: return

        // The column width is computed from every loaded issue, not just the entries picked for
        // the tabs.
        layoutManager.setMaxColumnWidth(ProductsFragment.calculateMaximumColumnWidth(context, issues))

        val springboradIssues: MutableList<CatalogEntry> = ArrayList<CatalogEntry>()
        // For each tab, the first loaded entry whose product tag belongs to that tab is kept, and
        // a tab with no match is skipped. For example, a tab with tags [z] and issues [x1, z1, z2]
        // gives z1.
        for (tab in springboardTabs) {
            val tabEntry = issues.firstOrNull { entry: CatalogEntry? ->
                tab.productTags.contains(
                    entry?.productTag,
                )
            }
            if (tabEntry != null) {
                springboradIssues.add(tabEntry)
            }
        }
        val groupedIssues = groupedIssues(springboradIssues)

        adapter.setIssuesSections(groupedIssues.issuesWithAccess, groupedIssues.issuesWithNoAccess)

        // The stored list is the per-tab selection, not the full load result.
        this.issues = springboradIssues
    }

    /**
     * Only IssueAccess.HAS_ACCESS counts as entitled, and every other access value goes to the
     * inaccessible group. An empty group becomes null so the adapter gets no section for it. Group
     * names fall back to an empty string when no display configuration was passed.
     */
    private fun groupedIssues(catalog: List<CatalogEntry>): GroupedIssues {
        val entitledIssues: MutableList<CatalogEntry> = ArrayList<CatalogEntry>()
        val nonEntitledIssues: MutableList<CatalogEntry> = ArrayList<CatalogEntry>()
        for (catalogEntry in catalog) {
            val access = issueAccessProvider.accessToIssue(catalogEntry)
            if (access == IssueAccess.HAS_ACCESS) {
                entitledIssues.add(catalogEntry)
            } else {
                nonEntitledIssues.add(catalogEntry)
            }
        }
        val issuesWithAccess = if (entitledIssues.isNotEmpty()) CatalogEntryGroup(productAccessGroupDisplay?.accessibleGroupName ?: "", entitledIssues) else null
        val issuesWithNoAccess = if (nonEntitledIssues.isNotEmpty()) CatalogEntryGroup(productAccessGroupDisplay?.inaccessibleGroupName ?: "", nonEntitledIssues) else null
        return GroupedIssues(issuesWithAccess, issuesWithNoAccess)
    }
    override fun onPause() {
        super.onPause()
        // Pausing the loader here pairs with the resume in onResume.
        issuesLoader.pause()
    }

    override fun onResume() {
        super.onResume()
        issuesLoader.resume()
        // The loader is resumed before it is refreshed, so a refresh started on return to the
        // screen is not issued while the loader is still paused.
        issuesLoader.refresh()
        updateEditorialPicksGroup()
    }

    private fun onIssueClick(issue: CatalogEntry) {
        val issueProductTag = issue.productTag
        // Picks the first tab whose tags contain the issue's tag, so a tag shared by several tabs
        // resolves to the earliest one. first throws if no tab contains the tag.
        springboardTabs
            .first { tab: SpringboardTab ->
                tab.productTags.contains(issueProductTag)
            }
            .let { tab: SpringboardTab ->
                springboardCallbacks?.onSpringboardIssueSelected(tab.identifier)
            }
    }

    /**
     * A null or empty result removes the footer. A non-empty result refreshes the view and puts it
     * back as the footer. This only loads when a provider was created from the configuration URL.
     */
    private fun updateEditorialPicksGroup() {
        editorialPicksProvider?.load { group: EditorialPicksGroup? ->
            if (group == null || group.items.isEmpty()) {
                adapter.setFooter(null)
            } else {
                editorialPicksGroupView?.setEditorialPickGroup(group)
                adapter.setFooter(editorialPicksGroupView)
            }
        }
    }

    private fun onEditorialClick(editorialPick: EditorialPick) {
        springboardCallbacks?.onSpringboardEditorialPickSelected(editorialPick)
    }

    public override fun resetScroll() {
        // This needs the view to have been created, since gridView is a lateinit field assigned in
        // onCreateView.
        UIUtils.scrollRecyclerViewToTop(gridView)
    }

    public companion object {
        /**
         * The argument keys must match those read in onCreate. The tab array is wrapped in
         * SpringboardTabsInfo so it can be stored as a Serializable. A null configuration or
         * display is stored as null, and onCreate reads it back as null.
         */
        @JvmStatic
        public fun newInstance(
            products: Array<SpringboardTab>,
            position: Int,
            editorialPicksConfiguration: EditorialPicksConfiguration?,
            productAccessGroupDisplay: ProductAccessGroupDisplay?,
        ): SpringboardFragment {
            val args = Bundle()
            args.putSerializable("products", SpringboardTabsInfo(products))
            args.putInt("position", position)
            args.putParcelable("editorial_picks", editorialPicksConfiguration)
            args.putParcelable("product_access_group_display", productAccessGroupDisplay)
            val fragment = SpringboardFragment()
            fragment.setArguments(args)
            return fragment
        }
    }
}
