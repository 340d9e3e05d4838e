/*
 * Wraps one content view in the support library's SwipeRefreshLayout for pulls from the top, and
 * adds its own ProgressBar for load-more pulls from the bottom, which it detects by watching touch
 * events before they reach the children. mDirection controls both sides: the top side through the
 * child-scroll-up callback, and the bottom side in dispatchTouchEvent. Both sides record the
 * refreshing side in mRefreshing and call the same OnRefreshListener with that side.
 * finishRefreshing clears both spinners. The content view is found in onFinishInflate, so
 * canChildScroll reports false until inflation has moved it.
 */
package com.meldatra.house.widget.refresh;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.widget.ListViewCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.meldatra.house.R;

/**
 * A pull-to-refresh layout for one content child that refreshes from the top (the support
 * library's SwipeRefreshLayout, which holds the child) and loads more from the bottom (an upward
 * drag once the child is scrolled to its end). getSupportDirection() tells which pulls are on.
 */
public class SwipeRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh(SwipeRefreshLayoutDirection direction);
    }

    /**
     * Fills this layout and holds the content view. Its own refresh callback is where a top pull
     * is reported.
     */
    private final android.support.v4.widget.SwipeRefreshLayout mTopLayout;
    private final ProgressBar mBottomProgress;
    /**
     * Minimum upward travel, in pixels, before a move counts as a bottom pull.
     */
    private final int mTouchSlop;
    /**
     * Set in onFinishInflate. It stays null when no child came from XML, and then neither side
     * sees the content as scrollable.
     */
    private View mTarget;
    private OnRefreshListener mListener;
    /**
     * Read on every touch and by the top layout's scroll callback, so a change takes effect on the
     * next gesture.
     */
    private SwipeRefreshLayoutDirection mDirection;
    /** The side that is refreshing, or null. */
    private SwipeRefreshLayoutDirection mRefreshing;
    /**
     * Y of the last ACTION_DOWN. It is recorded only while a bottom pull is possible, and later
     * moves are measured against it.
     */
    private float mDownY;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipeRefreshLayout);
        // The XML integer indexes values() directly, so it must follow the declaration order TOP,
        // BOTTOM, BOTH. A missing attribute reads 0, which is TOP.
        mDirection = SwipeRefreshLayoutDirection.values()[a.getInt(R.styleable.SwipeRefreshLayout_direction, 0)];
        a.recycle();
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        mTopLayout = new android.support.v4.widget.SwipeRefreshLayout(context);
        mTopLayout.setOnRefreshListener(new android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Set before the listener runs, so isRefreshing already returns true inside the
                // callback.
                mRefreshing = SwipeRefreshLayoutDirection.TOP;
                if (mListener != null) {
                    mListener.onRefresh(SwipeRefreshLayoutDirection.TOP);
                }
            }
        });
        mTopLayout.setOnChildScrollUpCallback(new android.support.v4.widget.SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(android.support.v4.widget.SwipeRefreshLayout parent, View child) {
                // Reporting that the child can scroll up is how a top pull is blocked. With TOP
                // off this always returns true; otherwise the pull starts only when the content
                // sits at its top.
                return !mDirection.allows(SwipeRefreshLayoutDirection.TOP) || canChildScroll(-1);
            }
        });
        addView(mTopLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mBottomProgress = new ProgressBar(context);
        // Shown only by startRefreshing(BOTTOM), and hidden again by finishRefreshing.
        mBottomProgress.setVisibility(GONE);
        // Added after mTopLayout so it draws over the content, centred on the bottom edge.
        addView(mBottomProgress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    /**
     * Moves the children given in XML into the top-pull layout.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Walks backwards so removeViewAt(i) does not shift children not yet visited. With several
        // XML children, each one is inserted at 1 in turn, so mTarget ends as the first-declared
        // child.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child != mTopLayout && child != mBottomProgress) {
                removeViewAt(i);
                // Index 1 places the content after the child the support layout already holds.
                mTopLayout.addView(child, 1);
                mTarget = child;
            }
        }
    }

    /**
     * Whether the content can still scroll up (-1) or down (1).
     */
    protected boolean canChildScroll(int direction) {
        return mTarget != null && canViewScroll(mTarget, direction);
    }

    /**
     * A negative direction asks about the top and a positive one about the bottom. ListView goes
     * through ListViewCompat, and every other view through canScrollVertically.
     */
    static boolean canViewScroll(View view, int direction) {
        if (view instanceof ListView) {
            return ListViewCompat.canScrollList((ListView) view, direction);
        }
        return view.canScrollVertically(direction);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Checking here, before the children get the event, catches a bottom pull even when the
        // content consumes the drag. Nothing fires while the layout is disabled, BOTTOM is off, or
        // either side is refreshing.
        if (isEnabled() && mDirection.allows(SwipeRefreshLayoutDirection.BOTTOM) && !isRefreshing()) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mDownY = ev.getY();
            } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE
                    && mDownY - ev.getY() > mTouchSlop && !canChildScroll(1)) {
                // Fires once the finger has risen more than the slop and the content cannot scroll
                // further down: a down at y=400 and a move to 100 gives 300. startRefreshing sets
                // mRefreshing first, so the isRefreshing check stops later moves of the same
                // gesture from firing again.
                startRefreshing(SwipeRefreshLayoutDirection.BOTTOM);
                if (mListener != null) {
                    mListener.onRefresh(SwipeRefreshLayoutDirection.BOTTOM);
                }
            }
        }
        // The event always reaches the children, so the content still scrolls during a bottom
        // pull.
        return super.dispatchTouchEvent(ev);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    public OnRefreshListener getOnRefreshListener() {
        return mListener;
    }

    /**
     * Shows the top spinner, without calling the listener.
     */
    public void startRefreshing() {
        startRefreshing(SwipeRefreshLayoutDirection.TOP);
    }

    /**
     * Sets state without calling the listener. Any value other than BOTTOM, BOTH included, shows
     * the top spinner.
     */
    public void startRefreshing(SwipeRefreshLayoutDirection direction) {
        mRefreshing = direction;
        if (direction == SwipeRefreshLayoutDirection.BOTTOM) {
            mBottomProgress.setVisibility(VISIBLE);
        } else {
            mTopLayout.setRefreshing(true);
        }
    }

    public void finishRefreshing() {
        mRefreshing = null;
        // Clears both sides whichever one started, so one call ends any refresh.
        mTopLayout.setRefreshing(false);
        mBottomProgress.setVisibility(GONE);
    }

    /**
     * Stops refreshing and turns on the pulls of the given direction (and only those).
     */
    public void finishRefreshing(SwipeRefreshLayoutDirection direction) {
        finishRefreshing();
        setDirection(direction);
    }

    public boolean isRefreshing() {
        return mRefreshing != null || mTopLayout.isRefreshing();
    }

    public void setDirection(SwipeRefreshLayoutDirection direction) {
        mDirection = direction;
    }

    public SwipeRefreshLayoutDirection getDirection() {
        return mDirection;
    }

    /**
     * Returns the same field as getDirection.
     */
    public SwipeRefreshLayoutDirection getSupportDirection() {
        return mDirection;
    }

    public void setColorSchemeResources(int... colorResIds) {
        mTopLayout.setColorSchemeResources(colorResIds);
    }

    public void setColorSchemeColors(int... colors) {
        mTopLayout.setColorSchemeColors(colors);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Passed on so disabling also stops top pulls inside the support layout, not only the
        // bottom check in dispatchTouchEvent.
        mTopLayout.setEnabled(enabled);
    }
}
