// Stand-in for androidx.percentlayout:percentlayout (not served by the Maven registry): a RelativeLayout whose
// children carry PercentRelativeLayout.LayoutParams (the app reads and changes them as RelativeLayout params).
// Of the library's percentage attributes only app:layout_widthPercent is read (the child's width as a fraction
// of the layout's, e.g. "62%"); otherwise children are laid out like in a RelativeLayout.
package androidx.percentlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class PercentRelativeLayout extends RelativeLayout {
    public PercentRelativeLayout(Context context) {
        super(context);
    }

    public PercentRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            ViewGroup.LayoutParams params = getChildAt(i).getLayoutParams();
            if (params instanceof LayoutParams && ((LayoutParams) params).widthPercent > 0 && width > 0) {
                LayoutParams percentParams = (LayoutParams) params;
                // The computed width is written into the params and kept. The library's helper
                // restores a child's original width after layout. For example, a layout 1000 px
                // wide with 20 px padding on each side and "62%" gives round(960 × 0.62) = 595.
                percentParams.width = Math.round(width * percentParams.widthPercent);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return new LayoutParams(lp);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    public static class LayoutParams extends RelativeLayout.LayoutParams {
        private float widthPercent = -1f;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("layout_widthPercent".equals(attrs.getAttributeName(i))) {
                    String value = attrs.getAttributeValue(i);
                    if (value != null && value.endsWith("%")) {
                        try {
                            widthPercent = Float.parseFloat(value.substring(0, value.length() - 1)) / 100f;
                        } catch (NumberFormatException e) {
                            widthPercent = -1f;
                        }
                    }
                }
            }
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
