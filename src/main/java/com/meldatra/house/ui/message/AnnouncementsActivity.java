/*
 * Shows the announcement list on its own by hosting MessageAnnouncementFragment, created with the
 * announcement tab code, in the container, and titles the screen after creation.
 */
package com.meldatra.house.ui.message;

import android.os.Bundle;

import com.meldatra.house.R;
import com.meldatra.house.ui.CommonBaseActivity;

/**
 * 公告：未登录用户的消息入口，只有公告列表
 */
public class AnnouncementsActivity extends CommonBaseActivity {
    private static final String TAG = AnnouncementsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_announcements);
        // On recreation the fragment manager restores the fragment itself, so adding it only on
        // first creation avoids stacking a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, MessageAnnouncementFragment.newInstance(MessageCenterActivity.TAB_CODE_ANNOUNCEMENT))
                    .commit();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setTitle("公告");
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
