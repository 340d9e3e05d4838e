/*
 * Hosts a WebViewFragment in a toolbar screen. Callers set it up through Builder, which packs url,
 * title, theme and flags into an Intent; the same values are restored from saved state on
 * recreation and handed to the fragment. The activity passes page actions to the fragment:
 * refreshing on restart, titles coming from JsCommunication, the back key, cache clearing and
 * loading typed URLs. The toolbar menu shows debug items and a share item depending on the WebView
 * debug mode and on mShowShareMenu.
 */
package com.meldatra.house.ui.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.meldatra.house.R;
import com.meldatra.house.common.AppHelper;
import com.meldatra.house.ui.CommonBaseActivity;
import com.meldatra.house.utils.MenuHelper;

public class WebViewActivity extends CommonBaseActivity implements View.OnClickListener, TextView.OnEditorActionListener {
    private static final String TAG = WebViewActivity.class.getSimpleName();
    /**
     * Intent and saved-state key, also written by JsCommunication.webview, that makes the page
     * reload each time the activity restarts.
     */
    public static final String NEED_TO_REFRESH = "need_to_refresh";
    public static final String NEED_GO_BACK = "need_go_back";
    private WebViewFragment mWebViewFragment;
    private String mTitle;
    private String mUrl;
    private boolean mNeedToRefresh;
    private EditText mInputUrlEditText;
    /**
     * A style resource id, where 0 means keep the manifest theme.
     */
    private int mTheme;
    private ViewGroup mRootView;
    private boolean mShowShareMenu;

    public static void showActivity(Builder builder) {
        Intent it = new Intent(builder.mContext, WebViewActivity.class);
        it.putExtra("url", builder.mUrl);
        it.putExtra("title", builder.mTitle);
        it.putExtra("theme", builder.mTheme);
        it.putExtra(NEED_GO_BACK, builder.mNeedGoBack);
        it.putExtra(NEED_TO_REFRESH, builder.mNeedToRefresh);
        // A zero flag value is skipped, so Intents built without intentFlag keep their default
        // flags.
        if (builder.intentFlag != 0) {
            it.addFlags(builder.intentFlag);
        }
        // A result is requested only for a positive code. The activity is preferred over the
        // fragment; for example, reqCodeAndFragment(3, f) alone calls f.startActivityForResult(it,
        // 3). With neither set, the screen starts without a result.
        if (builder.mReqCode > 0) {
            if (builder.mActivity != null) {
                builder.mActivity.startActivityForResult(it, builder.mReqCode);
            } else if (builder.mFragment != null) {
                builder.mFragment.startActivityForResult(it, builder.mReqCode);
            } else {
                builder.mContext.startActivity(it);
            }
        } else {
            builder.mContext.startActivity(it);
        }
    }

    public static class Builder {
        private Context mContext;
        private String mUrl;
        private String mTitle;
        private int mTheme;
        /**
         * Back navigation defaults to enabled; the other options default to false or 0.
         */
        private boolean mNeedGoBack = true;
        private boolean mNeedToRefresh;
        private int mReqCode;
        private Activity mActivity;
        private Fragment mFragment;
        private int intentFlag;

        public Builder(Context context, String url) {
            mContext = context;
            mUrl = url;
        }

        public Builder theme(int theme) {
            mTheme = theme;
            return this;
        }

        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        public Builder needGoBack(boolean goBack) {
            mNeedGoBack = goBack;
            return this;
        }

        public Builder needToRefresh(boolean refresh) {
            mNeedToRefresh = refresh;
            return this;
        }

        /**
         * The request code and its target share one call, so a positive code always comes with the
         * place that receives the result.
         */
        public Builder reqCodeAndActivity(int reqCode, Activity activity) {
            mReqCode = reqCode;
            mActivity = activity;
            return this;
        }

        public Builder reqCodeAndFragment(int reqCode, Fragment fragment) {
            mReqCode = reqCode;
            mFragment = fragment;
            return this;
        }

        public Builder intentFlag(int intentFlag) {
            this.intentFlag = intentFlag;
            return this;
        }

        public void buildAndShow() {
            showActivity(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent it = getIntent();
        // A fresh launch reads the Intent extras, while a recreation reads the same keys written
        // by onSaveInstanceState, so any values changed after launch (such as through setUrl)
        // survive.
        if (savedInstanceState == null) {
            mTheme = it.getIntExtra("theme", 0);
            mUrl = it.getStringExtra("url");
            mTitle = it.getStringExtra("title");
            mNeedToRefresh = it.getBooleanExtra(NEED_TO_REFRESH, false);
        } else {
            mTheme = savedInstanceState.getInt("theme");
            mUrl = savedInstanceState.getString("url");
            mTitle = savedInstanceState.getString("title");
            mNeedToRefresh = savedInstanceState.getBoolean(NEED_TO_REFRESH);
        }

        // The theme has to be applied before super.onCreate and setContentView so that the views
        // are inflated with it.
        if (mTheme != 0) {
            setTheme(mTheme);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        mRootView = (ViewGroup) findViewById(R.id.root_view);

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the FragmentManager has already restored the fragment under this tag,
        // so it is reused to avoid adding a second copy on top.
        Fragment fragment = fm.findFragmentByTag("web_view_fragment");
        if (fragment != null) { // fragment已存在则直接复用，否则创建
            mWebViewFragment = (WebViewFragment) fragment;
        } else {
            // Built only after mTitle and mUrl are filled above, since they are its arguments.
            mWebViewFragment = WebViewFragment.newInstance(mTitle, mUrl);
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.container, mWebViewFragment, "web_view_fragment");
            transaction.commit();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mToolbar != null) {
            // The menu is cleared before inflating so that a repeated call does not duplicate the
            // items.
            mToolbar.getMenu().clear();
            mToolbar.inflateMenu(R.menu.web_view_menu);
            prepareOptionsMenu(mToolbar.getMenu());
            // Toolbar item clicks are sent to the same handler as option items.
            mToolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);
        }
        setTitle(mTitle);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads the page when the user comes back from another screen, but only if
        // NEED_TO_REFRESH was set.
        if (mNeedToRefresh) {
            mWebViewFragment.refresh();
        }
    }

    void updateTitle(String title) {
        mWebViewFragment.updateTitle(title);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("theme", mTheme);
        outState.putString("url", mUrl);
        outState.putString("title", mTitle);
        outState.putBoolean(NEED_TO_REFRESH, mNeedToRefresh);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (EditorInfo.IME_ACTION_GO == actionId) {
            // The listener is registered on this field in initDebug, so the field is set whenever
            // this callback fires.
            String url = mInputUrlEditText.getText().toString();
            if (Patterns.WEB_URL.matcher(url).matches()) {
                mWebViewFragment.loadUrl(url);
                AppHelper.hideSoftInputFromWindow(getWindow());
                handled = true;
            } else {
                Toast toast = Toast.makeText(this, "非法url!", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
        return handled;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share:
                // Shares mUrl, which setUrl may have changed since launch.
                share(mUrl);
                break;
            default:
                break;
        }
    }

    private void share(String url) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    @Override
    public void prepareOptionsMenu(Menu menu) {
        boolean isDebug = AppHelper.isWebViewInDebugMode(this);
        MenuHelper.showMenu(menu, R.id.action_current_url, isDebug);
        MenuHelper.showMenu(menu, R.id.action_clear_cache, isDebug);

        MenuHelper.showMenu(menu, R.id.action_share, mShowShareMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_current_url:
                // An empty URL gets a warning instead of copying an empty string to the clipboard.
                if (!TextUtils.isEmpty(mUrl)) {
                    AppHelper.copyToClipboard(this, "url", mUrl);
                    Toast.makeText(this, "url = " + mUrl, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "当前url为空!", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.action_clear_cache:
                mWebViewFragment.clearWebViewCache();
                Toast toast = Toast.makeText(this, "WebView缓存清除完毕！", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                break;
            default:
                break;
        }
        // After handling its own items, the method always returns the superclass result, so
        // base-class items such as home still work.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so whether the activity closes depends on what the fragment does.
        mWebViewFragment.onBackPressed();
    }

    public WebViewFragment getWebViewFragment() {
        return mWebViewFragment;
    }

    private void initDebug() {
        findViewById(R.id.debug_layout).setVisibility(View.VISIBLE);
        mInputUrlEditText = (EditText) findViewById(R.id.input_url);
        mInputUrlEditText.setOnEditorActionListener(this);
        mInputUrlEditText.setSelection(mInputUrlEditText.getText().length());

        // WebView remote debugging requires KitKat or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        findViewById(R.id.share).setOnClickListener(this);
    }

    /**
     * Changes only the URL used for sharing, copying and saved state; it does not load a page.
     */
    void setUrl(String url) {
        this.mUrl = url;
    }

    public void setShowShareMenu(boolean showShareMenu) {
        mShowShareMenu = showShareMenu;
    }

    public ViewGroup getRootView() {
        return mRootView;
    }

    /**
     * Synchronized on the activity and passed on to the fragment, which supplies the sensor.
     */
    public synchronized Sensor getAccelerometerSensorInstance() {
        return mWebViewFragment.getAccelerometerSensorInstance();
    }
}
