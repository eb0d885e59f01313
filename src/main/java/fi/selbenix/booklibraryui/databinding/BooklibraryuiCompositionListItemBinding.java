// View binding of res/layout/booklibraryui_composition_list_item.xml (written by hand, as the build runs no binding generator).
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import fi.selbenix.booklibraryui.R;

/**
 * Caches seventeen views of one composition list row, including a RecyclerView for the row's own
 * book list, so all of them are resolved in a single bind call.
 */
public final class BooklibraryuiCompositionListItemBinding {
    private final android.widget.LinearLayout rootView;
    /**
     * These ids are camelCase and match the field names one to one. Most other layouts here use
     * snake_case ids converted to camelCase fields.
     */
    public final android.widget.LinearLayout compositionListItemTopContainer;
    /**
     * The blurred cover and the gradient view are separate fields, so changing one does not affect
     * the other.
     */
    public final android.widget.ImageView compositionBlurredCover;
    public final android.view.View compositionCoverGradient;
    public final android.widget.TextView compositionListItemTitleSmall;
    public final android.view.View compositionListItemTitleSeparator;
    public final android.widget.TextView compositionListItemTitle;
    /**
     * The wrapper card and the cover image are separate fields. Each is found by searching the
     * whole tree from the root, so how the views are nested in the layout does not change these
     * lookups.
     */
    public final androidx.cardview.widget.CardView compositionListItemCoverWrapper;
    public final android.widget.ImageView compositionListItemCover;
    public final android.view.View booklibraryuiCompositionFeatureGradient;
    /**
     * Book title and author get their own TextViews, separate from the composition title fields
     * above.
     */
    public final android.widget.TextView booklibraryuiCompositionListItemBookTitle;
    public final android.widget.TextView booklibraryuiCompositionListItemBookAuthor;
    /**
     * The description container and its text are both exposed, so a caller can act on the
     * container as a whole or set the text alone.
     */
    public final android.widget.LinearLayout compositionListItemDescriptionContainer;
    public final android.widget.TextView compositionListItemDescriptionText;
    public final android.widget.TextView compositionListItemExtraInfo;
    public final android.widget.LinearLayout compositionListItemBookListTitleContainer;
    public final android.widget.TextView compositionListItemBookListTitle;
    /**
     * This nested RecyclerView is a separate list. As with any RecyclerView, it shows no items
     * until a caller gives it a layout manager and an adapter.
     */
    public final androidx.recyclerview.widget.RecyclerView compositionListItemBookList;

    /**
     * Seventeen lookups run once per binding, in field order. Because findViewById returns null
     * for an id not in the tree, a renamed id surfaces as a NullPointerException wherever the
     * field is first used, not in this constructor.
     */
    private BooklibraryuiCompositionListItemBinding(android.widget.LinearLayout rootView) {
        this.rootView = rootView;
        this.compositionListItemTopContainer = rootView.findViewById(R.id.compositionListItemTopContainer);
        this.compositionBlurredCover = rootView.findViewById(R.id.compositionBlurredCover);
        this.compositionCoverGradient = rootView.findViewById(R.id.compositionCoverGradient);
        this.compositionListItemTitleSmall = rootView.findViewById(R.id.compositionListItemTitleSmall);
        this.compositionListItemTitleSeparator = rootView.findViewById(R.id.compositionListItemTitleSeparator);
        this.compositionListItemTitle = rootView.findViewById(R.id.compositionListItemTitle);
        this.compositionListItemCoverWrapper = rootView.findViewById(R.id.compositionListItemCoverWrapper);
        this.compositionListItemCover = rootView.findViewById(R.id.compositionListItemCover);
        this.booklibraryuiCompositionFeatureGradient = rootView.findViewById(R.id.booklibraryuiCompositionFeatureGradient);
        this.booklibraryuiCompositionListItemBookTitle = rootView.findViewById(R.id.booklibraryuiCompositionListItemBookTitle);
        this.booklibraryuiCompositionListItemBookAuthor = rootView.findViewById(R.id.booklibraryuiCompositionListItemBookAuthor);
        this.compositionListItemDescriptionContainer = rootView.findViewById(R.id.compositionListItemDescriptionContainer);
        this.compositionListItemDescriptionText = rootView.findViewById(R.id.compositionListItemDescriptionText);
        this.compositionListItemExtraInfo = rootView.findViewById(R.id.compositionListItemExtraInfo);
        this.compositionListItemBookListTitleContainer = rootView.findViewById(R.id.compositionListItemBookListTitleContainer);
        this.compositionListItemBookListTitle = rootView.findViewById(R.id.compositionListItemBookListTitle);
        this.compositionListItemBookList = rootView.findViewById(R.id.compositionListItemBookList);
    }

    public android.widget.LinearLayout getRoot() {
        return rootView;
    }

    public static BooklibraryuiCompositionListItemBinding inflate(LayoutInflater inflater) {
        // Delegates with a null parent and no attachment, so the returned root carries no parent
        // layout params.
        return inflate(inflater, null, false);
    }

    public static BooklibraryuiCompositionListItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false makes the call return the layout root, which is what
        // bind expects to cast. Attaching, when asked for, is done afterwards with addView.
        View root = inflater.inflate(R.layout.booklibraryui_composition_list_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static BooklibraryuiCompositionListItemBinding bind(View rootView) {
        // Only the root is null-checked. The cast that follows requires the layout's root element
        // to be a LinearLayout, or it throws ClassCastException.
        if (rootView == null) {
            throw new NullPointerException("Missing the root view of booklibraryui_composition_list_item");
        }
        return new BooklibraryuiCompositionListItemBinding((android.widget.LinearLayout) rootView);
    }
}
