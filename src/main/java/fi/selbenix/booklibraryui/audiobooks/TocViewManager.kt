/*
 * Keeps the listed tracks and the marked track in two fields that the adapter reads on every
 * redraw. setToc, selectEntry and updateProgress change those fields and then call
 * notifyDataSetChanged so the rows repaint. The init block binds the adapter and the tap listener,
 * and onDestroy unbinds them.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.support.v4.media.session.PlaybackStateCompat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import fi.selbenix.booklibraryui.binding.adapters.AudiobookPlayerActivityOverrideAdapter

/**
 * The player screen's table of contents: a drawer listing the tracks with their durations, the
 * playing one marked, and a header with the book's progress. A tap on a track hands it to
 * [onTocEntrySelected] and closes the drawer.
 */
class TocViewManager(
    private val binding: AudiobookPlayerActivityOverrideAdapter,
    private val onTocEntrySelected: (TocEntry) -> Unit,
) {
    private var entries: List<TocEntry> = emptyList()
    /**
     * Null means no row is marked; rows are matched with isSameEntry, so a track whose download
     * state or cover changed still counts as marked.
     */
    private var selected: TocEntry? = null

    private val adapter = object : BaseAdapter() {
        override fun getCount(): Int = entries.size

        override fun getItem(position: Int): TocEntry = entries[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = (convertView as? TextView) ?: TextView(parent.context).apply {
                // This is 12 scaled by the screen density, e.g. 24 px at density 2.0; it is set
                // only on new views, and reused ones keep it.
                val padding = (12 * parent.resources.displayMetrics.density).toInt()
                setPadding(padding, padding, padding, padding)
            }
            val entry = getItem(position)
            // An untitled track shows its one-based index, so index 0 reads "1".
            val title = entry.title ?: "${entry.index + 1}"
            view.text = "$title  ${DurationFormatter.formatSeconds(entry.duration)}"
            view.isSelected = entry.isSameEntry(selected)
            view.alpha = if (entry.isSameEntry(selected)) 1f else 0.7f
            return view
        }
    }

    init {
        binding.audiobooksTocView.adapter = adapter
        // The tap reaches the callback before the drawer closes; a position past the list is
        // ignored.
        binding.audiobooksTocView.setOnItemClickListener { _, _, position, _ ->
            val entry = entries.getOrNull(position) ?: return@setOnItemClickListener
            onTocEntrySelected(entry)
            closeDrawer()
        }
    }

    fun setToc(toc: Toc) {
        entries = toc.entries
        // With no old table, a track missing from the new one falls back to the entry at its own
        // index, or to null when the new table is shorter.
        selected = selected?.let { findOldEntryFromUpdatedToc(null, toc, it) }
        adapter.notifyDataSetChanged()
    }

    fun selectEntry(entry: TocEntry?) {
        selected = entry
        adapter.notifyDataSetChanged()
        // A null or absent entry gives -1, so the list is not scrolled.
        entries.indexOfFirst { it.isSameEntry(entry) }.takeIf { it >= 0 }?.let {
            binding.audiobooksTocView.setSelection(it)
        }
    }

    /** Marks the playing track; the state is only used to tell whether one is playing. */
    fun updateProgress(state: PlaybackStateCompat?, entry: TocEntry?) {
        if (state == null || entry == null) return
        // Only a change of track repaints and scrolls the list, not every progress tick.
        if (!entry.isSameEntry(selected)) selectEntry(entry)
    }

    /** [current] and [total] are the book's played and whole length, in ms. */
    fun updateProgressHeader(current: Int, total: Int) {
        // The product is taken as Long because 30,000,000 ms × 100 overflows Int; 90,000 of
        // 360,000 gives 25, and a zero total gives 0.
        val percent = if (total > 0) (current.toLong() * 100 / total).toInt() else 0
        binding.audiobooksTocHeaderProgress.text = "$percent %"
        // Past the end the remainder is clamped to 0; 270,000 ms left is passed on as 270 s, and
        // fractions of a second are dropped.
        binding.audiobooksTocHeaderRemaining.text = "-" + DurationFormatter.formatSeconds(((total - current).coerceAtLeast(0)) / 1000)
    }

    fun isDrawerOpen(): Boolean = binding.audiobooksDrawerLayout.isDrawerOpen(Gravity.END)

    fun openDrawer(entry: TocEntry?) {
        entry?.let { selectEntry(it) }
        binding.audiobooksDrawerLayout.openDrawer(Gravity.END)
    }

    fun closeDrawer() {
        binding.audiobooksDrawerLayout.closeDrawer(Gravity.END)
    }

    fun onDestroy() {
        // Both are cleared so the list no longer calls back into this manager.
        binding.audiobooksTocView.onItemClickListener = null
        binding.audiobooksTocView.adapter = null
    }
}
