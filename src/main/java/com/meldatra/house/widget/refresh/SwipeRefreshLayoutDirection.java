package com.meldatra.house.widget.refresh;

/**
 * Where a refresh comes from: a pull from the top (reload), from the bottom (load more), or both.
 */
public enum SwipeRefreshLayoutDirection {
    TOP,
    BOTTOM,
    BOTH;

    boolean allows(SwipeRefreshLayoutDirection side) {
        return this == BOTH || this == side;
    }
}
