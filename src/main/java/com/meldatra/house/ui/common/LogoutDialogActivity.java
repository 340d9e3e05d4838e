/*
 * Dialog-only screen that tells the user their login has expired. Confirming clears the stored
 * user, runs the user-status-changed handling and starts the main screen. Any dismissal resets the
 * dialog reference and finishes this activity.
 */
package com.meldatra.house.ui.common;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.meldatra.house.R;
import com.meldatra.house.common.AppHelper;
import com.meldatra.house.entity.user.User;
import com.meldatra.house.utils.BusinessHelper;

/**
 * 功能描述：显示登录状态已经过期的提示
 */

public class LogoutDialogActivity extends AppCompatActivity {

	private AlertDialog mAlertDialog;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showExpiredDialog();
	}

	private void showExpiredDialog() {
		// This guard prevents a second dialog while one is still showing.
		if (mAlertDialog == null || !mAlertDialog.isShowing()) {
			mAlertDialog = new AlertDialog.Builder(this).setMessage("您的登录状态已经过期，请重新登录")
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The user is cleared first, so the status-change handling and the main
						// screen both see the logged-out state.
						User.clearUser(LogoutDialogActivity.this);
						BusinessHelper.triggerAfterUserStatusChanged();
						startActivity(AppHelper.makeMainIntent(LogoutDialogActivity.this));
					}
				}).create();
			// Not cancelable, so back or an outside touch cannot close it; only confirm does.
			mAlertDialog.setCancelable(false);
			mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Runs on every dismissal, including the one after confirm, so the activity
					// never stays open without its dialog.
					mAlertDialog = null;
					finish();
				}
			});
			mAlertDialog.show();
		}
	}
}
