/*
 * Draws a horizontal row of identical dot images and marks one of them selected. setPoints
 * rebuilds the row and records its size, and setSelected uses that size to bound its walk over the
 * children.
 */
package com.meldatra.house.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class PointsView extends LinearLayout {

    private int mCount;

    public PointsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PointsView(Context context) {
        super(context);
    }

    public void setPoints(int count, int margin, int pointRes) {
        int childCount = getChildCount();
        // Any earlier row is cleared first, so a count below 2 leaves the view empty with mCount
        // at 0.
        if (childCount > 0) {
            removeAllViews();
            mCount = 0;
        }
        if (count < 2) {
            return;
        }
        mCount = count;
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // One params object is shared by every dot except the last, which gets fresh zero margins.
        // For count 3 and margin 8, dots one and two have an 8-pixel right gap and dot three has
        // none.
        params.setMargins(0, 0, margin, 0);
        for (int i = 0; i < count; ++ i) {
            ImageView imageView = new ImageView(getContext());
            imageView.setImageResource(pointRes);
            if (i == count - 1) {
                params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 0, 0);
            }
            imageView.setLayoutParams(params);
            addView(imageView);
        }
    }

    public void setSelected(int position) {
        // Only the child at position is selected and the rest are cleared; a position outside 0 to
        // mCount-1 clears them all.
        for (int i = 0; i < mCount; ++ i) {
            View childView = getChildAt(i);
            if (childView != null) {
                childView.setSelected(i == position);
            }
        }
    }
}
