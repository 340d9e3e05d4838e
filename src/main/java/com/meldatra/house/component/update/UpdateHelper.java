/*
 * Keeps a process-wide flag for whether the app must be force-updated, derived from version keys
 * in the default SharedPreferences, and drives the update prompts from it. init must run before
 * getInstance returns a non-null object. On its first round checkVersion starts a check_version
 * request on DownloadService, while a preference listener recomputes the force flag whenever a
 * stored version key changes. Once setIsCheckVersion(true) has been called, checkVersion either
 * shows the force-update screen or drops the listener. Download results come back through
 * notifyDownloadHint.
 */
package com.meldatra.house.component.update;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;

import com.meldatra.house.R;
import com.meldatra.house.common.AppHelper;
import com.meldatra.house.component.popup.PopupManager;
import com.meldatra.house.utils.GeneralInfoHelper;
import com.meldatra.house.utils.SpHelper;

public class UpdateHelper {

    public static final int DOWN_ERROR = 1;
    public static final int DOWN_REPEART = 2;
    private static UpdateHelper sUpdateHelper;
    private boolean mForceUpdate;
    /**
     * Stays false until setIsCheckVersion is called from outside, so checkVersion keeps taking its
     * first-round branch until then.
     */
    private boolean mIsCheckVersion;
    // Re-evaluates the force-update state whenever one of the version keys changes
    private SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ("new_version".equals(key)
                    || "need_to_update".equals(key)
                    || "new_version_url".equals(key)
                    || "new_version_description".equals(key)
                    || "new_version_title".equals(key)
                    || "ignored_version".equals(key)
                    || "force_to_update".equals(key)) {
                mForceUpdate = forceUpdateLocalCheck();
            }
        }
    };
    private AlertDialog mDownloadingHintDialog;

    private UpdateHelper() {
        this.mForceUpdate = forceUpdateLocalCheck();
        this.mIsCheckVersion = false;
    }

    public static void init() {
        if (sUpdateHelper == null) {
            sUpdateHelper = new UpdateHelper();
        }
    }

    public static UpdateHelper getInstance() {
        return sUpdateHelper;
    }

    /**
     * None of the three checks changes mIsCheckVersion, so a call made while it is false only
     * registers the listener and starts the network check. Once it is true, a pending force update
     * shows the prompt and checks again; otherwise the listener is removed.
     */
    public void checkVersion(Context context) {
        if (!isHasCheckVersion()) {
            SharedPreferences sharedPreferences = SpHelper.getDefaultSharedPreferences();
            sharedPreferences.registerOnSharedPreferenceChangeListener(mSharedPreferenceListener);
            checkVersionFromNet(context);
        }

        if(isHasCheckVersion() && isForceUpdate()) {
            forceUpdate2Hint(context);
            checkVersionFromNet(context);
        }

        if(isHasCheckVersion() && !isForceUpdate()) {
            SharedPreferences sharedPreferences = SpHelper.getDefaultSharedPreferences();
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(mSharedPreferenceListener);
        }
    }

    private static void checkVersionFromNet(Context context) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("check_version");
        intent.putExtra("show_dialog", true);
        context.startService(intent);
    }

    private void forceUpdate2Hint(Context context) {
        // While a download is running the user gets a blocking message instead of a second update
        // screen.
        if (DownloadService.isDownloading()) {
            showDownloadingDialog(context);
        } else {
            SharedPreferences sp = SpHelper.getDefaultSharedPreferences();
            Intent intent = new Intent(context, DownloadDialogActivity.class);

            VersionEntity entity = new VersionEntity();
            entity.setTitle(sp.getString("new_version_title", ""));
            entity.setDescription(sp.getString("new_version_description", ""));
            entity.setDownloadUrl(sp.getString("new_version_url", ""));
            // Force is set to 1 without reading the preference, because the only caller reaches
            // this method when the force flag is set.
            entity.setForce(1);
            entity.setVersion(sp.getString("new_version", ""));

            intent.putExtra(DownloadDialogActivity.PARAM_DIALOG_CONFIG, entity);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // NEW_TASK allows the start from a context that is not an activity, and CLEAR_TOP
            // brings an existing instance forward instead of adding a copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    private void showDownloadingDialog(Context context) {
        // A new dialog is built only when none is on screen, so repeated calls while it shows
        // neither stack dialogs nor pause PopupManager again.
        if(mDownloadingHintDialog == null || !mDownloadingHintDialog.isShowing()) {
            PopupManager.getManager().pause();

            final SharedPreferences sp = SpHelper.getDefaultSharedPreferences();
            // The message falls back to a fixed literal when no new_version is stored. Confirming
            // only calls AppHelper.startLauncher, and the dialog cannot be cancelled any other
            // way.
            mDownloadingHintDialog = new AlertDialog.Builder(context).setMessage(sp.getString("new_version", "新") + "版正在下载，请稍后！")
                    .setPositiveButton(R.string.confirm, (dialog, which) -> AppHelper.startLauncher(context))
                    .setCancelable(false).create();

            mDownloadingHintDialog.show();
        }
    }

    public void dismissDownloadingDialog() {
        if(mDownloadingHintDialog != null && mDownloadingHintDialog.isShowing()) {
            mDownloadingHintDialog.dismiss();
        }
    }

    void notifyDownloadHint(Context context, int hintCode) {
        // After a download error the waiting dialog is closed and checkVersion runs again, which
        // can replace it with the force-update screen. Nothing happens if the dialog was not
        // showing.
        if (hintCode == DOWN_ERROR) {
            if (mDownloadingHintDialog != null && mDownloadingHintDialog.isShowing()) {
                mDownloadingHintDialog.dismiss();
                checkVersion(context);
            }
        } else if (hintCode == DOWN_REPEART) {
            // The activity is reached again with the is_finish extra only when its static flag
            // says it is showing.
            if (DownloadDialogActivity.sIsShowing) {

                Intent intent = new Intent(context, DownloadDialogActivity.class);
                intent.putExtra("is_finish", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }
    private static boolean forceUpdateLocalCheck() {
        boolean forceUpdate = false;
        SharedPreferences sp = SpHelper.getDefaultSharedPreferences();
        String newVersion = sp.getString("new_version", "");

        boolean hasNewVersion = AppHelper.hasNewVersion(GeneralInfoHelper.getVersionName(), newVersion);
        // When AppHelper reports no newer stored version, both update flags are cleared, so a
        // stale force flag does not outlast an installed update.
        if (hasNewVersion) {
            forceUpdate = sp.getBoolean("force_to_update", false);
        } else {
            sp.edit().putBoolean("need_to_update", false).putBoolean("force_to_update", false).apply();
        }
        return forceUpdate;
    }
    private boolean isForceUpdate() {
        return mForceUpdate;
    }

    private boolean isHasCheckVersion() {
        return mIsCheckVersion;
    }

    public void setIsCheckVersion(boolean mIsCheckVersion) {
        this.mIsCheckVersion = mIsCheckVersion;
    }}
