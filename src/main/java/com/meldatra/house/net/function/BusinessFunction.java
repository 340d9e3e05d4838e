package com.meldatra.house.net.function;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.meldatra.house.net.HttpResult;
import com.meldatra.house.net.NetResponse;
import com.meldatra.house.utils.ToastBuilder;

import io.reactivex.functions.Function;

/**
 * Hands the parsed result to onSuccess, whatever its errorCode (callers branch on it), and keeps
 * the errorCode and errorMessage of an HttpResult or a raw JSONObject envelope.
 */
public abstract class BusinessFunction<T, R> implements Function<NetResponse<?>, R> {

    private int mErrorCode;
    private String mErrorMessage;

    @Override
    public R apply(NetResponse<?> netResponse) throws Exception {
        Object result = netResponse.getResult();
        if (result instanceof HttpResult) {
            mErrorCode = ((HttpResult) result).getErrorCode();
            mErrorMessage = ((HttpResult) result).getErrorMessage();
        } else if (result instanceof JSONObject) {
            mErrorCode = ((JSONObject) result).getIntValue("errorCode");
            mErrorMessage = ((JSONObject) result).getString("errorMessage");
        }
        return onSuccess((T) result);
    }

    public abstract R onSuccess(T t);

    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * Toasts the server's errorMessage, or a generic text when it sent none.
     */
    public void toastErrorMessage() {
        new ToastBuilder(TextUtils.isEmpty(mErrorMessage) ? "系统繁忙，请稍后再试" : mErrorMessage).show();
    }
}
