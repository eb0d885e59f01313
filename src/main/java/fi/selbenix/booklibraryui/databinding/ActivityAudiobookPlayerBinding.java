/*
 * Gives typed access to the views of the audiobook player layout, held as public final fields that
 * the constructor sets once. The bind methods wrap an already inflated view, and the inflate
 * methods build R.layout.activity_audiobook_player. The short overloads pass a null binding
 * component and forward to the deprecated ones, which call into ViewDataBinding. A concrete
 * subclass passes the views to the constructor, so callers reach this abstract type only through
 * those factory methods.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;

import fi.selbenix.booklibraryui.R;

public abstract class ActivityAudiobookPlayerBinding extends ViewDataBinding {
    public final TextView audiobooksAuthorLabel;
    public final ImageView audiobooksBlurredCover;
    public final TextView audiobooksBookTitleLabel;
    public final ImageButton audiobooksCloseButton;
    public final FrameLayout audiobooksCoverGradient;
    public final ImageView audiobooksCoverImage;
    /**
     * Typed as DrawerLayout, so callers can open and close drawers on it directly rather than
     * through a cast.
     */
    public final DrawerLayout audiobooksDrawerLayout;
    public final ImageButton audiobooksForwardButton;
    public final LinearLayout audiobooksNoConnectionContainer;
    public final TextView audiobooksNoConnectionLabel;
    public final ImageButton audiobooksPlayPauseButton;
    /**
     * Playback position control; a SeekBar reports its progress as an int between 0 and its max.
     */
    public final SeekBar audiobooksPositionSeekBar;
    public final ImageButton audiobooksRewindButton;
    public final LinearLayout audiobooksSeekBarContainer;
    public final TextView audiobooksSeekBarPositionLabel;
    public final TextView audiobooksSeekBarRemainingLabel;
    public final TextView audiobooksSeekBarTotalTimeRemainingLabel;
    /**
     * The sleep timer is a LinearLayout rather than a Button; its icon Button and its label
     * TextView are held in the next two fields.
     */
    public final LinearLayout audiobooksSleepTimerButton;
    public final Button audiobooksSleepTimerIconButton;
    public final TextView audiobooksSleepTimerLabel;
    public final Button audiobooksSpeedButton;
    public final ImageButton audiobooksTocButton;
    public final LinearLayout audiobooksTocDrawer;
    public final FrameLayout audiobooksTocHeader;
    public final TextView audiobooksTocHeaderProgress;
    public final TextView audiobooksTocHeaderRemaining;
    /**
     * A ListView, so table-of-contents rows come from an adapter set on it, not from this binding.
     */
    public final ListView audiobooksTocView;
    public final ConstraintLayout audiobooksTopContainer;
    public final TextView audiobooksTrackTitleLabel;
    public final LinearLayout container;

    /**
     * Passing null as the binding component uses the default one, the same as calling the
     * deprecated overload below with null.
     */
    public static ActivityAudiobookPlayerBinding bind(View view) {
        return bind(view, null);
    }

    /**
     * With attachToParent true the inflated root is added to viewGroup; with false, viewGroup only
     * supplies layout params for the root.
     */
    public static ActivityAudiobookPlayerBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        return inflate(layoutInflater, viewGroup, attachToParent, null);
    }

    @Deprecated
    public static ActivityAudiobookPlayerBinding bind(View view, Object bindingComponent) {
        // The cast relies on that layout id mapping to this binding type.
        return (ActivityAudiobookPlayerBinding) ViewDataBinding.bind(bindingComponent, view, R.layout.activity_audiobook_player);
    }

    @Deprecated
    public static ActivityAudiobookPlayerBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent, Object bindingComponent) {
        // inflateInternal is generic in its return type, so unlike bind it needs no cast here.
        return ViewDataBinding.inflateInternal(layoutInflater, R.layout.activity_audiobook_player, viewGroup, attachToParent, bindingComponent);
    }

    /**
     * No parent is given, so layout_ attributes on the layout's root are not applied against any
     * parent.
     */
    public static ActivityAudiobookPlayerBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null);
    }

    @Deprecated
    public static ActivityAudiobookPlayerBinding inflate(LayoutInflater layoutInflater, Object bindingComponent) {
        // Same null-parent inflation as the one-argument overload, but with a binding component
        // that the caller chooses.
        return ViewDataBinding.inflateInternal(layoutInflater, R.layout.activity_audiobook_player, null, false, bindingComponent);
    }

    /**
     * Views arrive by position and many share a type, such as the ten TextView parameters, so
     * swapping two arguments of the same type still compiles but binds the wrong view to a field.
     */
    public ActivityAudiobookPlayerBinding(Object bindingComponent, View root, int localFieldCount, TextView audiobooksAuthorLabel, ImageView audiobooksBlurredCover, TextView audiobooksBookTitleLabel, ImageButton audiobooksCloseButton, FrameLayout audiobooksCoverGradient, ImageView audiobooksCoverImage, DrawerLayout audiobooksDrawerLayout, ImageButton audiobooksForwardButton, LinearLayout audiobooksNoConnectionContainer, TextView audiobooksNoConnectionLabel, ImageButton audiobooksPlayPauseButton, SeekBar audiobooksPositionSeekBar, ImageButton audiobooksRewindButton, LinearLayout audiobooksSeekBarContainer, TextView audiobooksSeekBarPositionLabel, TextView audiobooksSeekBarRemainingLabel, TextView audiobooksSeekBarTotalTimeRemainingLabel, LinearLayout audiobooksSleepTimerButton, Button audiobooksSleepTimerIconButton, TextView audiobooksSleepTimerLabel, Button audiobooksSpeedButton, ImageButton audiobooksTocButton, LinearLayout audiobooksTocDrawer, FrameLayout audiobooksTocHeader, TextView audiobooksTocHeaderProgress, TextView audiobooksTocHeaderRemaining, ListView audiobooksTocView, ConstraintLayout audiobooksTopContainer, TextView audiobooksTrackTitleLabel, LinearLayout container) {
        // ViewDataBinding records the binding component, the root view and localFieldCount, the
        // number of observed fields it tracks; the view fields are assigned only after it.
        super(bindingComponent, root, localFieldCount);
        this.audiobooksAuthorLabel = audiobooksAuthorLabel;
        this.audiobooksBlurredCover = audiobooksBlurredCover;
        this.audiobooksBookTitleLabel = audiobooksBookTitleLabel;
        this.audiobooksCloseButton = audiobooksCloseButton;
        this.audiobooksCoverGradient = audiobooksCoverGradient;
        this.audiobooksCoverImage = audiobooksCoverImage;
        this.audiobooksDrawerLayout = audiobooksDrawerLayout;
        this.audiobooksForwardButton = audiobooksForwardButton;
        this.audiobooksNoConnectionContainer = audiobooksNoConnectionContainer;
        this.audiobooksNoConnectionLabel = audiobooksNoConnectionLabel;
        this.audiobooksPlayPauseButton = audiobooksPlayPauseButton;
        this.audiobooksPositionSeekBar = audiobooksPositionSeekBar;
        this.audiobooksRewindButton = audiobooksRewindButton;
        this.audiobooksSeekBarContainer = audiobooksSeekBarContainer;
        this.audiobooksSeekBarPositionLabel = audiobooksSeekBarPositionLabel;
        this.audiobooksSeekBarRemainingLabel = audiobooksSeekBarRemainingLabel;
        this.audiobooksSeekBarTotalTimeRemainingLabel = audiobooksSeekBarTotalTimeRemainingLabel;
        this.audiobooksSleepTimerButton = audiobooksSleepTimerButton;
        this.audiobooksSleepTimerIconButton = audiobooksSleepTimerIconButton;
        this.audiobooksSleepTimerLabel = audiobooksSleepTimerLabel;
        this.audiobooksSpeedButton = audiobooksSpeedButton;
        this.audiobooksTocButton = audiobooksTocButton;
        this.audiobooksTocDrawer = audiobooksTocDrawer;
        this.audiobooksTocHeader = audiobooksTocHeader;
        this.audiobooksTocHeaderProgress = audiobooksTocHeaderProgress;
        this.audiobooksTocHeaderRemaining = audiobooksTocHeaderRemaining;
        this.audiobooksTocView = audiobooksTocView;
        this.audiobooksTopContainer = audiobooksTopContainer;
        this.audiobooksTrackTitleLabel = audiobooksTrackTitleLabel;
        // container is the last field assigned; each field is set exactly once here and stays
        // final after that.
        this.container = container;
    }
}
