/*
 * Requests an SMS verification code for a mobile number through NetRequest and reports the outcome
 * to a single OnSMSListener callback. ParserFunction parses the response into a JSONObject, which
 * goes to the BusinessFunction; its onSuccess turns it into a VoiceSmsResult for the listener and
 * returns NullObject, which nothing downstream reads. Errors in the chain reach the observer's
 * onError, which delivers null instead. The listener therefore gets either a filled result or
 * null, and nothing is delivered when the listener itself is null.
 */
package com.meldatra.house.utils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.meldatra.house.entity.VoiceSmsResult;
import com.meldatra.house.net.NetRequest;
import com.meldatra.house.net.NullObject;
import com.meldatra.house.net.function.BusinessFunction;
import com.meldatra.house.net.function.ParserFunction;
import com.meldatra.house.net.observer.BaseObserver;

/**
 * 操作短信的工具类
 */

public final class SMSHelper {

    public static final String TAG = SMSHelper.class.getSimpleName();

    public static final int SMS_RESULT_SUCCESSFUL = 0; // 验证码发送成功
    public static final int SMS_RESULT_FAIL = 1; // 验证码发送失败
    public static final int SMS_RESULT_INVALIDATE = 2; // 验证码无效
    public static final int SMS_RESULT_BLACK_LIST = 3;
    public static final int SMS_RESULT_CALL_CUSTOMER_SUPPORT = 102; // 展示拨打客服的UI

    private SMSHelper() {
    }

    /**
     * 返回给调用方的是{@link VoiceSmsResult}
     */
    public static void safeCenterRequestSms(String cellNumber, final OnSMSListener onSMSListener) {
        // Sends the number as the "mobile" parameter. The response type is a plain JSONObject, so
        // the fields are read by name in onResponseSuccessful.
        NetRequest.create("https://app.lender.example/app/safeCenter/sendSms", new TypeReference<JSONObject>() {
        })
                .addParameter("mobile", cellNumber)
                .build()
                .compose(new ParserFunction<JSONObject>())
                .map(new BusinessFunction<JSONObject, NullObject>() {

                    @Override
                    public NullObject onSuccess(JSONObject response) {
                        onResponseSuccessful(response, onSMSListener);
                        return NullObject.NULL_OBJECT;
                    }
                }).subscribeWith(new BaseObserver<NullObject>(null) {
                    @Override
                    public void onError(Throwable e) {
                        // BaseObserver's own error handling runs first, then the listener is told
                        // of the failure with a null result.
                        super.onError(e);
                        onServerError(onSMSListener);
                    }
                });
    }


    private static void onServerError(OnSMSListener onSMSListener) {
        if (onSMSListener != null) {
            onSMSListener.onReceivedVoiceSms(null);
        }
    }

    private static void onResponseSuccessful(JSONObject response, OnSMSListener onSMSListener) {
        // When errorCode is 0 the text comes from "message", otherwise from "errorMessage".
        // needWaitTime is copied in both cases, so callers get the wait time even on a rejected
        // request.
        int errorCode = response.getIntValue("errorCode");
        VoiceSmsResult sendResult = new VoiceSmsResult();
        sendResult.setCode(errorCode);
        if (errorCode == 0) {
            sendResult.setMessage(response.getString("message"));
        } else {
            sendResult.setMessage(response.getString("errorMessage"));
        }
        sendResult.setNeedWaitTime(response.getIntValue("needWaitTime"));
        if (onSMSListener != null) {
            onSMSListener.onReceivedVoiceSms(sendResult);
        }
    }

    /**
     * A null sendResult means no response was turned into a result. A non-null one carries the
     * server's errorCode, message and wait time.
     */
    public interface OnSMSListener {
        void onReceivedVoiceSms(VoiceSmsResult sendResult);
    }
}
