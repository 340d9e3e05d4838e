/*
 * Switches among three tab fragments kept in the fragment manager under their codes, hiding the
 * others and showing or adding the chosen one in a single transaction. Codes and button ids are
 * parallel arrays, so an index found in one picks the entry in the other. The tab to open is held
 * in the inherited mSelectedTabInfo, which onCreate and onNewIntent hand to gotoSelectedTab.
 */
package com.meldatra.house.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioButton;

import com.meldatra.house.R;
import com.meldatra.house.ui.FragmentBaseActivity;
import com.meldatra.house.ui.TabCommonFragment;
import com.meldatra.house.widget.Tab;
import com.meldatra.house.widget.TabInfo;

import java.util.Arrays;
import java.util.List;

/**
 * 主界面: hosts the home, consult and my tabs under a bottom bar. The tab comes from the intent's
 * tab_code/tab_sub_code (or selected_tab), on create and on each new intent.
 */
public class MainActivity extends FragmentBaseActivity implements Tab, View.OnClickListener {
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Order matters: TAB_CODES[i] pairs with TAB_IDS[i] and with case i in newTabFragment.
     */
    private static final List<String> TAB_CODES = Arrays.asList("home", "consult", "my");
    private static final int[] TAB_IDS = {R.id.tab_home, R.id.tab_consult, R.id.tab_my};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        for (int id : TAB_IDS) {
            findViewById(id).setOnClickListener(this);
        }
        // After recreation the fragment manager brings the tabs back as they were.
        if (savedInstanceState == null) {
            gotoSelectedTab();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // An intent without a tab keeps the tab the user is on.
        mSelectedTabInfo = null;
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new intent rather than the one that
        // launched the activity.
        setIntent(intent);
        if (mSelectedTabInfo != null) {
            gotoSelectedTab();
        }
    }

    private void gotoSelectedTab() {
        // An unknown code falls back to the first tab: a code such as "shop" makes gotoTab return
        // false, and home opens instead.
        if (mSelectedTabInfo == null || !gotoTab(mSelectedTabInfo)) {
            gotoTab(new TabInfo(TAB_CODES.get(0)));
        }
    }

    @Override
    public void onClick(View v) {
        // The loop does not break early; the ids are distinct, so at most one tab matches.
        for (int i = 0; i < TAB_IDS.length; i++) {
            if (TAB_IDS[i] == v.getId()) {
                gotoTab(new TabInfo(TAB_CODES.get(i)));
            }
        }
    }

    /**
     * Shows the tab whose code is tab's code and hands it tab's selected child.
     *
     * @return false when no tab has that code
     */
    @Override
    public boolean gotoTab(TabInfo tab) {
        // This index picks both the button to check and, through newTabFragment, the fragment
        // class.
        int index = TAB_CODES.indexOf(tab.getCode());
        if (index < 0) {
            return false;
        }
        TabInfo child = tab.getSelectedTabInfo();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (String code : TAB_CODES) {
            TabCommonFragment f = (TabCommonFragment) fm.findFragmentByTag(code);
            // Compared by index, so every existing fragment except the target is hidden, whether
            // or not it is visible now.
            if (f != null && index != TAB_CODES.indexOf(code)) {
                ft.hide(f);
            }
        }
        TabCommonFragment fragment = (TabCommonFragment) fm.findFragmentByTag(tab.getCode());
        if (fragment == null) {
            // A new fragment gets the child selection through its arguments because it is not
            // attached yet, which needs newInstance to have set a bundle; an existing one gets it
            // through setTabInfo.
            fragment = newTabFragment(index);
            if (child != null) {
                fragment.getArguments().putString(TabInfo.KEY_TAB_CODE, child.getCode());
                if (child.getSelectedTabInfo() != null) {
                    fragment.getArguments().putString(TabInfo.KEY_TAB_SUB_CODE, child.getSelectedTabInfo().getCode());
                }
            }
            ft.add(R.id.container, fragment, tab.getCode());
        } else {
            if (child != null) {
                fragment.setTabInfo(child);
            }
            ft.show(fragment);
        }
        // commit runs later, so findFragmentByTag may not see a just-added fragment until the
        // transaction has executed.
        ft.commit();
        ((RadioButton) findViewById(TAB_IDS[index])).setChecked(true);
        return true;
    }

    private TabCommonFragment newTabFragment(int index) {
        String code = TAB_CODES.get(index);
        // Cases follow the order of TAB_CODES; any index past 1 gives MyFragment.
        switch (index) {
            case 0:
                return HomeFragment.newInstance(code);
            case 1:
                return ConsultFragment.newInstance(code);
            default:
                return MyFragment.newInstance(code);
        }
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
