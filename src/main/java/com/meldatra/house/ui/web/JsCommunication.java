/*
 * Lets page JavaScript call native actions. Each @JavascriptInterface method takes nothing or a
 * JSON string parsed with fastjson, reads named keys from it, then starts an activity, shows a
 * toast or dialog, copies text, or changes the hosting activity or WebViewFragment. The activity
 * and the fragment are given at construction and used by every call. Calls from the page arrive
 * off the main thread, so the methods that touch views (refresh switching, title) move their work
 * to the main looper through the static handler or runOnUiThread, while the ones that only start
 * activities call them directly.
 */
package com.meldatra.house.ui.web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.meldatra.house.common.AppHelper;
import com.meldatra.house.component.update.DownloadDialogActivity;
import com.meldatra.house.component.update.VersionEntity;
import com.meldatra.house.entity.app.IntentEntity;
import com.meldatra.house.ui.BaseAppCompatActivity;
import com.meldatra.house.ui.FromWebActivity;
import com.meldatra.house.ui.assessment.SingleImageActivity;
import com.meldatra.house.ui.main.CalculatorActivity;
import com.meldatra.house.ui.passport.LoginActivity;
import com.meldatra.house.ui.pay.MyRepaymentActivity;
import com.meldatra.house.utils.GeneralInfoHelper;
import com.meldatra.house.utils.IntroduceTipHelper;
import com.meldatra.house.utils.ToastBuilder;

public class JsCommunication {
    protected BaseAppCompatActivity mActivity;
    protected WebViewFragment mWebViewFragment;
    private static final String TAG = JsCommunication.class.getSimpleName();
    /**
     * Built on the main looper of the application context, so any Runnable posted to it runs on
     * the UI thread no matter which thread the JavaScript call came in on. It is static and shared
     * by every instance.
     */
    private static Handler sHandler = new Handler(GeneralInfoHelper.getContext().getMainLooper());

    public JsCommunication(BaseAppCompatActivity activity, WebViewFragment webViewFragment) {
        mActivity = activity;
        mWebViewFragment = webViewFragment;
    }

    private static void logCall(String functionName, String data) {
    }

    @JavascriptInterface
    public void log(String msg) {
    }

    @JavascriptInterface
    public void closeRefresh() {
        // Posted rather than called directly because the fragment's refresh view may only be
        // changed on the UI thread.
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                mWebViewFragment.setRefreshEnable(false);
            }
        });
    }

    @JavascriptInterface
    public void openRefresh() {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                mWebViewFragment.setRefreshEnable(true);
            }
        });
    }

    /**
     * Also called internally by gotoFromWebActivity when the page asks for the current screen to
     * close.
     */
    @JavascriptInterface
    public void finish() {
        logCall("finish", "N/A");
        mActivity.finish();
    }

    @JavascriptInterface
    public void gotoFromWebActivity(String jsonStr) {
        logCall("gotoFromWebActivity", jsonStr);
        if (!TextUtils.isEmpty(jsonStr)) {
            JSONObject object = JSON.parseObject(jsonStr);
            String url = object.getString("url");
            // Defaults to false, so the current page stays open unless the JSON carries isClose:
            // true.
            boolean isClose = false;
            if (object.containsKey("isClose")) {
                isClose = object.getBooleanValue("isClose");
            }
            Intent it = new Intent(mActivity, FromWebActivity.class);
            // The url value becomes the Intent's data URI rather than an extra, so FromWebActivity
            // reads it through getData.
            it.setData(Uri.parse(url));
            mActivity.startActivity(it);
            // The new activity is started before this one finishes, so the user lands on it rather
            // than on the previous screen.
            if (isClose) {
                finish();
            }
        }
    }

    @JavascriptInterface
    public void tipsAlert(String jsonStr) {
        logCall("tipsAlert", jsonStr);

        if (!TextUtils.isEmpty(jsonStr)) {
            JSONObject object = JSON.parseObject(jsonStr);
            String title = object.getString("title");
            String content = object.getString("content");
            IntroduceTipHelper.showInfo(mActivity, title, content);
        }
    }

    @JavascriptInterface
    public void webview(String jsonStr) {
        logCall("webview", jsonStr);
        if (!TextUtils.isEmpty(jsonStr)) {
            JSONObject object = JSON.parseObject(jsonStr);
            String title = object.getString("title");
            String webViewUrl = object.getString("webViewUrl");
            // A missing refresh key reads as false, so the opened WebViewActivity reloads on
            // return only if the page asks for it.
            boolean needToRefresh = object.getBooleanValue("refresh");
            Intent it = new Intent(mActivity, WebViewActivity.class);
            it.putExtra("title", title);
            it.putExtra("url", webViewUrl);
            // The key constant is shared with WebViewActivity, which reads it back in onCreate.
            it.putExtra(WebViewActivity.NEED_TO_REFRESH, needToRefresh);
            mActivity.startActivity(it);
        }
    }

    @JavascriptInterface
    public void setClipBoard(String jsonStr) {
        logCall("setClipBoard", jsonStr);
        if (!TextUtils.isEmpty(jsonStr)) {
            JSONObject object = JSON.parseObject(jsonStr);
            String content = object.getString("content");
            AppHelper.copyToClipboard(mActivity, "来自内部网页", content);
        }
    }

    @JavascriptInterface
    public void setTitle(String jsonStr) {
        if (!TextUtils.isEmpty(jsonStr)) {
            JSONObject object = JSON.parseObject(jsonStr);
            // Declared final because the Runnable below captures it.
            final String title = object.getString("title");
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Inside WebViewActivity the fragment also receives the title, and the
                    // activity title is then set in either case.
                    if (mActivity instanceof WebViewActivity) {
                        WebViewActivity wa = (WebViewActivity) mActivity;
                        wa.updateTitle(title);
                    }
                    mActivity.setTitle(title);
                }
            });
        }
    }

    @JavascriptInterface
    public void callCustomerService() {
        logCall("callCustomerService", "N/A");
        AppHelper.call(mActivity);
    }

    @JavascriptInterface
    public void showUpdateDialog(String jsonStr) {
        logCall("showUpdateDialog", jsonStr);
        if (!TextUtils.isEmpty(jsonStr)) {
            // The whole JSON string is bound to VersionEntity, so its field names must match that
            // class.
            VersionEntity ve = JSON.parseObject(jsonStr, VersionEntity.class);
            if (AppHelper.hasNewVersion(GeneralInfoHelper.getVersionName(), ve.getVersion())) {
                // A dialog opened from a page is never forced: force is reset to 0 and newVersion
                // is set to true before the dialog is launched.
                ve.setForce(0);
                ve.setNewVersion(true);
                Intent intent = new Intent(mActivity, DownloadDialogActivity.class);
                intent.putExtra(DownloadDialogActivity.PARAM_DIALOG_CONFIG, ve);
                // NEW_TASK lets the dialog activity start from any context, and it marks the
                // dialog as a separate task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mActivity.startActivity(intent);
            } else {
                // Reached when AppHelper.hasNewVersion returns false for the installed version
                // name and the version the page supplies, so the user sees the installed version
                // and is told no update is needed.
                new ToastBuilder("您的应用版本为" + GeneralInfoHelper.getVersionName() + "，无需更新").setDuration(Toast.LENGTH_LONG)
                        .show();
            }
        }

    }

    /**
     * 打开其他app
     * {
     * "packageName":"",
     * "errorHint":"",
     * "url":"",
     * "download":""
     * }
     */
    @JavascriptInterface
    public void openApp(String jsonStr) {
        logCall("openApp", jsonStr);
        if (!TextUtils.isEmpty(jsonStr)) {
            JSONObject object = JSON.parseObject(jsonStr);
            final String packageName = object.getString("packageName");
            // Two inputs are rejected with a toast before any launch: an empty package name, and
            // the app's own package name.
            if (TextUtils.isEmpty(packageName)) {
                new ToastBuilder("未指定要打开的应用").show();
            } else if (TextUtils.equals(packageName, GeneralInfoHelper.getPackageName())) {
                new ToastBuilder("api调用错误").show();
            } else {
                String errorHint = object.getString("errorHint");
                String url = object.getString("url");
                boolean isNeedDownload = object.getBooleanValue("download");
                // The second constructor argument is left null, so the target is identified by
                // package name, together with the optional url, errorHint and download flag.
                IntentEntity entity = new IntentEntity(packageName, null, errorHint);
                entity.setUrl(url);
                entity.setDownload(isNeedDownload);
                AppHelper.startActivity(mActivity, entity);
            }
        }
    }

    @JavascriptInterface
    public void showPictures(String jsonStr) {
        if (!TextUtils.isEmpty(jsonStr)) {
            JSONObject object = JSON.parseObject(jsonStr);
            String url = object.getString("url");
            Intent it = new Intent(mActivity, SingleImageActivity.class);
            it.putExtra("url", url);
            mActivity.startActivity(it);
        }
    }

    @JavascriptInterface
    public String getDeviceId() {
        // Returns a value to JavaScript synchronously, on the bridge thread.
        return GeneralInfoHelper.getDeviceId();
    }

    @JavascriptInterface
    public void calculator(String jsonStr) {
        logCall("calculator", jsonStr);
        JSONObject object = JSON.parseObject(jsonStr);
        // fastjson's getIntValue gives 0 for a missing key, so the extra becomes "0" in that case;
        // the calculator expects the type as a String.
        int productType = object.getIntValue("loanType");
        Intent it = new Intent(mActivity, CalculatorActivity.class);
        it.putExtra("product_type", String.valueOf(productType));
        mActivity.startActivity(it);
    }

    @JavascriptInterface
    public void login() {
        logCall("login", "");
        LoginActivity.startActivity(mActivity);
    }

    @JavascriptInterface
    public void hxCallback(String jsonStr) {
        logCall("hxCallback", jsonStr);
        // Created outside the try so a result is still delivered when parsing fails; the Intent
        // then simply has no cmd extra.
        Intent intent = new Intent();
        try {
            JSONObject object = JSON.parseObject(jsonStr);
            // The command sits one level down, under params, for example {"params":{"cmd":"x"}}
            // yields cmd "x".
            String cmd = object.getJSONObject("params").getString("cmd");
            intent.putExtra("cmd", cmd);
        } catch (Exception e) {
            new ToastBuilder("解析数据异常").show();
        }
        // RESULT_OK is set on both success and parse failure, so the caller has to check for the
        // cmd extra to tell them apart.
        mActivity.setResult(Activity.RESULT_OK, intent);
        mActivity.finish();
    }

    @JavascriptInterface
    public void setRefreshEnable(final String enable) {
        logCall("setRefreshEnable", enable);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null argument does nothing. If the JSON lacks enable, for example "{}",
                // refresh is turned on, because the missing value defaults to true.
                if (enable != null) {
                    JSONObject object = JSON.parseObject(enable);
                    Boolean isEnable = object.getBoolean("enable");
                    if (isEnable == null) {
                        isEnable = true;
                    }
                    mWebViewFragment.setRefreshEnable(isEnable);
                }
            }
        });
    }

    @JavascriptInterface
    public void gotoMyRepayment(String jsonStr) {
        logCall("gotoMyRepayment", jsonStr);
        // The loanId is passed on as a String exactly as read, null if the key is absent.
        JSONObject object = JSON.parseObject(jsonStr);
        String loanId = object.getString("loanId");
        Intent it = new Intent(mActivity, MyRepaymentActivity.class);
        it.putExtra("loanId", loanId);
        mActivity.startActivity(it);
    }
}
