/*
 * Reserves room under every item except the adapter's last one and paints the theme's listDivider
 * drawable there. The divider spans the list's padded width, less the two insets. With no
 * listDivider in the theme, the decoration adds neither space nor a divider.
 */
package com.meldatra.house.widget.recycler;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's list divider between items, inset from the left and right like a preference
 * list.
 */
public class PreferenceItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable mDivider;
    private final int mInsetLeft;
    private final int mInsetRight;

    public PreferenceItemDecoration(Context context, int insetLeft, int insetRight) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        // Null when the theme defines no listDivider.
        mDivider = a.getDrawable(0);
        a.recycle();
        mInsetLeft = insetLeft;
        mInsetRight = insetRight;
    }

    private boolean isLast(View view, RecyclerView parent) {
        // Compares against the adapter's last index, so only the final item of the whole list goes
        // without a divider, not the last one on screen.
        return parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null || isLast(view, parent)) {
            outRect.setEmpty();
        } else {
            // A bottom offset of the divider's intrinsic height leaves exactly the room that
            // onDraw paints.
            outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null) {
            return;
        }
        // Example: padding 0, width 1080, insets 48 and 0 give a divider from x 48 to 1080.
        int left = parent.getPaddingLeft() + mInsetLeft;
        int right = parent.getWidth() - parent.getPaddingRight() - mInsetRight;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (isLast(child, parent)) {
                continue;
            }
            // Starts below the child's bottom margin, in the gap that getItemOffsets reserved.
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            mDivider.setBounds(left, top, right, top + mDivider.getIntrinsicHeight());
            mDivider.draw(c);
        }
    }
}
