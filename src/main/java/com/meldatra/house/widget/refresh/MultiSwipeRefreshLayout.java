package com.meldatra.house.widget.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A SwipeRefreshLayout whose pulls follow the given descendants (e.g. a list and the empty view
 * over it): a pull starts when a shown one of them is at that end.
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
        for (int id : mSwipeableChildIds) {
            View view = findViewById(id);
            if (view != null && view.isShown() && !canViewScroll(view, direction)) {
                return false;
            }
        }
        return true;
    }
}
