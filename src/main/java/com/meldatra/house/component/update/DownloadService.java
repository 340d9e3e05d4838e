/*
 * A started service that handles two intent actions. For "check_version", versionRequest builds
 * the query and checkVersion sends it one at a time. onVersion writes the answer into the default
 * preferences and may open DownloadDialogActivity, and onChecked clears the guard and tells
 * UpdateHelper the check ran. For "download_with_download_manager", download fetches the file
 * through DownloadRequest under the static sIsDownloading guard, renames it, and posts to the main
 * thread, which then calls install. Each command returns START_NOT_STICKY, so the system does not
 * restart the service to redo an interrupted check or download.
 */
package com.meldatra.house.component.update;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.alibaba.fastjson.TypeReference;
import com.meldatra.house.net.DownloadRequest;
import com.meldatra.house.net.HttpResult;
import com.meldatra.house.net.NetRequest;
import com.meldatra.house.net.NullObject;
import com.meldatra.house.net.function.BusinessFunction;
import com.meldatra.house.net.function.ParserFunction;
import com.meldatra.house.net.observer.BaseObserver;
import com.meldatra.house.utils.GeneralInfoHelper;
import com.meldatra.house.utils.SpHelper;
import com.meldatra.house.utils.ToastBuilder;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * "check_version" asks the server for the latest version, stores it in the preferences UpdateHelper
 * listens to and offers the update. "download_with_download_manager" downloads the APK and opens
 * its installation.
 */
public class DownloadService extends Service {
    private static final String TAG = DownloadService.class.getSimpleName();

    /**
     * Callers set one of these as the intent action. A check reads the "show_dialog" extra, and a
     * download reads "url" and "file_name".
     */
    private static final String ACTION_CHECK_VERSION = "check_version";
    private static final String ACTION_DOWNLOAD = "download_with_download_manager";

    /**
     * It is static so the guard outlives one service instance, and volatile because isDownloading
     * may read it from another thread.
     */
    private static volatile boolean sIsDownloading;

    /**
     * Blocks overlapping checks; onChecked clears it after either success or error.
     */
    private boolean mIsChecking;

    /**
     * Download callbacks post here, so the flag reset, the toast and the activity starts run on
     * the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static boolean isDownloading() {
        return sIsDownloading;
    }

    /**
     * Lets every app that can handle the intent read the FileProvider uri.
     */
    public static void addPermission(Context context, Intent intent, Uri uri) {
        // The intent flag grants read access to whichever activity handles the intent. The loop
        // also grants it to every package that resolves the intent with MATCH_DEFAULT_ONLY.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resolveInfos) {
            context.grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing, and the service still returns normally.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_CHECK_VERSION.equals(action)) {
            checkVersion(intent.getBooleanExtra("show_dialog", false));
        } else if (ACTION_DOWNLOAD.equals(action)) {
            download(intent.getStringExtra("url"), intent.getStringExtra("file_name"));
        }
        return START_NOT_STICKY;
    }

    /**
     * The version check's request, sent here and by the manual check in SettingActivity.
     */
    public static NetRequest versionRequest(Context context) {
        // The parameters describe the installed app's version, package and the device SDK level;
        // the answer is parsed as HttpResult<VersionEntity>.
        return NetRequest.create("https://www.lender.example/app/ajax/home/version", new TypeReference<HttpResult<VersionEntity>>() {
        })
                .addParameter("version", GeneralInfoHelper.getVersionName())
                .addParameter("versionCode", String.valueOf(GeneralInfoHelper.getVersionCode()))
                .addParameter("appType", "android")
                .addParameter("appId", String.valueOf(3100))
                .addParameter("status", "1")
                .addParameter("appName", context.getPackageName())
                .addParameter("sdkInt", String.valueOf(Build.VERSION.SDK_INT))
                .addParameter("promotionId", String.valueOf(1));
    }

    /**
     * A newer version is offered unless the user ignored it; a forced one is always offered.
     */
    private void checkVersion(final boolean showDialog) {
        // A call made while a check is running is dropped, even if it asks for a different
        // showDialog.
        if (mIsChecking) {
            return;
        }
        mIsChecking = true;
        versionRequest(this)
                .build()
                .compose(new ParserFunction<HttpResult<VersionEntity>>())
                .map(new BusinessFunction<HttpResult<VersionEntity>, NullObject>() {
                    @Override
                    public NullObject onSuccess(HttpResult<VersionEntity> httpResult) {
                        // Only errorCode 0 with data counts. Any other answer leaves the
                        // preferences untouched but still completes, so onChecked runs.
                        if (httpResult.getErrorCode() == 0 && httpResult.getData() != null) {
                            onVersion(httpResult.getData(), showDialog);
                        }
                        return NullObject.NULL_OBJECT;
                    }
                })
                .subscribe(new BaseObserver<NullObject>(null) {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Resetting on error as well as on completion means a failed request never
                        // leaves mIsChecking stuck true.
                        onChecked();
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        onChecked();
                    }
                });
    }

    private void onVersion(VersionEntity ve, boolean showDialog) {
        SharedPreferences sp = SpHelper.getDefaultSharedPreferences();
        if (ve.isNewVersion()) {
            // These keys are what other code reads to learn that an update is waiting. apply
            // writes them in the background.
            sp.edit().putBoolean("need_to_update", true).putBoolean("force_to_update", ve.isForce())
                    .putString("new_version", ve.getVersion())
                    .putString("new_version_title", ve.getTitle())
                    .putString("new_version_url", ve.getDownloadUrl())
                    .putString("new_version_description", ve.getDescription()).apply();
            // ignored_version defaults to "", so no version is ignored until one is stored. For
            // example, with "3.2.0" stored and the server offering "3.2.0", a non-forced update
            // shows no dialog, but a forced one still does.
            boolean ignored = TextUtils.equals(ve.getVersion(), sp.getString("ignored_version", ""));
            if (showDialog && (ve.isForce() || !ignored)) {
                Intent intent = new Intent(this, DownloadDialogActivity.class);
                intent.putExtra(DownloadDialogActivity.PARAM_DIALOG_CONFIG, ve);
                // A service context has no task of its own, so the activity needs a new task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } else {
            // Only the two flags are reset; the earlier new_version strings stay in the
            // preferences.
            sp.edit().putBoolean("need_to_update", false).putBoolean("force_to_update", false).apply();
        }
    }

    private void onChecked() {
        mIsChecking = false;
        // UpdateHelper is told the check happened whether or not it succeeded.
        UpdateHelper.getInstance().setIsCheckVersion(true);
    }

    /**
     * A second request while downloading and a failed download (also one without a link) are
     * reported to UpdateHelper. The file is saved as fileName in the app's download folder.
     */
    private void download(String url, final String fileName) {
        // The repeat check runs before the URL check, so a second request during a download is
        // reported as a repeat even without a URL.
        if (sIsDownloading) {
            UpdateHelper.getInstance().notifyDownloadHint(this, UpdateHelper.DOWN_REPEART);
            return;
        }
        if (TextUtils.isEmpty(url)) {
            downloadFailed();
            return;
        }
        sIsDownloading = true;
        // The app-specific external folder is removed when the app is uninstalled.
        final File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        new DownloadRequest(url, dir.getAbsolutePath()).download(new DownloadRequest.DownLoadListener() {
            @Override
            public void onDownloadSuccess(final File file) {
                final File apk = new File(dir, fileName);
                // DownloadRequest picks the saved file's name itself. It is renamed to fileName
                // after any earlier file of that name is deleted.
                if (!file.equals(apk)) {
                    apk.delete();
                    file.renameTo(apk);
                }
                // The flag is reset only here, on the main thread, just before installing.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        sIsDownloading = false;
                        install(apk);
                    }
                });
            }

            @Override
            public void onDownloadFailed(IOException e) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        sIsDownloading = false;
                        downloadFailed();
                    }
                });
            }
        });
    }

    private void downloadFailed() {
        // The toast tells the user the download failed and to retry later, then UpdateHelper gets
        // the error code.
        new ToastBuilder("下载失败，请稍后重试").show();
        UpdateHelper.getInstance().notifyDownloadHint(this, UpdateHelper.DOWN_ERROR);
    }

    /**
     * From Android 8 the install permission is checked by AuthorizationDialogActivity, which then
     * installs; earlier versions install at once.
     */
    private void install(File apk) {
        Intent intent;
        // From Android 8 the install goes through AuthorizationDialogActivity with the file path,
        // and below that the package installer is opened directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(this, AuthorizationDialogActivity.class);
            intent.putExtra("filePath", apk.getAbsolutePath());
            intent.putExtra("request", 1);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From Android 7 a file uri passed to another app throws, so a content uri from
                // FileProvider is used. The authority must match the provider declared for the
                // app.
                uri = FileProvider.getUriForFile(getApplicationContext(), "com.meldatra.house.fileprovider", apk);
            } else {
                uri = Uri.fromFile(apk);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            addPermission(this, intent, uri);
        }
        // Started from a service, so both branches need a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
