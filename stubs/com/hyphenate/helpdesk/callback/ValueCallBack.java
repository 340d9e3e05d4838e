// Stand-in for the customer-service chat SDK's value callback.
package com.hyphenate.helpdesk.callback;

public interface ValueCallBack<T> {
    void onSuccess(T value);

    void onError(int error, String errorMsg);
}
