/*
 * Base for tab-hosted fragments. It keeps the fragment's own code and the selected TabInfo,
 * rebuilds both after recreation, and stores the code in the PageReferenceManager entry for
 * mPageId.
 */
package com.meldatra.house.ui;

import android.os.Build;
import android.os.Bundle;

import com.hack.Hack;
import com.meldatra.house.common.PageReferenceManager;
import com.meldatra.house.widget.Tab;
import com.meldatra.house.widget.TabInfo;

public abstract class TabCommonFragment extends CommonFragment implements Tab.TabView {
    protected TabInfo mSelectedTabInfo;
    protected String mTabCode;

    public TabCommonFragment() {
        if (Build.VERSION.SDK_INT < 21) {
            try {
                System.out.println(Hack.class);
            } catch (Throwable e) {}
        }
    }

    public String getTabCode() {
        return mTabCode;
    }

    @Override
    public TabInfo getTabInfo() {
        return mSelectedTabInfo;
    }

    public void setTabInfo(TabInfo tabInfo) {
        mSelectedTabInfo = tabInfo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation all three values come from the arguments bundle ("code", "tab_code"
        // and "tab_sub_code"), so getArguments must not be null.
        if (savedInstanceState == null) {
            Bundle b = getArguments();
            mTabCode = b.getString("code");
            String tabCode = b.getString("tab_code");
            String tabSubCode = b.getString("tab_sub_code");
            mSelectedTabInfo = new TabInfo(tabCode, tabSubCode);
        } else {
            // After recreation mTabCode comes back, saved under "tab_code", and the TabInfo from
            // the arguments, which the fragment keeps.
            mTabCode = savedInstanceState.getString("tab_code");
            mSelectedTabInfo = new TabInfo(getArguments().getString("tab_code"), getArguments().getString("tab_sub_code"));
        }
        PageReferenceManager.PageInfo pi = PageReferenceManager.getPageInfo(mPageId);
        // The entry for mPageId is used directly with no null check, so that entry must already
        // exist.
        pi.setTabCode(mTabCode);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only mTabCode is saved. A TabInfo set through setTabInfo is lost on recreation, because
        // it is rebuilt from the arguments.
        outState.putString("tab_code", mTabCode);
    }
}
