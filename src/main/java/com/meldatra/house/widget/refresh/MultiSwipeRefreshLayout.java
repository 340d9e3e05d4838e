package com.meldatra.house.widget.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A SwipeRefreshLayout whose pulls follow the given descendants (e.g. a list and the empty view
 * over it): a pull starts when a shown one of them is at that end, or, with none of them shown,
 * when the shown content is.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {

    private int[] mSwipeableChildIds;

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(int... ids) {
        mSwipeableChildIds = ids;
    }

    @Override
    protected boolean canChildScroll(int direction) {
        if (mSwipeableChildIds == null) {
            return super.canChildScroll(direction);
        }
        boolean anyShown = false;
        for (int id : mSwipeableChildIds) {
            View view = findViewById(id);
            if (view != null && view.isShown()) {
                anyShown = true;
                if (!canViewScroll(view, direction)) {
                    return false;
                }
            }
        }
        // None of them shown: the content's own scroll, as without a list, or a shown list's in it.
        return anyShown || canShownScroll(this, direction);
    }

    private static boolean canShownScroll(ViewGroup group, int direction) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.isShown() && (canViewScroll(child, direction)
                    || child instanceof ViewGroup && canShownScroll((ViewGroup) child, direction))) {
                return true;
            }
        }
        return false;
    }
}
