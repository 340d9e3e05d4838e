/*
 * Ties a swipe-refresh indicator to an Rx stream. The indicator starts when the subscription
 * begins and finishes on error or completion. The last direction passed to onNext decides how
 * completion is reported to the layout. Each callback calls the superclass version before touching
 * the layout.
 */
package com.meldatra.house.net.observer;

import com.meldatra.house.widget.refresh.SwipeRefreshLayout;
import com.meldatra.house.widget.refresh.SwipeRefreshLayoutDirection;

import io.reactivex.disposables.Disposable;

import java.util.List;

/**
 * 带下拉刷新的观察者
 */
public class RefreshObserver extends BaseObserver<SwipeRefreshLayoutDirection> {
	private SwipeRefreshLayout mRefreshLayout;
	private SwipeRefreshLayoutDirection mMode;
	/**
	 * Direction to start the indicator in; null means the layout's no-argument startRefreshing is
	 * used.
	 */
	private SwipeRefreshLayoutDirection mStartRefreshDir;

	public RefreshObserver(List<BaseObserver> observers, SwipeRefreshLayout refreshLayout) {
		this(observers, refreshLayout, null);
	}

	public RefreshObserver(List<BaseObserver> observers, SwipeRefreshLayout refreshLayout, SwipeRefreshLayoutDirection direction) {
		super(observers);
		mRefreshLayout = refreshLayout;
		mStartRefreshDir = direction;
	}

	@Override
	public void onSubscribe(Disposable disposable) {
		super.onSubscribe(disposable);
		// Skips starting when the layout already shows a refresh, for example one begun by the
		// user pulling down.
		if (!mRefreshLayout.isRefreshing()) {
			if (mStartRefreshDir != null) {
				mRefreshLayout.startRefreshing(mStartRefreshDir);
			} else {
				mRefreshLayout.startRefreshing();
			}
		}
	}

	@Override
	public void onError(Throwable e) {
		super.onError(e);
		mRefreshLayout.finishRefreshing();
	}

	@Override
	public void onNext(SwipeRefreshLayoutDirection swipeRefreshLayoutDirection) {
		super.onNext(swipeRefreshLayoutDirection);
		// Only the last emitted value is kept, so with values TOP then BOTTOM completion finishes
		// with BOTTOM.
		mMode = swipeRefreshLayoutDirection;
	}

	@Override
	public void onComplete() {
		super.onComplete();
		if (mRefreshLayout.isRefreshing()) {
			// With no onNext before completion, mMode stays null and the plain finishRefreshing is
			// used.
			if (mMode == null) {
				mRefreshLayout.finishRefreshing();
			} else {
				mRefreshLayout.finishRefreshing(mMode);
			}
		}
	}
}
