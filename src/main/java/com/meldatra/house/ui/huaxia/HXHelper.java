/*
 * Wraps two server calls for the bank-card account flow and maps status codes to toasts. Each call
 * builds a NetRequest and parses the reply into HttpResult<JSONObject> with ParserFunction. A
 * BusinessFunction then handles the reply and returns NullObject, because nothing is passed on to
 * the subscriber. The request is subscribed with a DialogFragmentObserver built from the
 * activity's observer list. query hands the server's status to a Callback, bindCard opens a web
 * page, and processBindCardResult turns the ERROR, SUCCESS and LOADING codes into messages.
 */
package com.meldatra.house.ui.huaxia;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.meldatra.house.common.AppHelper;
import com.meldatra.house.net.HttpResult;
import com.meldatra.house.net.NetRequest;
import com.meldatra.house.net.NullObject;
import com.meldatra.house.net.function.BusinessFunction;
import com.meldatra.house.net.function.ParserFunction;
import com.meldatra.house.net.observer.DialogFragmentObserver;
import com.meldatra.house.ui.CommonBaseActivity;
import com.meldatra.house.utils.ToastBuilder;

public class HXHelper {

    /**
     * Status codes compared in processBindCardResult; any other value there shows nothing.
     */
    public static final int ERROR = 1;
    public static final int SUCCESS = 2;
    public static final int LOADING = 3;

    /**
     * Looks up an order's status by orderId; the callback may be null and receives the raw status,
     * which can be any integer but 99, not only ERROR, SUCCESS or LOADING.
     */
    public static void query(CommonBaseActivity activity, String orderId, Callback callback) {
        NetRequest.create("https://www.lender.example/app/ajax/hx/accout/order/status", new TypeReference<HttpResult<JSONObject>>() {
        }).addParameter("orderId", orderId)
                .build().compose(new ParserFunction<>())
                .map(new BusinessFunction<HttpResult<JSONObject>, NullObject>() {

                    @Override
                    public NullObject onSuccess(HttpResult<JSONObject> httpResult) {
                        // A nonzero error code shows the server's message and skips the callback.
                        if (httpResult.getErrorCode() == 0) {
                            JSONObject data = httpResult.getData();
                            // fastjson's getIntValue yields 0 when "status" is missing, so an
                            // absent field reaches the callback as 0.
                            int status = data.getIntValue("status");
                            // 99 marks an unknown serial number
                            if (status == 99) {
                                new ToastBuilder("无效的流水号").show();
                            } else {
                                if (callback != null) {
                                    callback.onResult(status);
                                }
                            }
                        } else {
                            new ToastBuilder(httpResult.getErrorMessage()).show();
                        }
                        // Returning the shared NullObject satisfies map without passing data to
                        // the observer.
                        return NullObject.NULL_OBJECT;
                    }
                }).subscribe(new DialogFragmentObserver(activity.getObservers(), activity));
    }

    /**
     * Asks the server for a bind-card page address for the given role; userRole is sent as its
     * decimal string, so 2 becomes "2".
     */
    public static void bindCard(CommonBaseActivity activity, int userRole) {
        NetRequest.create("https://www.lender.example/app/ajax/hx/accout/bankcard/add", new TypeReference<HttpResult<JSONObject>>() {
        }).addParameter("backUrlAddress", "cmd=bindCard")
                .addParameter("userRole", userRole + "")
                .build().compose(new ParserFunction<>())
                .map(new BusinessFunction<HttpResult<JSONObject>, NullObject>() {

                    @Override
                    public NullObject onSuccess(HttpResult<JSONObject> httpResult) {
                        if (httpResult.getErrorCode() == 0) {
                            JSONObject data = httpResult.getData();
                            String url = data.getString("urlAddress");
                            // A null or empty address means no page to open, so the server's
                            // "desc" text is shown instead.
                            if (!TextUtils.isEmpty(url)) {
                                // 30006 is the request code of the bind-card web page
                                AppHelper.startHXWebView(activity, url, 30006);
                            } else {
                                new ToastBuilder(data.getString("desc")).show();
                            }
                        } else {
                            toastErrorMessage();
                        }
                        return NullObject.NULL_OBJECT;
                    }
                }).subscribe(new DialogFragmentObserver(activity.getObservers(), activity));
    }

    /**
     * Shows one toast per known code; values other than the three constants are ignored without
     * feedback.
     */
    public static void processBindCardResult(int status) {
        if (status == SUCCESS) {
            new ToastBuilder("绑卡成功").show();
        } else if (status == ERROR) {
            new ToastBuilder("绑卡失败").show();
        } else if (status == LOADING) {
            new ToastBuilder("绑卡处理中").show();
        }
    }

    public interface Callback {
        void onResult(int status);
    }
}
