// Stand-in for the JPush SDK's result receiver base: turns the stand-in service's alias answer into onAliasOperatorResult.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE";
    public static final String EXTRA_SEQUENCE = "cn.jpush.android.SEQUENCE";
    public static final String EXTRA_ERROR_CODE = "cn.jpush.android.ERROR_CODE";
    public static final String EXTRA_ALIAS = "cn.jpush.android.ALIAS";

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Only alias results are dispatched here; the JPush SDK's receiver also calls tag, message
        // and notification callbacks.
        if (ACTION_RECEIVE_MESSAGE.equals(intent.getAction())) {
            JPushMessage message = new JPushMessage();
            message.setSequence(intent.getIntExtra(EXTRA_SEQUENCE, 0));
            message.setErrorCode(intent.getIntExtra(EXTRA_ERROR_CODE, 0));
            message.setAlias(intent.getStringExtra(EXTRA_ALIAS));
            onAliasOperatorResult(context, message);
        }
    }

    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
    }
}
