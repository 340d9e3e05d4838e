/*
 * Splash screen that shows an asset image picked by screen aspect ratio. It opens MainActivity
 * only when two conditions both hold: storage permission has been granted, and either the 3-second
 * timer has fired or skip was tapped. Each resume asks for the permission unless the hint dialog
 * is showing. A denial shows a non-cancelable dialog that either finishes the screen or opens this
 * app's settings page. Back presses are ignored.
 */
package com.meldatra.house.ui.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.meldatra.house.R;
import com.meldatra.house.common.AppHelper;
import com.meldatra.house.component.permission.OnPermissionCheckListener;
import com.meldatra.house.component.permission.PermissionProcessor;
import com.meldatra.house.component.permission.PermissionSparseArray;
import com.meldatra.house.ui.main.MainActivity;
import com.meldatra.house.utils.BitmapUtil;
import com.meldatra.house.utils.TypeUtil;
import com.meldatra.house.utils.UiHelper;

/**
 * 功能描述：启动界面
 */

public class LauncherActivity extends Activity implements View.OnClickListener, Runnable, OnPermissionCheckListener {

	private static final String TAG = LauncherActivity.class.getSimpleName();
	private static final String DEFAULT_LAUNCHER_IMAGE_TAG = "default_launcher_image";

	private AlertDialog mHintDialog;
	private View mSkipView;
	private ImageView mSplashImage;
	/**
	 * Set by the timer in run() or by the skip button.
	 */
	private boolean isGoNextActivity;
	/**
	 * Set only in onPermissionGranted. startNextActivity needs both flags, so whichever event
	 * arrives last triggers navigation.
	 */
	private boolean isStoragePermission;

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launcher);

		// KitKat and later hide the navigation bar; older versions fall back to plain fullscreen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			AppHelper.toggleHideNavigationBar(this, true);
		} else {
			AppHelper.fullscreen(this);
		}

		mSkipView = findViewById(R.id.skip);
		mSkipView.setOnClickListener(this);

		mSplashImage = (ImageView) findViewById(R.id.splash_image);
		BitmapUtil.into(this, "file:///android_asset/" + getLocalImage(), mSplashImage);

		// The activity is itself the Runnable, so after 3000 ms run() marks the splash as done.
		// The Handler is created on the main thread, so run() executes there.
		new Handler().postDelayed(this, 3000);
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions,
										   @NonNull final int[] grantResults) {
		// Only the request code and grant results are handed to PermissionProcessor; the
		// permissions array is not used.
		PermissionProcessor.getInstance().onRequestPermissionsResult(this, requestCode, grantResults);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// While the hint dialog is visible no request is made. Its positive button dismisses it,
		// so coming back from the settings screen asks again.
		if (mHintDialog == null || !mHintDialog.isShowing()) {
			// Posting to the view's queue runs the request after the current resume pass rather
			// than inside it.
			mSplashImage.post(new Runnable() {
				@Override
				public void run() {
					PermissionProcessor.getInstance().permissionRequest(LauncherActivity.this,
							PermissionSparseArray.STORAGE, LauncherActivity.this);
				}
			});
		}
	}

	/**
	 * 按屏幕宽高比选择启动图片
	 *
	 * @return asset中图片路径
	 */
	private String getLocalImage() {
		String picName = "launcher/launcher_bg_";
		// The branches are checked in order, and the first ratio whose delta equals the smallest
		// delta supplies the suffix. For example, a match on the 16 delta gives
		// "launcher/launcher_bg_16.png". With no match the name is "launcher/launcher_bg_.png".
		float delta = UiHelper.getSmallestDeltaOfAspectRatio();

		if (TypeUtil.equals(delta, UiHelper.getDeltaAspectRatio133())) {
			picName = picName + "133";
		} else if (TypeUtil.equals(delta, UiHelper.getDeltaAspectRatio16())) {
			picName = picName + "16";
		} else if (TypeUtil.equals(delta, UiHelper.getDeltaAspectRatio166())) {
			picName = picName + "166";
		} else if (TypeUtil.equals(delta, UiHelper.getDeltaAspectRatio177())) {
			picName = picName + "177";
		} else if (TypeUtil.equals(delta, UiHelper.getDeltaAspectRatio2())) {
			picName = picName + "2";
		}

		return picName + ".png";
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Keeps the skip button drawn above the splash image and focused.
		mSkipView.bringToFront();
		mSkipView.requestFocus();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.skip:
				isGoNextActivity = true;
				startNextActivity();
				break;
			default:
				break;
		}
	}

	private void startNextActivity() {
		if (isStoragePermission && isGoNextActivity) {
			// Clears the forced fullscreen state before MainActivity opens.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Left empty so back cannot leave the splash screen.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public void run() {
		isGoNextActivity = true;
		// Skips navigation if the activity is already finishing, for example after cancel in the
		// hint dialog.
		if (!isFinishing()) {
			startNextActivity();
		}
	}

	@Override
	public void onPermissionGranted(Activity activity, int reqCode) {
		isStoragePermission = true;
		startNextActivity();
	}

	@Override
	public void onPermissionDenied(Activity activity, int reqCode) {
		makeHintDialog(activity, reqCode).show();
	}

	@Override
	public AlertDialog makeHintDialog(Activity activity, int reqCode) {
		// The dialog is built only on the first denial and then reused on later calls.
		if (mHintDialog == null) {
			mHintDialog = new AlertDialog.Builder(activity)
					.setMessage("请授权" + getResources().getString(R.string.app_name) + "APP读写SD卡的权限，否则APP将终止运行。"
							+ "打开“设置”-“权限”，进行授权。")
					.setCancelable(false)
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// Cancel ends the launcher without opening MainActivity.
							finish();
						}
					})
					.setPositiveButton(R.string.set_permission, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// Opens the system details page for this package, where the permission
							// can be granted.
							Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
									Uri.fromParts("package", getPackageName(), null));
							startActivity(intent);
						}
					})
					.show();
		}

		return mHintDialog;
	}
}
