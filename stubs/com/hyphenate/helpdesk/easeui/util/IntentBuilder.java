// Stand-in for the customer-service chat SDK's intent builder: the intent that opens the chat screen.
package com.hyphenate.helpdesk.easeui.util;

import android.content.Context;
import android.content.Intent;

import com.hyphenate.helpdesk.easeui.ui.BaseChatActivity;

public class IntentBuilder {

    public static final String EXTRA_SERVICE_IM_NUMBER = "im_service_number";
    public static final String EXTRA_TITLE_NAME = "title_name";

    private final Context mContext;
    private String mServiceIMNumber;
    private String mTitleName;
    private Class<?> mTargetClass = BaseChatActivity.class;

    public IntentBuilder(Context context) {
        mContext = context;
    }

    public IntentBuilder setServiceIMNumber(String serviceIMNumber) {
        mServiceIMNumber = serviceIMNumber;
        return this;
    }

    public IntentBuilder setTitleName(String titleName) {
        mTitleName = titleName;
        return this;
    }

    public IntentBuilder setTargetClass(Class<?> targetClass) {
        mTargetClass = targetClass;
        return this;
    }

    /**
     * Only the service number and title go into the intent; the SDK's builder can also carry
     * visitor info and a queue.
     */
    public Intent build() {
        return new Intent(mContext, mTargetClass)
                .putExtra(EXTRA_SERVICE_IM_NUMBER, mServiceIMNumber)
                .putExtra(EXTRA_TITLE_NAME, mTitleName);
    }
}
