/*
 * Adds three things to the base activity: an optional swipe-refresh view, update checks, and a
 * list of observers disposed with the page. The swipe view is looked up after creation and given
 * four colors. A version check runs on each resume unless isNeedCheckVersion returns false, and
 * any downloading dialog is dismissed on pause. Observers such as RefreshObserver receive the list
 * through getObservers.
 */
package com.meldatra.house.ui;

import android.os.Bundle;

import com.meldatra.house.R;
import com.meldatra.house.component.update.UpdateHelper;
import com.meldatra.house.net.observer.BaseObserver;
import com.meldatra.house.widget.refresh.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract base activity.
 */
public abstract class CommonBaseActivity extends BaseAppCompatActivity {
	protected SwipeRefreshLayout mSwipeRefreshLayout;

	public List<BaseObserver> mObservers = new ArrayList<>();

	public CommonBaseActivity() {
		super();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isNeedCheckVersion()) {
			UpdateHelper.getInstance().checkVersion(this);
		}
	}

	public boolean isNeedCheckVersion() {
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		UpdateHelper.getInstance().dismissDownloadingDialog();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		trySetupSwipeRefresh();
	}

	private void trySetupSwipeRefresh() {
		// Null when the layout has no swipe_refresh_layout view; enableDisableSwipeRefresh then
		// does nothing.
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setColorSchemeResources(R.color.swipe_color_1,
					R.color.swipe_color_2, R.color.swipe_color_3, R.color.swipe_color_4);
		}
	}

	// 用于给子类提供禁用/启用下拉刷新
	protected void enableDisableSwipeRefresh(boolean enable) {
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setEnabled(enable);
		}
	}

	@Override
	protected void onDestroy() {
		// An explicit Iterator allows removal during the loop. Only observers not yet disposed are
		// disposed and removed, and this happens before the superclass teardown.
		for (Iterator<BaseObserver> iterator = mObservers.iterator(); iterator.hasNext(); ) {
			BaseObserver observer = iterator.next();
			if (!observer.isDisposed()) {
				observer.disposeWithNoRemove();
				iterator.remove();
			}
		}
		super.onDestroy();
	}

	public List<BaseObserver> getObservers() {
		return mObservers;
	}
}
