/*
 * Base activity that reads a tab selection from its launching intent in onCreate, and again from
 * each intent in onNewIntent, into mSelectedTabInfo for subclasses. It also offers a
 * bounds-checked ViewPager jump.
 */
package com.meldatra.house.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;

import com.hack.Hack;
import com.meldatra.house.widget.TabInfo;

public abstract class FragmentBaseActivity extends CommonBaseActivity {

  protected TabInfo mSelectedTabInfo;

  public FragmentBaseActivity() {
    if (Build.VERSION.SDK_INT < 21) {
      try {
        System.out.println(Hack.class);
      } catch (Throwable e) {
      }
    }
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    makeTabInfo(intent);
  }

  @Override protected void onResume() {
    super.onResume();
  }

  @Override protected void onPause() {
    super.onPause();
  }

  /**
   * 如果要重写onCreate,onResume等构造好TabInfo,请使用父类方法
   *
   * @param position 真实要跳转的位置.即有些fragment目前无法跳转或不显示,需要跳转至指定的位置时使用
   */
  protected void setCurrentItem(ViewPager vp, int size, int position) {
    // Out-of-range targets are ignored and negatives clamp to the first page. With size 3,
    // position 3 returns without moving, while position -2 selects page 0.
    if (size == 0 || position >= size) {
      return;
    }
    vp.setCurrentItem(position < 0 ? 0 : position);
  }

  /**
   * 建议使用此shell,接收到onNewIntent也可处理新建TabInfo
   */
  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    makeTabInfo(intent);
  }

  private void makeTabInfo(Intent intent) {
    String mainTabCode = intent.getStringExtra("tab_code");
    String subTabCode = intent.getStringExtra("tab_sub_code");
    String subSubTabCode = intent.getStringExtra("tab_sub_sub_code");
    // A parcelled "selected_tab" takes priority over the three code extras.
    TabInfo selectedTab = intent.getParcelableExtra("selected_tab");

    if (selectedTab == null) {
      // With neither a selected tab nor a main code, mSelectedTabInfo keeps its previous value,
      // such as one from an earlier intent.
      if (!TextUtils.isEmpty(mainTabCode)) {
        // Sub and sub-sub codes may be null when their extras are absent.
        TabInfo firstChild = new TabInfo(subTabCode, subSubTabCode);
        mSelectedTabInfo = new TabInfo(mainTabCode);
        mSelectedTabInfo.setSelectedTabInfo(firstChild);
      }
    } else {
      mSelectedTabInfo = selectedTab;
    }
  }

}
