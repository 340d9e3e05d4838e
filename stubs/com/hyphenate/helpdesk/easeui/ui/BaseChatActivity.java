// Stand-in for the customer-service chat SDK's chat screen: a container (id container) for the ChatFragment of the conversation named by the intent.
package com.hyphenate.helpdesk.easeui.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.hyphenate.helpdesk.easeui.util.IntentBuilder;
import com.meldatra.house.R;

public class BaseChatActivity extends FragmentActivity {

    protected ChatFragment chatFragment;
    protected String toChatUsername;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.container);
        setContentView(container);
        toChatUsername = getIntent().getStringExtra(IntentBuilder.EXTRA_SERVICE_IM_NUMBER);
        setTitle(getIntent().getStringExtra(IntentBuilder.EXTRA_TITLE_NAME));
    }
}
