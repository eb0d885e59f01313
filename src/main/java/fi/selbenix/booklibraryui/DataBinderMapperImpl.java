/*
 * Turns Android layout resource ids and root-view tags into concrete data binding objects for the
 * 35 layouts listed here, and turns binding property ids back into names. A layout id from
 * R.layout is first translated through a sparse table into a small local id from 1 to 35. That
 * local id picks a switch case, which checks that the root view's tag is the exact string expected
 * for that layout before constructing the matching binding. getLayoutId goes the other way, from a
 * tag string to an R.layout id, using a separate hash table built from the same 35 layouts, and
 * convertBrIdToString maps integer property ids from 0 to 229 to their names. All tables are
 * static and filled once in static initializers; this class only reads them afterwards.
 */
package fi.selbenix.booklibraryui;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.databinding.ActivityAudiobookPlayerBindingImpl;
import fi.selbenix.booklibraryui.databinding.AudiobooksSheetListItemBindingImpl;
import fi.selbenix.booklibraryui.databinding.AudiobooksTocEntryBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiActionBarPlaylistBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiActionBarTitleBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiActionBarTitleDefaultBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiAddToPlaylistItemBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiBookActionsMenuItemBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiBookCoverOverlayBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiBookDetailItemBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiBookListItemBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiCategoryListItemBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiCompositionListItemBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiCustomActionBarBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiDetailCoverHeaderBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiDetailMusicItemBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiDetailRelatedListBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiDetailTitleAuthorBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiFragmentBookDetailsBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiFragmentLibraryBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiFragmentSearchBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiLibrarySegmentedControlSegmentsBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiLoadingErrorOverlayBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiLoadingSpinnerBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiLoadingSpinnerOverlayBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMainLayoutBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMediaFilterPickerItemBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiRateBookBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiSearchButtonBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiSegmentedControlBookTypeSegmentsBindingImpl;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiSpinnerDialogBindingImpl;
import fi.selbenix.booklibraryui.databinding.EmptySheetLayoutBindingImpl;
import fi.selbenix.booklibraryui.databinding.ReadingActivityActionBarLayoutBindingImpl;
import fi.selbenix.booklibraryui.databinding.TocEntryBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Subclass of the library's DataBinderMapper with no instance fields, so every instance answers
 * the same way from the static tables below and collectDependencies can create instances freely.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local ids run consecutively from 1 to 35, one per layout, and are used only inside this class.
   * None may be 0, because the sparse lookup returns 0 for an unknown layout and getDataBinder
   * treats any id not above 0 as not handled here. Each value must also be unique, since two
   * switch cases with the same constant label would not compile.
   */
  private static final int LAYOUT_ACTIVITYAUDIOBOOKPLAYER = 1;

  private static final int LAYOUT_AUDIOBOOKSSHEETLISTITEM = 2;

  private static final int LAYOUT_AUDIOBOOKSTOCENTRY = 3;

  private static final int LAYOUT_BOOKLIBRARYUIACTIONBARPLAYLIST = 4;

  private static final int LAYOUT_BOOKLIBRARYUIACTIONBARTITLE = 5;

  private static final int LAYOUT_BOOKLIBRARYUIACTIONBARTITLEDEFAULT = 6;

  private static final int LAYOUT_BOOKLIBRARYUIADDTOPLAYLISTITEM = 7;

  private static final int LAYOUT_BOOKLIBRARYUIBOOKACTIONSMENUITEM = 8;

  private static final int LAYOUT_BOOKLIBRARYUIBOOKCOVEROVERLAY = 9;

  private static final int LAYOUT_BOOKLIBRARYUIBOOKDETAILITEM = 10;

  private static final int LAYOUT_BOOKLIBRARYUIBOOKLISTITEM = 11;

  private static final int LAYOUT_BOOKLIBRARYUICATEGORYLISTITEM = 12;

  private static final int LAYOUT_BOOKLIBRARYUICOMPOSITIONLISTITEM = 13;

  private static final int LAYOUT_BOOKLIBRARYUICUSTOMACTIONBAR = 14;

  private static final int LAYOUT_BOOKLIBRARYUIDETAILCOVERHEADER = 15;

  private static final int LAYOUT_BOOKLIBRARYUIDETAILMUSICITEM = 16;

  private static final int LAYOUT_BOOKLIBRARYUIDETAILRELATEDLIST = 17;

  private static final int LAYOUT_BOOKLIBRARYUIDETAILTITLEAUTHOR = 18;

  private static final int LAYOUT_BOOKLIBRARYUIFRAGMENTBOOKDETAILS = 19;

  private static final int LAYOUT_BOOKLIBRARYUIFRAGMENTLIBRARY = 20;

  private static final int LAYOUT_BOOKLIBRARYUIFRAGMENTSEARCH = 21;

  /**
   * One of only two layouts whose binding constructor takes an array of views. The single-view
   * path wraps its view in a one-element array for this layout, and the array overload of
   * getDataBinder also has a case for it.
   */
  private static final int LAYOUT_BOOKLIBRARYUILIBRARYSEGMENTEDCONTROLSEGMENTS = 22;

  private static final int LAYOUT_BOOKLIBRARYUILOADINGERROROVERLAY = 23;

  private static final int LAYOUT_BOOKLIBRARYUILOADINGSPINNER = 24;

  private static final int LAYOUT_BOOKLIBRARYUILOADINGSPINNEROVERLAY = 25;

  private static final int LAYOUT_BOOKLIBRARYUIMAINLAYOUT = 26;

  private static final int LAYOUT_BOOKLIBRARYUIMEDIAFILTERPICKERITEM = 27;

  private static final int LAYOUT_BOOKLIBRARYUIMINIPLAYER = 28;

  private static final int LAYOUT_BOOKLIBRARYUIRATEBOOK = 29;

  private static final int LAYOUT_BOOKLIBRARYUISEARCHBUTTON = 30;

  /**
   * The second of the two array-constructed layouts, handled by both getDataBinder overloads like
   * local id 22.
   */
  private static final int LAYOUT_BOOKLIBRARYUISEGMENTEDCONTROLBOOKTYPESEGMENTS = 31;

  private static final int LAYOUT_BOOKLIBRARYUISPINNERDIALOG = 32;

  private static final int LAYOUT_EMPTYSHEETLAYOUT = 33;

  private static final int LAYOUT_READINGACTIVITYACTIONBARLAYOUT = 34;

  /**
   * Highest local id. It equals the number of layouts, 35, which is also the initial capacity
   * given to both layout tables.
   */
  private static final int LAYOUT_TOCENTRY = 35;

  /**
   * Keyed by R.layout resource id, valued by local id. Resource ids are large, widely spaced ints,
   * so a sparse array stores them without boxing, and a lookup is a binary search over the sorted
   * keys.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(35);

  static {
    // Every layout that getDataBinder can build needs a row here. For a layout whose row is
    // missing, the lookup gives local id 0, and getDataBinder returns null without reading the
    // tag. The order of the puts does not matter, because the sparse array keeps its keys sorted.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_audiobook_player, LAYOUT_ACTIVITYAUDIOBOOKPLAYER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.audiobooks_sheet_list_item, LAYOUT_AUDIOBOOKSSHEETLISTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.audiobooks_toc_entry, LAYOUT_AUDIOBOOKSTOCENTRY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_action_bar_playlist, LAYOUT_BOOKLIBRARYUIACTIONBARPLAYLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_action_bar_title, LAYOUT_BOOKLIBRARYUIACTIONBARTITLE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_action_bar_title_default, LAYOUT_BOOKLIBRARYUIACTIONBARTITLEDEFAULT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_add_to_playlist_item, LAYOUT_BOOKLIBRARYUIADDTOPLAYLISTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_book_actions_menu_item, LAYOUT_BOOKLIBRARYUIBOOKACTIONSMENUITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_book_cover_overlay, LAYOUT_BOOKLIBRARYUIBOOKCOVEROVERLAY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_book_detail_item, LAYOUT_BOOKLIBRARYUIBOOKDETAILITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_book_list_item, LAYOUT_BOOKLIBRARYUIBOOKLISTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_category_list_item, LAYOUT_BOOKLIBRARYUICATEGORYLISTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_composition_list_item, LAYOUT_BOOKLIBRARYUICOMPOSITIONLISTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_custom_action_bar, LAYOUT_BOOKLIBRARYUICUSTOMACTIONBAR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_detail_cover_header, LAYOUT_BOOKLIBRARYUIDETAILCOVERHEADER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_detail_music_item, LAYOUT_BOOKLIBRARYUIDETAILMUSICITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_detail_related_list, LAYOUT_BOOKLIBRARYUIDETAILRELATEDLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_detail_title_author, LAYOUT_BOOKLIBRARYUIDETAILTITLEAUTHOR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_fragment_book_details, LAYOUT_BOOKLIBRARYUIFRAGMENTBOOKDETAILS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_fragment_library, LAYOUT_BOOKLIBRARYUIFRAGMENTLIBRARY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_fragment_search, LAYOUT_BOOKLIBRARYUIFRAGMENTSEARCH);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_library_segmented_control_segments, LAYOUT_BOOKLIBRARYUILIBRARYSEGMENTEDCONTROLSEGMENTS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_loading_error_overlay, LAYOUT_BOOKLIBRARYUILOADINGERROROVERLAY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_loading_spinner, LAYOUT_BOOKLIBRARYUILOADINGSPINNER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_loading_spinner_overlay, LAYOUT_BOOKLIBRARYUILOADINGSPINNEROVERLAY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_main_layout, LAYOUT_BOOKLIBRARYUIMAINLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_media_filter_picker_item, LAYOUT_BOOKLIBRARYUIMEDIAFILTERPICKERITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_miniplayer, LAYOUT_BOOKLIBRARYUIMINIPLAYER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_rate_book, LAYOUT_BOOKLIBRARYUIRATEBOOK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_search_button, LAYOUT_BOOKLIBRARYUISEARCHBUTTON);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_segmented_control_book_type_segments, LAYOUT_BOOKLIBRARYUISEGMENTEDCONTROLBOOKTYPESEGMENTS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.booklibraryui_spinner_dialog, LAYOUT_BOOKLIBRARYUISPINNERDIALOG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.empty_sheet_layout, LAYOUT_EMPTYSHEETLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.reading_activity_action_bar_layout, LAYOUT_READINGACTIVITYACTIONBARLAYOUT);
    // Last of 35 puts. The rows must match the 35 switch cases one for one: a row with no case
    // would fall out of the switch and return null, and a case with no row could never be reached.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.toc_entry, LAYOUT_TOCENTRY);
  }

  /**
   * Builds the binding for a single root view. Example: layoutId R.layout.booklibraryui_miniplayer
   * maps to local id 28, so the view's tag must equal "layout/booklibraryui_miniplayer_0", and
   * then a BooklibraryuiMiniplayerBindingImpl is created over that view. An unknown layout id
   * returns null, but a known one with a null or mismatched tag throws instead.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // SparseIntArray.get returns 0 for a key that was never put, which is how a layout outside
    // this table is detected.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Ids of 0 or below skip the whole block and reach the final return null. An unknown layout is
    // therefore reported by a null result, not by an exception.
    if(localizedLayoutId > 0) {
      // The tag is read only for known layouts, and only from the root view passed in; child views
      // are not inspected here.
      final Object tag = view.getTag();
      // For a known layout, a missing tag is an error rather than a miss. It throws a
      // RuntimeException instead of returning null, so the caller cannot carry on without a
      // binding.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Every case has the same shape. It compares the tag with one exact string using equals,
      // which is case-sensitive and needs the whole string to match. It then either returns a new
      // binding or throws IllegalArgumentException quoting the received tag. No case falls
      // through, since each ends in return or throw.
      switch(localizedLayoutId) {
        // Example: a view tagged "layout/activity_audiobook_player_0", passed with
        // R.layout.activity_audiobook_player, reaches this case as local id 1. The string literal
        // is the receiver of equals, so the comparison itself cannot throw on the tag's type.
        case  LAYOUT_ACTIVITYAUDIOBOOKPLAYER: {
          if ("layout/activity_audiobook_player_0".equals(tag)) {
            return new ActivityAudiobookPlayerBindingImpl(component, view);
          }
          // Reached when the tag is set but differs, for example "layout/toc_entry_0" on a view
          // passed with the activity_audiobook_player layout id. The message names the expected
          // layout and prints the received tag via its toString.
          throw new IllegalArgumentException("The tag for activity_audiobook_player is invalid. Received: " + tag);
        }
        case  LAYOUT_AUDIOBOOKSSHEETLISTITEM: {
          if ("layout/audiobooks_sheet_list_item_0".equals(tag)) {
            return new AudiobooksSheetListItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for audiobooks_sheet_list_item is invalid. Received: " + tag);
        }
        case  LAYOUT_AUDIOBOOKSTOCENTRY: {
          if ("layout/audiobooks_toc_entry_0".equals(tag)) {
            return new AudiobooksTocEntryBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for audiobooks_toc_entry is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIACTIONBARPLAYLIST: {
          if ("layout/booklibraryui_action_bar_playlist_0".equals(tag)) {
            return new BooklibraryuiActionBarPlaylistBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_action_bar_playlist is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIACTIONBARTITLE: {
          if ("layout/booklibraryui_action_bar_title_0".equals(tag)) {
            return new BooklibraryuiActionBarTitleBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_action_bar_title is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIACTIONBARTITLEDEFAULT: {
          if ("layout/booklibraryui_action_bar_title_default_0".equals(tag)) {
            return new BooklibraryuiActionBarTitleDefaultBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_action_bar_title_default is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIADDTOPLAYLISTITEM: {
          if ("layout/booklibraryui_add_to_playlist_item_0".equals(tag)) {
            return new BooklibraryuiAddToPlaylistItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_add_to_playlist_item is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIBOOKACTIONSMENUITEM: {
          if ("layout/booklibraryui_book_actions_menu_item_0".equals(tag)) {
            return new BooklibraryuiBookActionsMenuItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_book_actions_menu_item is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIBOOKCOVEROVERLAY: {
          if ("layout/booklibraryui_book_cover_overlay_0".equals(tag)) {
            return new BooklibraryuiBookCoverOverlayBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_book_cover_overlay is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIBOOKDETAILITEM: {
          if ("layout/booklibraryui_book_detail_item_0".equals(tag)) {
            return new BooklibraryuiBookDetailItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_book_detail_item is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIBOOKLISTITEM: {
          if ("layout/booklibraryui_book_list_item_0".equals(tag)) {
            return new BooklibraryuiBookListItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_book_list_item is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUICATEGORYLISTITEM: {
          if ("layout/booklibraryui_category_list_item_0".equals(tag)) {
            return new BooklibraryuiCategoryListItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_category_list_item is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUICOMPOSITIONLISTITEM: {
          if ("layout/booklibraryui_composition_list_item_0".equals(tag)) {
            return new BooklibraryuiCompositionListItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_composition_list_item is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUICUSTOMACTIONBAR: {
          if ("layout/booklibraryui_custom_action_bar_0".equals(tag)) {
            return new BooklibraryuiCustomActionBarBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_custom_action_bar is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIDETAILCOVERHEADER: {
          if ("layout/booklibraryui_detail_cover_header_0".equals(tag)) {
            return new BooklibraryuiDetailCoverHeaderBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_detail_cover_header is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIDETAILMUSICITEM: {
          if ("layout/booklibraryui_detail_music_item_0".equals(tag)) {
            return new BooklibraryuiDetailMusicItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_detail_music_item is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIDETAILRELATEDLIST: {
          if ("layout/booklibraryui_detail_related_list_0".equals(tag)) {
            return new BooklibraryuiDetailRelatedListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_detail_related_list is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIDETAILTITLEAUTHOR: {
          if ("layout/booklibraryui_detail_title_author_0".equals(tag)) {
            return new BooklibraryuiDetailTitleAuthorBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_detail_title_author is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIFRAGMENTBOOKDETAILS: {
          if ("layout/booklibraryui_fragment_book_details_0".equals(tag)) {
            return new BooklibraryuiFragmentBookDetailsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_fragment_book_details is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIFRAGMENTLIBRARY: {
          if ("layout/booklibraryui_fragment_library_0".equals(tag)) {
            return new BooklibraryuiFragmentLibraryBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_fragment_library is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIFRAGMENTSEARCH: {
          if ("layout/booklibraryui_fragment_search_0".equals(tag)) {
            return new BooklibraryuiFragmentSearchBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_fragment_search is invalid. Received: " + tag);
        }
        // Unlike most cases, this layout's binding constructor takes a View array. The single view
        // is wrapped in a new array of length 1 before construction, so both overloads end up
        // calling the same constructor.
        case  LAYOUT_BOOKLIBRARYUILIBRARYSEGMENTEDCONTROLSEGMENTS: {
          if ("layout/booklibraryui_library_segmented_control_segments_0".equals(tag)) {
            return new BooklibraryuiLibrarySegmentedControlSegmentsBindingImpl(component, new View[]{view});
          }
          throw new IllegalArgumentException("The tag for booklibraryui_library_segmented_control_segments is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUILOADINGERROROVERLAY: {
          if ("layout/booklibraryui_loading_error_overlay_0".equals(tag)) {
            return new BooklibraryuiLoadingErrorOverlayBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_loading_error_overlay is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUILOADINGSPINNER: {
          if ("layout/booklibraryui_loading_spinner_0".equals(tag)) {
            return new BooklibraryuiLoadingSpinnerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_loading_spinner is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUILOADINGSPINNEROVERLAY: {
          if ("layout/booklibraryui_loading_spinner_overlay_0".equals(tag)) {
            return new BooklibraryuiLoadingSpinnerOverlayBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_loading_spinner_overlay is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIMAINLAYOUT: {
          if ("layout/booklibraryui_main_layout_0".equals(tag)) {
            return new BooklibraryuiMainLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_main_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIMEDIAFILTERPICKERITEM: {
          if ("layout/booklibraryui_media_filter_picker_item_0".equals(tag)) {
            return new BooklibraryuiMediaFilterPickerItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_media_filter_picker_item is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIMINIPLAYER: {
          if ("layout/booklibraryui_miniplayer_0".equals(tag)) {
            return new BooklibraryuiMiniplayerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_miniplayer is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIRATEBOOK: {
          if ("layout/booklibraryui_rate_book_0".equals(tag)) {
            return new BooklibraryuiRateBookBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_rate_book is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUISEARCHBUTTON: {
          if ("layout/booklibraryui_search_button_0".equals(tag)) {
            return new BooklibraryuiSearchButtonBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_search_button is invalid. Received: " + tag);
        }
        // Second and last layout built from a View array. Like local id 22, it wraps the lone view
        // here and has its own case in the array overload below.
        case  LAYOUT_BOOKLIBRARYUISEGMENTEDCONTROLBOOKTYPESEGMENTS: {
          if ("layout/booklibraryui_segmented_control_book_type_segments_0".equals(tag)) {
            return new BooklibraryuiSegmentedControlBookTypeSegmentsBindingImpl(component, new View[]{view});
          }
          throw new IllegalArgumentException("The tag for booklibraryui_segmented_control_book_type_segments is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUISPINNERDIALOG: {
          if ("layout/booklibraryui_spinner_dialog_0".equals(tag)) {
            return new BooklibraryuiSpinnerDialogBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_spinner_dialog is invalid. Received: " + tag);
        }
        case  LAYOUT_EMPTYSHEETLAYOUT: {
          if ("layout/empty_sheet_layout_0".equals(tag)) {
            return new EmptySheetLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for empty_sheet_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_READINGACTIVITYACTIONBARLAYOUT: {
          if ("layout/reading_activity_action_bar_layout_0".equals(tag)) {
            return new ReadingActivityActionBarLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for reading_activity_action_bar_layout is invalid. Received: " + tag);
        }
        // Last case, local id 35. Every id present in the lookup has a case, so a known layout
        // always returns or throws inside this switch.
        case  LAYOUT_TOCENTRY: {
          if ("layout/toc_entry_0".equals(tag)) {
            return new TocEntryBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for toc_entry is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for layout ids missing from the lookup table, since every known local id ends
    // in a return or a throw above.
    return null;
  }

  /**
   * Array variant that receives a layout's root views as an array. Only the two segmented-control
   * layouts are built here. Any other known layout id still passes the tag check on the first
   * view, then leaves the switch without a match and returns null.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns null before any lookup, which also keeps views[0] below from
    // being read out of bounds.
    if(views == null || views.length == 0) {
      return null;
    }
    // Same translation as the single-view overload. An unknown layout id gives 0, and the method
    // returns null without reading any tag.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is checked. Later views in the array go to the binding
      // constructor without any tag check here.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Only two cases exist here, local ids 22 and 31; all 33 other local ids fall out of the
      // switch.
      switch(localizedLayoutId) {
        // Example: layoutId R.layout.booklibraryui_library_segmented_control_segments maps to
        // local id 22. If views[0] is tagged
        // "layout/booklibraryui_library_segmented_control_segments_0", the whole array goes to the
        // constructor, so a three-view array yields one binding built from all three views.
        case  LAYOUT_BOOKLIBRARYUILIBRARYSEGMENTEDCONTROLSEGMENTS: {
          if ("layout/booklibraryui_library_segmented_control_segments_0".equals(tag)) {
            return new BooklibraryuiLibrarySegmentedControlSegmentsBindingImpl(component, views);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_library_segmented_control_segments is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUISEGMENTEDCONTROLBOOKTYPESEGMENTS: {
          if ("layout/booklibraryui_segmented_control_book_type_segments_0".equals(tag)) {
            return new BooklibraryuiSegmentedControlBookTypeSegmentsBindingImpl(component, views);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_segmented_control_book_type_segments is invalid. Received: " + tag);
        }
      }
    }
    // Reached for unknown layout ids and for known layouts outside the two above, such as local id
    // 28. For those known layouts the tag was still checked first, so a null tag throws before
    // this point.
    return null;
  }

  /**
   * Inverse of the tag check, mapping a tag string to its R.layout id. Example:
   * "layout/toc_entry_0" returns R.layout.toc_entry. A tag lacking the "layout/" prefix or the
   * "_0" suffix, or naming a layout not listed, returns 0.
   */
  @Override
  public int getLayoutId(String tag) {
    // A null tag returns 0 directly; HashMap.get would also give null for it, so the result is the
    // same either way.
    if (tag == null) {
      return 0;
    }
    // The map holds boxed Integers, so a miss comes back as null and must be checked before
    // unboxing, which would otherwise throw a NullPointerException.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // The conditional unboxes only a non-null value. A miss maps to 0, the same result as a null
    // tag, so callers cannot tell the two apart.
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Maps a binding property id back to its name, such as 1 to "accentColor". No range check is
   * made: an id outside 0 to 229 returns null, which is passed straight to the caller.
   */
  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for a missing key. Unlike getLayoutId, no default value
    // replaces it.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  /**
   * Lists the other mappers consulted alongside this one. The list holds exactly one entry, the
   * mapper from the data binding library's base adapters package. A new list and a new mapper
   * instance are built on every call; nothing is cached.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Capacity 1 matches the single add below, so the list never grows.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Static holder for the property-id-to-name table. Its table is filled by the static block when
   * the class is first initialized, which in Java happens on first access to sKeys, not when the
   * outer class loads.
   */
  public static class InnerBrLookup {
    /**
     * Capacity 230 matches the entries below, ids 0 through 229, each put exactly once.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(230);

    static {
      // Id 0 is the entry named "_all". Ids 1 to 229 follow with their names in ascending string
      // order, so each put's position in this block equals its id.
      sKeys.put(0, "_all");
      sKeys.put(1, "accentColor");
      sKeys.put(2, "actionBarButtonTintColor");
      sKeys.put(3, "actionBarLabelButtonColor");
      sKeys.put(4, "actionBarLabelButtonFont");
      sKeys.put(5, "actionBarTitleFont");
      sKeys.put(6, "alertMessageFont");
      sKeys.put(7, "audiobooksTotalTimeRemaining");
      sKeys.put(8, "backgroundBorderColor");
      sKeys.put(9, "bookActionsMenuItemFont");
      sKeys.put(10, "bookActionsMenuItemTintColor");
      sKeys.put(11, "bookCoverLoadingBackgroundColor");
      sKeys.put(12, "bookDetailDetailColor");
      sKeys.put(13, "bookDetailTitleColor");
      sKeys.put(14, "bookDetailsBackgroundBottomColor");
      sKeys.put(15, "bookDetailsBackgroundTopColor");
      sKeys.put(16, "bookDetailsBookAuthorColor");
      sKeys.put(17, "bookDetailsBookTitleColor");
      sKeys.put(18, "bookDetailsReviewBackgroundColor");
      sKeys.put(19, "bookDetailsTextColor");
      sKeys.put(20, "bookListItemAuthorColor");
      sKeys.put(21, "bookListItemAuthorFont");
      sKeys.put(22, "bookListItemCoverOverlayBackgroundColor");
      sKeys.put(23, "bookListItemCoverOverlayDescriptionColor");
      sKeys.put(24, "bookListItemCoverOverlayDescriptionFont");
      sKeys.put(25, "bookListItemCoverOverlayTitleColor");
      sKeys.put(26, "bookListItemCoverOverlayTitleFont");
      sKeys.put(27, "bookListItemRatingNotRatedColor");
      sKeys.put(28, "bookListItemRatingRatedColor");
      sKeys.put(29, "bookListItemTitleColor");
      sKeys.put(30, "bookListItemTitleFont");
      sKeys.put(31, "borderBackground");
      sKeys.put(32, "bottomTabBarItemFont");
      sKeys.put(33, "buttonBackgroundColor");
      sKeys.put(34, "buttonDisabledColor");
      sKeys.put(35, "buttonSelector");
      sKeys.put(36, "buttonSelectorEmptyLibrary");
      sKeys.put(37, "buttonSelectorSmall");
      sKeys.put(38, "buttonTitle");
      sKeys.put(39, "categoryListDividerColor");
      sKeys.put(40, "categoryListItemColor");
      sKeys.put(41, "categoryListItemFont");
      sKeys.put(42, "categoryListTitleFont");
      sKeys.put(43, "circleShape");
      sKeys.put(44, "circularProgress");
      sKeys.put(45, "compositionItemBookAuthorColor");
      sKeys.put(46, "compositionItemBookAuthorFont");
      sKeys.put(47, "compositionItemBookTitleColor");
      sKeys.put(48, "compositionItemBookTitleFont");
      sKeys.put(49, "compositionItemDefaultTextColor");
      sKeys.put(50, "compositionItemDescriptionColor");
      sKeys.put(51, "compositionItemDescriptionFont");
      sKeys.put(52, "compositionItemPodcastEpisodeCountColor");
      sKeys.put(53, "compositionItemTitleColor");
      sKeys.put(54, "compositionItemTitleFont");
      sKeys.put(55, "compositionItemTitleSmallColor");
      sKeys.put(56, "compositionItemTitleSmallFont");
      sKeys.put(57, "compositionListFeatureItemGradient");
      sKeys.put(58, "defaultActionBarBackgroundColor");
      sKeys.put(59, "defaultActionBarTitleColor");
      sKeys.put(60, "detailAuthorFont");
      sKeys.put(61, "detailBottomDetailTextFont");
      sKeys.put(62, "detailBottomDetailTitleFont");
      sKeys.put(63, "detailButtonFont");
      sKeys.put(64, "detailCoverBackgroundGradient");
      sKeys.put(65, "detailDescriptionFont");
      sKeys.put(66, "detailDownloadProgressBorderColor");
      sKeys.put(67, "detailDownloadProgressCircleColor");
      sKeys.put(68, "detailItemDivider");
      sKeys.put(69, "detailItemDividerColor");
      sKeys.put(70, "detailRateBookTitleFont");
      sKeys.put(71, "detailReviewCountColor");
      sKeys.put(72, "detailReviewCountFont");
      sKeys.put(73, "detailReviewFont");
      sKeys.put(74, "detailReviewTitleFont");
      sKeys.put(75, "detailSecondaryButtonBackground");
      sKeys.put(76, "detailSecondaryButtonContentFont");
      sKeys.put(77, "detailSecondaryButtonFont");
      sKeys.put(78, "detailSecondaryDownload");
      sKeys.put(79, "detailSecondaryGradient");
      sKeys.put(80, "detailSecondaryGradientEnd");
      sKeys.put(81, "detailSecondaryGradientStart");
      sKeys.put(82, "detailSecondaryReadingList");
      sKeys.put(83, "detailSongItemArtistFont");
      sKeys.put(84, "detailSongItemTitleFont");
      sKeys.put(85, "detailTitleFont");
      sKeys.put(86, "detailUpcomingTitleColor");
      sKeys.put(87, "detailUpcomingTitleFont");
      sKeys.put(88, "dragHandleTintColor");
      sKeys.put(89, "editModeButtonFont");
      sKeys.put(90, "editModeDelete");
      sKeys.put(91, "editModeDeleteSelector");
      sKeys.put(92, "editModeSelectAll");
      sKeys.put(93, "editModeSelectAllSelector");
      sKeys.put(94, "emptyLibraryButtonBackgroundColor");
      sKeys.put(95, "emptyLibraryButtonTextColor");
      sKeys.put(96, "emptyLibraryDescriptionColor");
      sKeys.put(97, "emptyLibraryTitle");
      sKeys.put(98, "filterListItemBackgroundColor");
      sKeys.put(99, "filterListItemBackgroundSelectedColor");
      sKeys.put(100, "libraryEditModeDeleteButtonBackgroundDefaultColor");
      sKeys.put(101, "libraryEditModeDeleteButtonBackgroundDisabledColor");
      sKeys.put(102, "libraryEditModeDeleteButtonBackgroundPressedColor");
      sKeys.put(103, "libraryEditModeDeleteButtonBackgroundStrokeDefaultColor");
      sKeys.put(104, "libraryEditModeDeleteButtonBackgroundStrokeDisabledColor");
      sKeys.put(105, "libraryEditModeDeleteButtonBackgroundStrokePressedColor");
      sKeys.put(106, "libraryEditModeDeleteButtonTextDefaultColor");
      sKeys.put(107, "libraryEditModeDeleteButtonTextDisabledColor");
      sKeys.put(108, "libraryEditModeDeleteButtonTextPressedColor");
      sKeys.put(109, "libraryEditModeSelectAllButtonBackgroundDefaultColor");
      sKeys.put(110, "libraryEditModeSelectAllButtonBackgroundDisabledColor");
      sKeys.put(111, "libraryEditModeSelectAllButtonBackgroundPressedColor");
      sKeys.put(112, "libraryEditModeSelectAllButtonBackgroundStrokeDefaultColor");
      sKeys.put(113, "libraryEditModeSelectAllButtonBackgroundStrokeDisabledColor");
      sKeys.put(114, "libraryEditModeSelectAllButtonBackgroundStrokePressedColor");
      sKeys.put(115, "libraryEditModeSelectAllButtonTextDefaultColor");
      sKeys.put(116, "libraryEditModeSelectAllButtonTextDisabledColor");
      sKeys.put(117, "libraryEditModeSelectAllButtonTextPressedColor");
      sKeys.put(118, "libraryEmptyLibraryButtonFont");
      sKeys.put(119, "libraryEmptyLibraryDescriptionFont");
      sKeys.put(120, "librarySelectedItemOverlayBackgroundColor");
      sKeys.put(121, "mainBackgroundColor");
      sKeys.put(122, "miniplayerBackgroundColor");
      sKeys.put(123, "miniplayerButtonTint");
      sKeys.put(124, "miniplayerRemainingColor");
      sKeys.put(125, "miniplayerRemainingFont");
      sKeys.put(126, "miniplayerTitleColor");
      sKeys.put(127, "miniplayerTitleFont");
      sKeys.put(128, "musicItemArtistColor");
      sKeys.put(129, "musicItemCaretColor");
      sKeys.put(130, "musicItemTitleColor");
      sKeys.put(131, "playerAuthorFont");
      sKeys.put(132, "playerCoverBackgroundGradient");
      sKeys.put(133, "playerDarkTintColor");
      sKeys.put(134, "playerMainTintColor");
      sKeys.put(135, "playerNoConnectionBackgroundColor");
      sKeys.put(136, "playerNoConnectionColor");
      sKeys.put(137, "playerPlayerBackgroundColor");
      sKeys.put(138, "playerSeekBar");
      sKeys.put(139, "playerSeekBarPositionFont");
      sKeys.put(140, "playerSeekBarProgressBackgroundTintColor");
      sKeys.put(141, "playerSeekBarProgressTintColor");
      sKeys.put(142, "playerSeekBarRemainingFont");
      sKeys.put(143, "playerSeekBarThumbTintColor");
      sKeys.put(144, "playerSheetBackground");
      sKeys.put(145, "playerSheetListItemFont");
      sKeys.put(146, "playerSheetText");
      sKeys.put(147, "playerSleepTimerFont");
      sKeys.put(148, "playerSleepTimerOffColor");
      sKeys.put(149, "playerSleepTimerOnColor");
      sKeys.put(150, "playerSpeedButtonFont");
      sKeys.put(151, "playerTitleFont");
      sKeys.put(152, "playerTocBackgroundColor");
      sKeys.put(153, "playerTocEntryDurationFont");
      sKeys.put(154, "playerTocEntryNotPlayableColor");
      sKeys.put(155, "playerTocEntryProgressBarBackgroundTintColor");
      sKeys.put(156, "playerTocEntryProgressBarTintColor");
      sKeys.put(157, "playerTocEntrySelectedBackgroundColor");
      sKeys.put(158, "playerTocEntrySelectedColor");
      sKeys.put(159, "playerTocEntryTitleFont");
      sKeys.put(160, "playerTocEntryUnselectedColor");
      sKeys.put(161, "playerTocProgressHeaderProgress");
      sKeys.put(162, "playerTocProgressHeaderProgressColor");
      sKeys.put(163, "playerTocProgressHeaderRemaining");
      sKeys.put(164, "playerTocProgressHeaderRemainingColor");
      sKeys.put(165, "playerTotalTimeRemainingFont");
      sKeys.put(166, "podcastEpisodeCountFont");
      sKeys.put(167, "podcastListAlternateBackgroundColor");
      sKeys.put(168, "podcastListAlternateTextColor");
      sKeys.put(169, "podcastListMainBackgroundColor");
      sKeys.put(170, "podcastListMainTextColor");
      sKeys.put(171, "primaryColor");
      sKeys.put(172, "primaryDarkColor");
      sKeys.put(173, "progressUnitFont");
      sKeys.put(174, "progressValueFont");
      sKeys.put(175, "readerThemeBlackAuxiliaryViewBackgroundColor");
      sKeys.put(176, "readerThemeBlackButtonBorderColor");
      sKeys.put(177, "readerThemeBlackControlTintColor");
      sKeys.put(178, "readerThemeBlackInactiveColor");
      sKeys.put(179, "readerThemeBlackPageColor");
      sKeys.put(180, "readerThemeBlackSelectedButtonBorderColor");
      sKeys.put(181, "readerThemeBlackTextColor");
      sKeys.put(182, "readerThemeBlackTocEntryTitleColor");
      sKeys.put(183, "readerThemeDarkAuxiliaryViewBackgroundColor");
      sKeys.put(184, "readerThemeDarkButtonBorderColor");
      sKeys.put(185, "readerThemeDarkControlTintColor");
      sKeys.put(186, "readerThemeDarkInactiveColor");
      sKeys.put(187, "readerThemeDarkPageColor");
      sKeys.put(188, "readerThemeDarkSelectedButtonBorderColor");
      sKeys.put(189, "readerThemeDarkTextColor");
      sKeys.put(190, "readerThemeDarkTocEntryTitleColor");
      sKeys.put(191, "readerThemeSepiaAuxiliaryViewBackgroundColor");
      sKeys.put(192, "readerThemeSepiaButtonBorderColor");
      sKeys.put(193, "readerThemeSepiaControlTintColor");
      sKeys.put(194, "readerThemeSepiaInactiveColor");
      sKeys.put(195, "readerThemeSepiaPageColor");
      sKeys.put(196, "readerThemeSepiaSelectedButtonBorderColor");
      sKeys.put(197, "readerThemeSepiaTextColor");
      sKeys.put(198, "readerThemeSepiaTocEntryTitleColor");
      sKeys.put(199, "readerThemeWhiteAuxiliaryViewBackgroundColor");
      sKeys.put(200, "readerThemeWhiteButtonBorderColor");
      sKeys.put(201, "readerThemeWhiteControlTintColor");
      sKeys.put(202, "readerThemeWhiteInactiveColor");
      sKeys.put(203, "readerThemeWhitePageColor");
      sKeys.put(204, "readerThemeWhiteSelectedButtonBorderColor");
      sKeys.put(205, "readerThemeWhiteTextColor");
      sKeys.put(206, "readerThemeWhiteTocEntryTitleColor");
      sKeys.put(207, "removeCircleTintColor");
      sKeys.put(208, "reviewButtonTitle");
      sKeys.put(209, "searchFieldBackground");
      sKeys.put(210, "searchFieldContainerBackgroundColor");
      sKeys.put(211, "searchViewFont");
      sKeys.put(212, "secondaryButtonFillSelectedColor");
      sKeys.put(213, "secondaryButtonFillUnselectedColor");
      sKeys.put(214, "secondaryButtonStrokeSelectedColor");
      sKeys.put(215, "secondaryButtonStrokeUnselectedColor");
      sKeys.put(216, "secondaryButtonTextColor");
      sKeys.put(217, "secondaryButtonTintSelectedColor");
      sKeys.put(218, "secondaryButtonTintUnselectedColor");
      sKeys.put(219, "segmentedControlCheckedFont");
      sKeys.put(220, "segmentedControlFont");
      sKeys.put(221, "segmentedControlTintColor");
      sKeys.put(222, "segmentedControlUncheckedFont");
      sKeys.put(223, "smallIconTint");
      sKeys.put(224, "tabBar");
      sKeys.put(225, "tabBarBackgroundColor");
      sKeys.put(226, "tabBarTintSelectedColor");
      sKeys.put(227, "tabBarTintUnselectedColor");
      sKeys.put(228, "transparentColor");
      sKeys.put(229, "unselectedColor");
    }

    /**
     * Private constructor: the class only holds its static table and is never instantiated.
     */
    private InnerBrLookup() {}
  }

  /**
   * Static holder for the tag-to-R.layout-id table read by getLayoutId. Its keys are the same
   * strings getDataBinder compares tags against. A layout added in one place must therefore be
   * added with the identical tag string in the other, or getLayoutId and getDataBinder will
   * disagree about it.
   */
  public static class InnerLayoutIdLookup {
    /**
     * A HashMap with initial capacity 35 rounds its table up to 64 buckets, with a resize
     * threshold of 48 at the default load factor 0.75, so the 35 entries fit without rehashing.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(35);

    static {
      // Each key is "layout/" plus the layout's resource name plus "_0". Each value is that
      // layout's R.layout id, the same id used as a key in INTERNAL_LAYOUT_ID_LOOKUP, so a tag
      // found here can be passed back through getDataBinder.
      sKeys.put("layout/activity_audiobook_player_0", R.layout.activity_audiobook_player);
      sKeys.put("layout/audiobooks_sheet_list_item_0", R.layout.audiobooks_sheet_list_item);
      sKeys.put("layout/audiobooks_toc_entry_0", R.layout.audiobooks_toc_entry);
      sKeys.put("layout/booklibraryui_action_bar_playlist_0", R.layout.booklibraryui_action_bar_playlist);
      sKeys.put("layout/booklibraryui_action_bar_title_0", R.layout.booklibraryui_action_bar_title);
      sKeys.put("layout/booklibraryui_action_bar_title_default_0", R.layout.booklibraryui_action_bar_title_default);
      sKeys.put("layout/booklibraryui_add_to_playlist_item_0", R.layout.booklibraryui_add_to_playlist_item);
      sKeys.put("layout/booklibraryui_book_actions_menu_item_0", R.layout.booklibraryui_book_actions_menu_item);
      sKeys.put("layout/booklibraryui_book_cover_overlay_0", R.layout.booklibraryui_book_cover_overlay);
      sKeys.put("layout/booklibraryui_book_detail_item_0", R.layout.booklibraryui_book_detail_item);
      sKeys.put("layout/booklibraryui_book_list_item_0", R.layout.booklibraryui_book_list_item);
      sKeys.put("layout/booklibraryui_category_list_item_0", R.layout.booklibraryui_category_list_item);
      sKeys.put("layout/booklibraryui_composition_list_item_0", R.layout.booklibraryui_composition_list_item);
      sKeys.put("layout/booklibraryui_custom_action_bar_0", R.layout.booklibraryui_custom_action_bar);
      sKeys.put("layout/booklibraryui_detail_cover_header_0", R.layout.booklibraryui_detail_cover_header);
      sKeys.put("layout/booklibraryui_detail_music_item_0", R.layout.booklibraryui_detail_music_item);
      sKeys.put("layout/booklibraryui_detail_related_list_0", R.layout.booklibraryui_detail_related_list);
      sKeys.put("layout/booklibraryui_detail_title_author_0", R.layout.booklibraryui_detail_title_author);
      sKeys.put("layout/booklibraryui_fragment_book_details_0", R.layout.booklibraryui_fragment_book_details);
      sKeys.put("layout/booklibraryui_fragment_library_0", R.layout.booklibraryui_fragment_library);
      sKeys.put("layout/booklibraryui_fragment_search_0", R.layout.booklibraryui_fragment_search);
      sKeys.put("layout/booklibraryui_library_segmented_control_segments_0", R.layout.booklibraryui_library_segmented_control_segments);
      sKeys.put("layout/booklibraryui_loading_error_overlay_0", R.layout.booklibraryui_loading_error_overlay);
      sKeys.put("layout/booklibraryui_loading_spinner_0", R.layout.booklibraryui_loading_spinner);
      sKeys.put("layout/booklibraryui_loading_spinner_overlay_0", R.layout.booklibraryui_loading_spinner_overlay);
      sKeys.put("layout/booklibraryui_main_layout_0", R.layout.booklibraryui_main_layout);
      sKeys.put("layout/booklibraryui_media_filter_picker_item_0", R.layout.booklibraryui_media_filter_picker_item);
      sKeys.put("layout/booklibraryui_miniplayer_0", R.layout.booklibraryui_miniplayer);
      sKeys.put("layout/booklibraryui_rate_book_0", R.layout.booklibraryui_rate_book);
      sKeys.put("layout/booklibraryui_search_button_0", R.layout.booklibraryui_search_button);
      sKeys.put("layout/booklibraryui_segmented_control_book_type_segments_0", R.layout.booklibraryui_segmented_control_book_type_segments);
      sKeys.put("layout/booklibraryui_spinner_dialog_0", R.layout.booklibraryui_spinner_dialog);
      sKeys.put("layout/empty_sheet_layout_0", R.layout.empty_sheet_layout);
      sKeys.put("layout/reading_activity_action_bar_layout_0", R.layout.reading_activity_action_bar_layout);
      // Last of 35 puts, matching the 35 rows of INTERNAL_LAYOUT_ID_LOOKUP; distinct keys mean no
      // put overwrites another.
      sKeys.put("layout/toc_entry_0", R.layout.toc_entry);
    }

    /**
     * Private constructor: like InnerBrLookup, this class only holds its static table and is never
     * instantiated.
     */
    private InnerLayoutIdLookup() {}
  }
}
