/*
 * Hosts a WebView inside a pull-to-refresh layout for WebViewActivity and loads the url from its
 * arguments once the view exists. Every page start, page finish and loadUrl call goes through
 * setCurrentUrl, which keeps mUrl and the activity's url in step. A title from the arguments or
 * from updateTitle wins; only while it is empty does the page's own title become the activity's
 * title. The JsCommunication bridge is given this fragment. The public methods let callers reload,
 * change the url or title, clear the cache, toggle pull-to-refresh, handle back and get the
 * accelerometer.
 */
package com.meldatra.house.ui.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meldatra.house.R;
import com.meldatra.house.ui.CommonFragment;
import com.meldatra.house.widget.refresh.SwipeRefreshLayout;
import com.meldatra.house.widget.refresh.SwipeRefreshLayoutDirection;

/**
 * Holds the WebView of WebViewActivity. Pages reach the app through JsCommunication, registered as
 * window.android. Pulling down reloads the page.
 */
public class WebViewFragment extends CommonFragment implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = WebViewFragment.class.getSimpleName();

    private static final String JS_INTERFACE_NAME = "android";

    private WebView mWebView;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * The title set by the caller or by the page's script. While it is empty the page's own
     * title is shown.
     */
    private String mTitle;
    private String mUrl;
    private Sensor mAccelerometerSensor;

    public static WebViewFragment newInstance(String title, String url) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This relies on the arguments that newInstance sets.
        mTitle = getArguments().getString("title");
        mUrl = getArguments().getString("url");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_view, container, false);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.web_refresh_layout);
        mRefreshLayout.setColorSchemeResources(R.color.swipe_color_1, R.color.swipe_color_2,
                R.color.swipe_color_3, R.color.swipe_color_4);
        // Only a pull from the top edge starts a refresh.
        mRefreshLayout.setDirection(SwipeRefreshLayoutDirection.TOP);
        mRefreshLayout.setOnRefreshListener(this);

        mWebView = (WebView) view.findViewById(R.id.web_view);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The bridge is registered before the first load, so scripts on the very first page can
        // reach it.
        mWebView.addJavascriptInterface(new JsCommunication(mActivity, this), JS_INTERFACE_NAME);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The url is recorded on start as well as on finish, so the activity already has
                // the new url while a slow or redirected page is loading.
                setCurrentUrl(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                setCurrentUrl(url);
                // This ends the spinner started by a pull; loads started any other way do not show
                // it.
                if (mRefreshLayout.isRefreshing()) {
                    mRefreshLayout.finishRefreshing();
                }
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // canUpdateUi guards against a title that arrives after the fragment can no longer
                // update the activity.
                if (TextUtils.isEmpty(mTitle) && canUpdateUi()) {
                    mActivity.setTitle(title);
                }
            }
        });

        loadUrl(mUrl);
    }

    private void setCurrentUrl(String url) {
        // Navigation overwrites mUrl, so it holds the latest url rather than the one from the
        // arguments.
        mUrl = url;
        if (mActivity instanceof WebViewActivity) {
            ((WebViewActivity) mActivity).setUrl(url);
        }
    }

    @Override
    public void onRefresh(SwipeRefreshLayoutDirection direction) {
        refresh();
    }

    public void refresh() {
        mWebView.reload();
    }

    public void updateTitle(String title) {
        // This only stores the title; the activity's title does not change here. A non-empty value
        // stops later page titles from replacing the activity's title.
        mTitle = title;
    }

    public void loadUrl(String url) {
        setCurrentUrl(url);
        mWebView.loadUrl(url);
    }

    public void clearWebViewCache() {
        mWebView.clearCache(true);
    }

    public void setRefreshEnable(boolean enable) {
        mRefreshLayout.setEnabled(enable);
    }

    /**
     * Goes back in the page history first, unless the caller asked not to; then closes the screen.
     */
    public void onBackPressed() {
        // The extra defaults to true, so an intent without it goes back through page history
        // first.
        boolean needGoBack = mActivity.getIntent().getBooleanExtra(WebViewActivity.NEED_GO_BACK, true);
        if (needGoBack && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            mActivity.finish();
        }
    }

    /**
     * The sensor is looked up once and cached. The method is synchronized so concurrent callers do
     * only one lookup. The result is null on a device without an accelerometer.
     */
    public synchronized Sensor getAccelerometerSensorInstance() {
        if (mAccelerometerSensor == null) {
            SensorManager sensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
            mAccelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        return mAccelerometerSensor;
    }

    @Override
    public void onDestroyView() {
        // After this the WebView is unusable, so refresh, loadUrl and the other methods must only
        // be called while the view exists.
        mWebView.destroy();
        super.onDestroyView();
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }
}
