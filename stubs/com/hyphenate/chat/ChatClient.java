// Stand-in for the customer-service chat SDK's client: the chat service is not rebuilt; init, login with a token, logged-in state and logout, held in memory.
package com.hyphenate.chat;

import android.content.Context;
import android.text.TextUtils;

import com.hyphenate.helpdesk.callback.Callback;

public class ChatClient {

    public static final int ERROR_INVALID_USER = 202;

    private static final ChatClient INSTANCE = new ChatClient();

    private final ChatManager mChatManager = new ChatManager(this);
    private String mCurrentUser;

    public static ChatClient getInstance() {
        return INSTANCE;
    }

    /**
     * Fails without an app key, as the SDK does.
     */
    public boolean init(Context context, Options options) {
        if (options == null || TextUtils.isEmpty(options.appkey)) {
            return false;
        }
        return true;
    }

    public boolean isLoggedInBefore() {
        return mCurrentUser != null;
    }

    String currentUser() {
        return mCurrentUser;
    }

    /**
     * Any non-empty name and token succeed, and the callback runs before this returns; the SDK
     * checks them with its server and answers later.
     */
    public void loginWithToken(String userName, String token, Callback callback) {
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(token)) {
            callback.onError(ERROR_INVALID_USER, "invalid user name or token");
            return;
        }
        mCurrentUser = userName;
        callback.onSuccess();
    }

    public void logout(boolean unbindToken, Callback callback) {
        mCurrentUser = null;
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public ChatManager chatManager() {
        return mChatManager;
    }

    public static class Options {
        private String appkey;

        public void setAppkey(String appkey) {
            this.appkey = appkey;
        }

        public void setTenantId(String tenantId) {
        }

        public void setConsoleLog(boolean consoleLog) {
        }
    }
}
