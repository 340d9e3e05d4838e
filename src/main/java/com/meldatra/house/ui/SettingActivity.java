/*
 * Runs a settings screen with about, version-check and logout rows, where logout is shown only
 * when User.isLogin() is true, plus a badge marking a newer version. checkVersion requests version
 * info unless DownloadService reports a download in progress. On success it writes the update
 * flags and version fields to the default SharedPreferences, opens DownloadDialogActivity when a
 * newer version exists, and then refreshVersionHint rereads "new_version" to set the badge.
 * onClick wraps its switch so that, once handling ends, ViewOnClickListenerAspectj receives a join
 * point built from the static part made in ajc$preClinit.
 */
package com.meldatra.house.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.hack.Hack;
import com.meldatra.house.R;
import com.meldatra.house.common.AppHelper;
import com.meldatra.house.component.update.DownloadDialogActivity;
import com.meldatra.house.component.update.DownloadService;
import com.meldatra.house.component.update.VersionEntity;
import com.meldatra.house.entity.user.User;
import com.meldatra.house.net.HttpResult;
import com.meldatra.house.net.function.BusinessFunction;
import com.meldatra.house.net.function.ParserFunction;
import com.meldatra.house.net.observer.ProgressObserver;
import com.meldatra.house.utils.BusinessHelper;
import com.meldatra.house.utils.GeneralInfoHelper;
import com.meldatra.house.utils.ToastBuilder;
import com.sensorsdata.analytics.android.runtime.ViewOnClickListenerAspectj;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class SettingActivity extends CommonBaseActivity implements View.OnClickListener {

    /**
     * The static part is set once during class initialisation, and onClick combines it with this
     * activity and the clicked view into a fresh JoinPoint for each click.
     */
    private static JoinPoint.StaticPart ajc$tjp_0;
    private static final String TAG;
    private View newIconView;

    static {
        ajc$preClinit();
        TAG = SettingActivity.class.getSimpleName();
    }

    // Join point describing onClick, handed to the click-tracking aspect
    private static void ajc$preClinit() {
        // Describes onClick as a public method execution that takes a single View named v, so the
        // tracking aspect can identify which handler ran.
        Factory factory = new Factory("SettingActivity.java", SettingActivity.class);
        ajc$tjp_0 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onClick", "com.meldatra.house.ui.SettingActivity", "android.view.View", "v", "",
                        "void"), 83);
    }

    public SettingActivity() {
        if (Build.VERSION.SDK_INT < 21) {
            try {
                System.out.println(Hack.class);
            } catch (Throwable e) {}
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        findViewById(R.id.about_layout).setOnClickListener(this);
        findViewById(R.id.version_layout).setOnClickListener(this);
        View logoutBtn = findViewById(R.id.logout);
        // Login state is read only once here, so a login or logout while the screen stays open
        // does not change whether the button is shown or wired.
        if (User.isLogin()) {
            logoutBtn.setVisibility(View.VISIBLE);
            logoutBtn.setOnClickListener(this);
        } else {
            logoutBtn.setVisibility(View.GONE);
        }
        newIconView = findViewById(R.id.new_icon);
        TextView version = (TextView) findViewById(R.id.version);
        version.setText("当前版本" + GeneralInfoHelper.getVersionName());

        refreshVersionHint();
    }

    public void refreshVersionHint() {
        String newVersion = PreferenceManager.getDefaultSharedPreferences(this).getString("new_version", "");
        // The badge is decided by comparing the running version name with the last stored
        // "new_version", so it changes only when that preference is rewritten.
        boolean hasNewVersion = AppHelper.hasNewVersion(GeneralInfoHelper.getVersionName(), newVersion);
        if (hasNewVersion) {
            newIconView.setVisibility(View.VISIBLE);
        } else {
            newIconView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setTitle("设置");

    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void onClick(View v) {
        try {
            // The join point is built before the switch so that the finally block can report the
            // click even if a branch throws.
            JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this, v);
            try {
                switch (v.getId()) {
                    case R.id.about_layout:
                        AppHelper.startWebView(this, "关于我们", "https://www.lender.example/app/static/static/cms/about.html");
                        break;
                    case R.id.logout:
                        BusinessHelper.showLogoutDialog(this, R.string.logout_msg);
                        break;
                    case R.id.version_layout:
                        checkVersion();
                        break;
                    default:
                        break;
                }
            } finally {
                // Because this call sits in finally, it runs for every click, including unknown
                // ids and branches that throw.
                ViewOnClickListenerAspectj.aspectOf().onViewClickAOP(point);
            }
        } catch (Throwable undeclared$) {
            // Any Throwable, checked ones included, is rethrown unchanged. The throw keyword lets
            // the compiler accept this line, because rethrow$ never returns normally.
            throw rethrow$(undeclared$);
        }
    }

    private void checkVersion() {

        // While a download is running, a second check is not started and the user only gets a
        // toast.
        if (DownloadService.isDownloading()) {
            new ToastBuilder("新版本正在下载").show();
        } else {

            DownloadService.versionRequest(this)
                    .build()
                    .compose(new ParserFunction<HttpResult<VersionEntity>>())
                    .map(new BusinessFunction<HttpResult<VersionEntity>, Integer>() {
                        {
                            if (Build.VERSION.SDK_INT < 21) {
                                try {
                                    System.out.println(Hack.class);
                                } catch (Throwable e) {}
                            }
                        }

                        @Override
                        public Integer onSuccess(HttpResult<VersionEntity> httpResult) {
                            // Only error code 0 updates the preferences and the badge. Any other
                            // code still returns 0 without touching either.
                            if (httpResult.getErrorCode() == 0) {//正常返回
                                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this);
                                VersionEntity ve = httpResult.getData();
                                if (ve.isNewVersion()) {//有新版本
                                    // apply writes to disk in the background but updates the
                                    // in-memory preferences at once, so refreshVersionHint below
                                    // already sees the new "new_version".
                                    sp.edit().putBoolean("need_to_update", true).putBoolean("force_to_update", ve.isForce())
                                            .putString("new_version", ve.getVersion())
                                            .putString("new_version_title", ve.getTitle())
                                            .putString("new_version_url", ve.getDownloadUrl())
                                            .putString("new_version_description", ve.getDescription()).apply();
                                    Intent intent = new Intent(SettingActivity.this, DownloadDialogActivity.class);
                                    ve.setShowIgnore(false);//手动检测版本更新
                                    intent.putExtra(DownloadDialogActivity.PARAM_DIALOG_CONFIG, ve);
                                    // Setting NEW_TASK makes the dialog activity start in its own
                                    // task when it is launched from this callback.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                } else {//已经是最新版
                                    new ToastBuilder("您当前使用的是最新版本").show();
                                    // Only the two flags are cleared here, and the stored
                                    // "new_version" and its related strings stay.
                                    // refreshVersionHint therefore still compares the running
                                    // version against the last version that was stored.
                                    sp.edit().putBoolean("need_to_update", false).putBoolean("force_to_update", false).apply();
                                }
                                refreshVersionHint();
                            }
                            return 0;
                        }
                    }).subscribeWith(new ProgressObserver<Integer>(mObservers, this)
            );
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
