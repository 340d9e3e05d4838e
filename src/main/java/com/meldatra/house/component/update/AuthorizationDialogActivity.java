/*
 * Gets the user's permission to install packages from unknown sources, then either launches the
 * system installer on a downloaded APK or returns RESULT_OK to the caller, depending on the
 * request passed in. onCreate reads the file path and request from the intent or from restored
 * state, and validates the file for installs. If permission is already granted it acts at once.
 * Otherwise a dialog sends the user to the unknown-sources settings screen, and onActivityResult
 * resumes the same branch on success or shows the dialog again on any other result.
 */
package com.meldatra.house.component.update;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.meldatra.house.R;
import com.meldatra.house.ui.CommonBaseActivity;
import com.meldatra.house.utils.GeneralInfoHelper;
import com.meldatra.house.utils.ToastBuilder;

import java.io.File;

public class AuthorizationDialogActivity extends CommonBaseActivity {

    private static final String TAG = AuthorizationDialogActivity.class.getSimpleName();

    /**
     * Both values also serve as request codes for the settings screen, so onActivityResult can
     * tell which flow to resume.
     */
    private static final int REQUEST_INSTALL = 1;
    public static final int REQUEST_CHECK = 2;
    private String mFilePath;
    private int mRequest;

    @Override
    @TargetApi(Build.VERSION_CODES.O)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            mFilePath = intent.getStringExtra("filePath");
            mRequest = intent.getIntExtra("request", REQUEST_INSTALL);
        } else {
            mFilePath = savedInstanceState.getString("filePath");
            // onSaveInstanceState always stores both keys, so the restored values match what the
            // intent first supplied.
            mRequest = savedInstanceState.getInt("request");
        }
        if (mRequest == REQUEST_INSTALL) {
            if (TextUtils.isEmpty(mFilePath)) {
                new ToastBuilder("文件地址错误！").setDuration(Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            File file = new File(mFilePath);
            // isFile is false for directories and for missing paths alike, so this one check
            // covers both cases.
            if (!file.isFile()) {
                new ToastBuilder("文件类型错误！").setDuration(Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }

        // When installs are already permitted, an install starts at once, and a check returns
        // RESULT_OK without showing any UI.
        if (getPackageManager().canRequestPackageInstalls()) {
            if(mRequest == REQUEST_INSTALL){
                File file = new File(mFilePath);
                install(file);
            }else{
                setResult(RESULT_OK);
                finish();
            }
        } else {
            showAuthDialog();
        }

    }

    @Override
    public boolean isNeedCheckVersion() {
        return false;
    }


    private void showAuthDialog() {
        final boolean install = (mRequest == REQUEST_INSTALL);
        String msg;
        if (install) {
            msg = "已成功下载！立即授权示例APP开始安装";
        } else {
            msg = "授权示例APP后即可更新";
        }
        // The dialog is not cancelable, so back presses and outside taps cannot dismiss it; it
        // closes only through the negative button, which finishes, or the positive one, which
        // opens settings.
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setNegativeButton(R.string.talk_to_me_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                })
                .setPositiveButton("立即授权", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        authorize();
                    }
                })
                .setCancelable(false)
                .show();
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void authorize() {
        Uri packageURI = Uri.parse("package:" + GeneralInfoHelper.getPackageName());
        Intent intent = new Intent().setAction(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(packageURI);
        // Passing mRequest as the request code lets onActivityResult resume the install or check
        // flow that began here.
        startActivityForResult(intent, mRequest);
    }

    private void install(File file) {
        Intent intent = installIntent(file);
        startActivity(intent);
        // This screen closes as soon as the installer is launched and does not wait for the
        // install result.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result reopens the dialog, so the user can loop until choosing the negative
        // button.
        if (resultCode == RESULT_OK) {
            if(requestCode == REQUEST_INSTALL){
                File file = new File(mFilePath);
                install(file);
            }else if(requestCode == REQUEST_CHECK){
                setResult(RESULT_OK);
                finish();
            }
        } else {
            showAuthDialog();
        }
    }

    private Intent installIntent(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //7.0及以上
            Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), "com.meldatra.house.fileprovider", file);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            DownloadService.addPermission(this, intent, contentUri);
        } else {
            intent.setDataAndType(Uri.fromFile(file),
                    "application/vnd.android.package-archive");
        }
        return intent;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a recreated activity takes the restored-state branch in onCreate with the same
        // path and request.
        outState.putString("filePath", mFilePath);
        outState.putInt("request", mRequest);
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
