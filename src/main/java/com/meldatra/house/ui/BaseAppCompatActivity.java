/*
 * Base activity for the app's screens. It registers each instance with PageReferenceManager under
 * a hex id from its hash code and removes it in onDestroy. It reads optional intent extras: a
 * url_param map, and a show_dialog flag with a title and message for an alert. After creation it
 * wires the toolbar, its menu and navigation, and may tint the status bar. It tracks whether the
 * page is resumed, asks PopupManager for the next popup on each resume, and forwards permission
 * callbacks to PermissionProcessor.
 */
package com.meldatra.house.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.meldatra.house.R;
import com.meldatra.house.common.AppHelper;
import com.meldatra.house.common.PageReferenceManager;
import com.meldatra.house.component.permission.OnPermissionCheckListener;
import com.meldatra.house.component.permission.PermissionProcessor;
import com.meldatra.house.component.popup.PopupManager;
import com.meldatra.house.entity.app.IntentEntity;
import com.meldatra.house.entity.user.User;
import com.meldatra.house.utils.MenuHelper;
import com.meldatra.house.utils.UiHelper;

import java.util.Map;

public abstract class BaseAppCompatActivity extends AppCompatActivity {
	protected Toolbar mToolbar;
	/**
	 * Taken from the "url_param" extra; null when the intent has no such extra.
	 */
	protected Map<String, String> mUrlParamMap;
	public String mPageId;
	/**
	 * True between onResume and onPause unless changed through setShowing.
	 */
	private boolean mIsShowing;

	public BaseAppCompatActivity() {
		super();
	}

	public String getPageId() {
		return mPageId;
	}

	public void setTitle(String title) {
		// setTitle dereferences mToolbar, so it only works after onPostCreate has run setupToolbar
		// on a layout that has a toolbar. A custom toolbar_title view takes the text when present;
		// otherwise the toolbar's own title is used.
		TextView textView = (TextView) mToolbar.findViewById(R.id.toolbar_title);
		if (textView == null) {
			mToolbar.setTitle(title);
		} else {
			textView.setText(title);
		}
	}

	@Override
	public void setTitle(int titleId) {
		setTitle(getString(titleId));
	}

	@Override
	public void setTitle(CharSequence title) {
		// String.valueOf on a null CharSequence yields the text "null".
		setTitle(String.valueOf(title));
	}

	protected abstract String getTag();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The id is the hash code in hex; for example, a hash code of 305441741 gives "1234abcd".
		mPageId = Integer.toHexString(hashCode());
		PageReferenceManager.addPage(mPageId, new PageReferenceManager.PageInfo(getClass().getSimpleName(), mPageId));
		PageReferenceManager.logCache();
		Intent intent = getIntent();
		// Unchecked cast: the extra is assumed to be a map of strings to strings.
		mUrlParamMap = (Map<String, String>) intent.getSerializableExtra("url_param");
		boolean showDialog = intent.getBooleanExtra("show_dialog", false);
		if (showDialog) {
			String title = intent.getStringExtra("title");
			String msg = intent.getStringExtra("msg");
			// The positive button has no listener, so it only closes the dialog.
			new AlertDialog.Builder(this)
					.setTitle(title)
					.setMessage(msg)
					.setPositiveButton(R.string.known, null)
					.show();
		}

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs here rather than in onCreate so that the subclass's content view, and its toolbar,
		// already exist.
		setupToolbar();
		// Subclasses return false from resetStatusBarColor to keep the window's current status bar
		// color.
		if (resetStatusBarColor()) {
			UiHelper.setStatusBarColor(getWindow(), getStatusBarColor(), isAddStatusBarView());
		}
	}

	private void setupToolbar() {
		mToolbar = (Toolbar) findViewById(R.id.id_toolbar);
		if (mToolbar != null) {
			// A menuRes of 0 means no menu. Otherwise toolbar item clicks go through
			// onOptionsItemSelected, so toolbar menus and options menus share one handler.
			if (menuRes() != 0) {
				mToolbar.inflateMenu(menuRes());
				prepareOptionsMenu(mToolbar.getMenu());
				mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						return onOptionsItemSelected(item);
					}
				});
			}

			mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The navigation icon delegates back handling to MenuHelper.
					MenuHelper.popStackIfNeeded(BaseAppCompatActivity.this);
				}
			});

		}
	}

	protected boolean resetStatusBarColor() {
		return true;
	}

	@MenuRes
	protected int menuRes() {
		return 0;
	}

	protected int getStatusBarColor() {
		return UiHelper.getThemeColorByAttrId(getTheme(), R.attr.colorPrimaryDark);
	}

	protected boolean isAddStatusBarView() {
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsShowing = true;
		// Each resume gives PopupManager a chance to show its next pending popup on this page.
		PopupManager.getManager().popupNext(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mIsShowing = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PageReferenceManager.removePage(mPageId);
		PageReferenceManager.logCache();
	}


	/**
	 * 生成菜单
	 *
	 * @param menu menu bar
	 */
	public void prepareOptionsMenu(Menu menu) {
		MenuHelper.prepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		MenuHelper.onOptionsItemSelected(this, menuItem);
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = false;
		// The hardware menu key opens the toolbar overflow and consumes the event; without a
		// toolbar the key goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU && mToolbar != null) {
			result = true;
			mToolbar.showOverflowMenu();
		} else {
			result = super.onKeyUp(keyCode, event);
		}
		return result;
	}

	public Map<String, String> getUrlParamMap() {
		return mUrlParamMap;
	}

	protected void logout() {
		User.clearUser(this);
	}

	public void startActivity(IntentEntity entity) {
		AppHelper.startActivity(this, entity);
	}

	public Toolbar getToolbar() {
		return mToolbar;
	}

	public void setShowing(boolean showing) {
		mIsShowing = showing;
	}

	public boolean isShowing() {
		return mIsShowing;
	}

//	权限申请相关

	public void permissionRequest(Activity activity, int requestCode, OnPermissionCheckListener l) {
		// The request is made for the given activity, which need not be this one.
		PermissionProcessor.getInstance().permissionRequest(activity, requestCode, l);
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String permissions[], @NonNull int[] grantResults) {
		// Only the request code and grant results are forwarded; the permission names are not
		// passed on.
		PermissionProcessor.getInstance().onRequestPermissionsResult(this, requestCode, grantResults);
	}
}
