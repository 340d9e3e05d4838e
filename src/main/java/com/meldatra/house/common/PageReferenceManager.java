/*
 * Keeps a static, insertion-ordered map from page id to PageInfo. addPage fills it and removePage
 * empties it. The setRefresh methods only write a StateRefresh into matching entries, and a page
 * reads its own flag back through getPageInfo(pageId).getState(). The map is not synchronised, so
 * all calls must come from one thread.
 */
package com.meldatra.house.common;

import android.text.TextUtils;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the live pages (activities and fragments) by page id, so a page can be flagged to reload
 * when it is shown again.
 */
public final class PageReferenceManager {
    private static final String TAG = PageReferenceManager.class.getSimpleName();

    /**
     * LinkedHashMap keeps pages in the order they were added, so logCache lists them oldest first.
     * Adding a pageId again replaces its entry without moving it.
     */
    private static final Map<String, PageInfo> sPages = new LinkedHashMap<>();

    private PageReferenceManager() {
    }

    public static void addPage(String pageId, PageInfo pageInfo) {
        sPages.put(pageId, pageInfo);
    }

    public static void removePage(String pageId) {
        sPages.remove(pageId);
    }

    public static PageInfo getPageInfo(String pageId) {
        return sPages.get(pageId);
    }

    public static void setRefreshByKey(String pageId, PageInfo.StateRefresh state) {
        // An unknown or already removed id is ignored.
        PageInfo pageInfo = sPages.get(pageId);
        if (pageInfo != null) {
            pageInfo.setState(state);
        }
    }

    /**
     * Flags every live page of that class (simple name) showing that tab code.
     */
    public static void setRefreshByClassNameAndCode(String className, String tabCode, PageInfo.StateRefresh state) {
        for (PageInfo pageInfo : sPages.values()) {
            // TextUtils.equals treats two nulls as equal, so a null tabCode matches only pages
            // that never got a tab code.
            if (TextUtils.equals(pageInfo.mClassName, className) && TextUtils.equals(pageInfo.mTabCode, tabCode)) {
                pageInfo.setState(state);
            }
        }
    }

    /**
     * Flags every live page of that class (simple name).
     */
    public static void setRefreshByClassName(String className, PageInfo.StateRefresh state) {
        for (PageInfo pageInfo : sPages.values()) {
            if (TextUtils.equals(pageInfo.mClassName, className)) {
                pageInfo.setState(state);
            }
        }
    }

    public static void logCache() {
        Log.d(TAG, sPages.values().toString());
    }

    public static class PageInfo {
        private String mClassName;
        private String mPageId;
        /**
         * Stays null until setTabCode is called.
         */
        private String mTabCode;
        /**
         * Null until the page is first flagged.
         */
        private StateRefresh mState;

        public PageInfo(String className, String pageId) {
            mClassName = className;
            mPageId = pageId;
        }

        public void setTabCode(String tabCode) {
            mTabCode = tabCode;
        }

        public StateRefresh getState() {
            return mState;
        }

        public void setState(StateRefresh state) {
            mState = state;
        }

        @Override
        public String toString() {
            return "PageInfo{" + mClassName + ", " + mPageId + ", tab=" + mTabCode + ", " + mState + "}";
        }

        public enum StateRefresh {
            NEED_TO_REFRESH, REFRESHING, DONE
        }
    }
}
