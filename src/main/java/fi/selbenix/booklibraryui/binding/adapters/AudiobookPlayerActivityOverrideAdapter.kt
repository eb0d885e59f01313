/*
 * Holds every view of the audiobook player screen as a plain field, so player code can drive one
 * object whether the views came from the library's layout or were built by a host and passed to
 * the constructor. The companion's inflate builds it from activity_audiobook_player by looking up
 * each view by id under the inflated root. The constructor parameters are positional and many
 * share a type. Swapping two TextViews or ImageButtons still compiles but binds the wrong view, so
 * the argument order in inflate must follow the parameter order exactly.
 */
package fi.selbenix.booklibraryui.binding.adapters

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.drawerlayout.widget.DrawerLayout
import fi.selbenix.booklibraryui.R

/**
 * The views of the audiobook player screen (the fields of activity_audiobook_player, as in
 * ActivityAudiobookPlayerBinding), from the library's layout or from one the host gives.
 */
class AudiobookPlayerActivityOverrideAdapter(
    val root: View,
    val audiobooksAuthorLabel: TextView,
    val audiobooksBlurredCover: ImageView,
    val audiobooksBookTitleLabel: TextView,
    val audiobooksCloseButton: ImageButton,
    val audiobooksCoverGradient: FrameLayout,
    val audiobooksCoverImage: ImageView,
    val audiobooksDrawerLayout: DrawerLayout,
    val audiobooksForwardButton: ImageButton,
    val audiobooksNoConnectionContainer: LinearLayout,
    val audiobooksNoConnectionLabel: TextView,
    val audiobooksPlayPauseButton: ImageButton,
    val audiobooksPositionSeekBar: SeekBar,
    val audiobooksRewindButton: ImageButton,
    val audiobooksSeekBarContainer: LinearLayout,
    val audiobooksSeekBarPositionLabel: TextView,
    val audiobooksSeekBarRemainingLabel: TextView,
    val audiobooksSeekBarTotalTimeRemainingLabel: TextView,
    val audiobooksSleepTimerButton: LinearLayout,
    val audiobooksSleepTimerIconButton: Button,
    val audiobooksSleepTimerLabel: TextView,
    val audiobooksSpeedButton: Button,
    val audiobooksTocButton: ImageButton,
    val audiobooksTocDrawer: LinearLayout,
    val audiobooksTocHeader: FrameLayout,
    val audiobooksTocHeaderProgress: TextView,
    val audiobooksTocHeaderRemaining: TextView,
    val audiobooksTocView: ListView,
    val audiobooksTopContainer: ConstraintLayout,
    val audiobooksTrackTitleLabel: TextView,
    val container: LinearLayout
) {
    /**
     * The only factory shown; a host that supplies its own layout calls the constructor directly
     * with its own views.
     */
    companion object {
        /** The player screen from the library's own layout. */
        fun inflate(inflater: LayoutInflater): AudiobookPlayerActivityOverrideAdapter {
            // Inflated with no parent and attachToRoot false, so layout params declared on the
            // root element are not applied here. The caller still has to place root in a window or
            // container.
            val root = inflater.inflate(R.layout.activity_audiobook_player, null, false)
            // Arguments follow the constructor one for one; the type of each findViewById is
            // inferred from its parameter. An id whose view has another class fails here with a
            // ClassCastException. An id missing from the layout yields null, which the non-null
            // parameter rejects when the adapter is constructed.
            return AudiobookPlayerActivityOverrideAdapter(
                root,
                root.findViewById(R.id.audiobooks_author_label),
                root.findViewById(R.id.audiobooks_blurred_cover),
                root.findViewById(R.id.audiobooks_book_title_label),
                root.findViewById(R.id.audiobooks_close_button),
                root.findViewById(R.id.audiobooks_cover_gradient),
                root.findViewById(R.id.audiobooks_cover_image),
                root.findViewById(R.id.audiobooks_drawer_layout),
                root.findViewById(R.id.audiobooks_forward_button),
                root.findViewById(R.id.audiobooks_no_connection_container),
                root.findViewById(R.id.audiobooks_no_connection_label),
                root.findViewById(R.id.audiobooks_play_pause_button),
                root.findViewById(R.id.audiobooks_position_seek_bar),
                root.findViewById(R.id.audiobooks_rewind_button),
                root.findViewById(R.id.audiobooks_seek_bar_container),
                root.findViewById(R.id.audiobooks_seek_bar_position_label),
                root.findViewById(R.id.audiobooks_seek_bar_remaining_label),
                root.findViewById(R.id.audiobooks_seek_bar_total_time_remaining_label),
                root.findViewById(R.id.audiobooks_sleep_timer_button),
                root.findViewById(R.id.audiobooks_sleep_timer_icon_button),
                root.findViewById(R.id.audiobooks_sleep_timer_label),
                root.findViewById(R.id.audiobooks_speed_button),
                root.findViewById(R.id.audiobooks_toc_button),
                root.findViewById(R.id.audiobooks_toc_drawer),
                root.findViewById(R.id.audiobooks_toc_header),
                root.findViewById(R.id.audiobooks_toc_header_progress),
                root.findViewById(R.id.audiobooks_toc_header_remaining),
                root.findViewById(R.id.audiobooks_toc_view),
                root.findViewById(R.id.audiobooks_top_container),
                root.findViewById(R.id.audiobooks_track_title_label),
                root.findViewById(R.id.container)
            )
        }
    }
}
