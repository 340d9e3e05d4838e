/*
 * Shows an app-update prompt built from the VersionEntity passed in the launch intent, then starts
 * DownloadService to fetch the new APK once the needed permissions are in place. Tapping update
 * asks for storage permission through permissionRequest. On Android O and later it also checks
 * whether the app may install packages, and sends the user to AuthorizationDialogActivity if not.
 * A denial shows a hint dialog that can open the app's system settings. While the update dialog is
 * up, PopupManager is paused, and finish resumes it. onResume re-shows the prompt when returning
 * from settings and closes the screen when a download is already running.
 */
package com.meldatra.house.component.update;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CompoundButton;

import com.meldatra.house.R;
import com.meldatra.house.common.AppHelper;
import com.meldatra.house.component.permission.OnPermissionCheckListener;
import com.meldatra.house.component.permission.PermissionSparseArray;
import com.meldatra.house.component.popup.PopupManager;
import com.meldatra.house.ui.CommonBaseActivity;
import com.meldatra.house.utils.GeneralInfoHelper;

public class DownloadDialogActivity extends CommonBaseActivity implements OnPermissionCheckListener  {
    private static final String TAG = DownloadDialogActivity.class.getSimpleName();

    private static final int REQUEST_CHECK_INSTALL_PERMISSION = 1;

    public static final String PARAM_DIALOG_CONFIG = "param_dialog_config";

    private UpdateDialog mUpdateDialog;

    private AlertDialog mHintDialog;

    private VersionEntity mDialogConfig;

    /**
     * Set to true in onResume and false in onPause, so it tells other code whether this screen is
     * currently in the foreground.
     */
    public static boolean sIsShowing = false;

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The portrait lock applies on every SDK level except exactly API 26 (O), where the
        // requested orientation is left as it is.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The config read here is what onResume reads later. onResume runs after onCreate, so
            // when the dialog has just been shown it finds isUpdateDialogShowing true and returns
            // early.
            mDialogConfig = intent.getParcelableExtra(PARAM_DIALOG_CONFIG);
            showUpdateDialog();
        }
    }

    @Override
    public boolean isNeedCheckVersion() {
        return false;
    }

    @Override
    public int getStatusBarColor() {
        return Color.TRANSPARENT;
    }

    @Override
    protected void onResume() {
        super.onResume();
        sIsShowing = true;
        //如果正在下载，跳过
        if (DownloadService.isDownloading()) {
            this.finish();
            return;
        }
        //如果弹框成功，则返回
        if (isUpdateDialogShowing() || isHintDialogShowing()) {
            return;
        }
        // Without storage permission, for example after a denial or a return from settings, a
        // forced update brings the prompt back, while an optional update simply closes.
        if (AppHelper.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showUpdateDialog();
        } else {
            if (mDialogConfig.isForce()) {
                showUpdateDialog();
            } else {
                this.finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        sIsShowing = false;
    }

    private boolean isUpdateDialogShowing() {
        return mUpdateDialog != null && mUpdateDialog.isShowing();
    }

    private boolean isHintDialogShowing() {
        return mHintDialog != null && mHintDialog.isShowing();
    }

    /**
     * Each call builds a new UpdateDialog and replaces the old reference, so callers first check
     * isUpdateDialogShowing to avoid stacking two prompts.
     */
    private void showUpdateDialog() {
        if (mDialogConfig == null) {
            return;
        }
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        mUpdateDialog = new UpdateDialog(this);
        // The ignore option is hidden when the update is forced or when the config turns it off.
        if (mDialogConfig.isForce() || !mDialogConfig.isShowIgnore()) {
            mUpdateDialog.setIgnoreVisibility(View.GONE);
        }
        mUpdateDialog.setUpdateTitle(mDialogConfig.getTitle());
        mUpdateDialog.setUpdateContent(mDialogConfig.getDescription());
        mUpdateDialog.setVersionName("v" + mDialogConfig.getVersion());
        if (!mDialogConfig.isForce()) {
            mUpdateDialog.setButtonVisible(true, true);
            mUpdateDialog.setOnIgnoreCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking ignore stores the offered version under "ignored_version", and
                    // unchecking stores the running version name instead. For example, offering
                    // "2.1" to an app on "2.0" stores "2.1" when checked and "2.0" when unchecked.
                    // The update button is disabled while ignore is checked.
                    sp.edit().putString(
                            "ignored_version",
                            isChecked ? mDialogConfig.getVersion() : GeneralInfoHelper.getVersionName())
                            .apply();
                    mUpdateDialog.setMajorEnable(!isChecked);
                }
            });
        } else {
            mUpdateDialog.setButtonVisible(false, true);
        }
        mUpdateDialog.setOnUpdateDialogClickListener(new UpdateDialog.OnUpdateDialogClickListener() {
            @Override
            public void onUpdate() {
                // The permission result comes back to this activity's onPermissionGranted or
                // onPermissionDenied, because it is passed as the listener.
                permissionRequest(DownloadDialogActivity.this, PermissionSparseArray.STORAGE, DownloadDialogActivity.this);
            }

            @Override
            public void onCancel() {
                DownloadDialogActivity.this.finish();
            }
        });
        // Other popups are held back while the prompt is visible, and finish undoes this with
        // resume.
        PopupManager.getManager().pause();
        mUpdateDialog.show();
    }

    @Override
    public void finish() {
        // Every exit path runs through here, so PopupManager is resumed and the update dialog is
        // dismissed before the activity closes.
        PopupManager.getManager().resume();
        if (mUpdateDialog != null && mUpdateDialog.isShowing()) {
            mUpdateDialog.dismiss();
        }
        super.finish();
    }

    @Override
    public void onPermissionGranted(Activity activity, int reqCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // If installs from this app are not yet allowed, AuthorizationDialogActivity is
            // started for a result, and onActivityResult continues to the download.
            if (getPackageManager().canRequestPackageInstalls()) {
                download();
            } else {
                Intent intent = new Intent(DownloadDialogActivity.this, AuthorizationDialogActivity.class);
                intent.putExtra("request", AuthorizationDialogActivity.REQUEST_CHECK);
                startActivityForResult(intent, REQUEST_CHECK_INSTALL_PERMISSION);
            }
        } else {
            download();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK starts the download whatever the requestCode is, and other results do
        // nothing here.
        if (resultCode == RESULT_OK) {
            download();
        }
    }

    /**
     * 开始下载
     */
    private void download() {
        Intent intent = makeDownloadIntent(mDialogConfig.getDownloadUrl(), mDialogConfig.getVersion());
        DownloadDialogActivity.this.startService(intent);
        // After a forced update starts downloading, the user is sent to the launcher before this
        // screen closes.
        if (mDialogConfig.isForce()) {
            AppHelper.startLauncher(this);
        }
        DownloadDialogActivity.this.finish();
    }

    private Intent makeDownloadIntent(String url, String version) {
        Intent intent = new Intent(this, DownloadService.class);
        intent.setAction("download_with_download_manager");
        intent.putExtra("url", url);
        intent.putExtra("version", version);
        // The file name joins a fixed prefix with the version, so version "2.1" gives
        // "sampleapp2.1.apk".
        intent.putExtra("file_name", "sampleapp" + version + ".apk");
        return intent;
    }

    @Override
    public void onPermissionDenied(Activity activity, int reqCode) {
        // The hint dialog is kept in mHintDialog so that onResume can see it is showing and not
        // open the update prompt over it.
        makeHintDialog(activity, reqCode).show();
    }

    @Override
    public AlertDialog makeHintDialog(final Activity activity, int reqCode) {
        mHintDialog = new AlertDialog.Builder(activity)
                .setMessage(getString(R.string.sdcard_permission_request))
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // On a forced update, cancelling the hint keeps the update dialog (or
                        // brings it back) instead of closing, so the update cannot be skipped this way.
                        if (mDialogConfig.isForce()) {
                            if (!isUpdateDialogShowing()) {
                                showUpdateDialog();
                            }
                        } else {
                            DownloadDialogActivity.this.finish();
                        }
                    }
                }).setPositiveButton(R.string.set_permission, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Opens this app's details page in system settings so the user can grant
                        // storage access, and onResume picks up the granted permission on return.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                        startActivity(intent);
                    }
                }).show();
        return mHintDialog;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent carrying "is_finish" set to true runs a fresh version check through
        // UpdateHelper and then closes this screen. Without that extra, a new intent changes
        // nothing.
        boolean isFinish = intent.getBooleanExtra("is_finish", false);
        if (isFinish) {
            UpdateHelper.getInstance().checkVersion(this);
            this.finish();
        }
    }
}
