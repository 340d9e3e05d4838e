/*
 * Shows a single-choice list of Parcelable items and returns the tapped item to the caller.
 * Subclasses supply the title, each item's icon URL and title, and requestData, which is expected
 * to pass loaded items to setData. The current selection arrives in the DATA extra, and the row
 * whose item equals it shows the select view. Tapping a row puts that item under DATA with
 * RESULT_OK and finishes. A refresh and request run on first creation or when restored state has
 * no items, and again on each pull from the top.
 */
package com.meldatra.house.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.meldatra.house.R;
import com.meldatra.house.utils.BitmapUtil;
import com.meldatra.house.utils.MenuHelper;
import com.meldatra.house.widget.recycler.BaseRecyclerAdapter;
import com.meldatra.house.widget.recycler.PreferenceItemDecoration;
import com.meldatra.house.widget.refresh.SwipeRefreshLayout;
import com.meldatra.house.widget.refresh.SwipeRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.List;

/**
 * 做选择的列表
 */
public abstract class AbsListActivity<T extends Parcelable> extends CommonBaseActivity implements SwipeRefreshLayout.OnRefreshListener {
	public static final String DATA = "data";
	private static final String TAG = AbsListActivity.class.getSimpleName();

	private ArrayList<T> mItemList = new ArrayList<>();
	private RecyclerViewAdapter mAdapter;
	private T mSelectData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_abs_list);
		// May be null when the caller passes no selection, and then no row is marked.
		mSelectData = getIntent().getParcelableExtra(DATA);
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.list);
		// Restored state replaces both the list and the selection; the "list" key must match the
		// one written in onSaveInstanceState.
		if (savedInstanceState != null) {
			mItemList = savedInstanceState.getParcelableArrayList("list");
			mSelectData = savedInstanceState.getParcelable(DATA);
		}

		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(linearLayoutManager);
		RecyclerView.ItemDecoration itemDecoration = new PreferenceItemDecoration(this,
				getResources().getDimensionPixelOffset(R.dimen.dimen_13_dip), 0);
		recyclerView.addItemDecoration(itemDecoration);
		// The adapter is built after any restore so that it receives the restored list.
		mAdapter = new RecyclerViewAdapter(mItemList);
		recyclerView.setAdapter(mAdapter);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList("list", mItemList);
		outState.putParcelable(DATA, mSelectData);
	}

	@Override
	protected String getTag() {
		return TAG;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		setTitle(getInitTitle());
		// mSwipeRefreshLayout is looked up by CommonBaseActivity.onPostCreate, which runs inside
		// the super call above. The layout must therefore contain swipe_refresh_layout before this
		// line runs.
		mSwipeRefreshLayout.setOnRefreshListener(this);
		if (savedInstanceState == null || !hasData()) {
			// Posting defers the start and the request to the layout's message queue, after the
			// current creation pass.
			mSwipeRefreshLayout.post(new Runnable() {
				@Override
				public void run() {
					mSwipeRefreshLayout.startRefreshing();
					requestData();
				}
			});
		}
	}

	@Override
	public void prepareOptionsMenu(Menu menu) {
		MenuHelper.hideAllMenus(menu);
	}

	protected void setData(List<T> list) {
		mAdapter.refresh(list);
	}

	protected boolean hasData() {
		return !mItemList.isEmpty();
	}

	public abstract String getInitTitle();

	protected abstract void requestData();

	protected abstract String getItemIcon(T item);

	protected abstract String getItemTitle(T item);

	@Override
	public void onRefresh(SwipeRefreshLayoutDirection mode) {
		// Only a pull from the top reloads; every other direction is ignored here.
		if (mode == SwipeRefreshLayoutDirection.TOP) {
			requestData();
		}
	}

	public class RecyclerViewAdapter extends BaseRecyclerAdapter<T> {
		public RecyclerViewAdapter(List<T> list) {
			super(list);
		}

		@Override
		public int getLayoutId(int viewType) {
			return R.layout.item_choices;
		}

		@Override
		protected void bindData(BaseViewHolder holder, final int position, int viewType) {
			// Matching uses T's equals, so the selection from the intent need not be the same
			// instance as the list item.
			if (getData().get(position).equals(mSelectData)) {
				holder.getView(R.id.select).setVisibility(View.VISIBLE);
			} else {
				holder.getView(R.id.select).setVisibility(View.GONE);
			}
			// Icon and title binding is delegated to the activity so subclasses decide the text
			// and image.
			AbsListActivity.this.bindData(holder, getData().get(position));
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// The result uses the same DATA key as the incoming selection.
					intent.putExtra(DATA, mItemList.get(position));
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			});
		}
	}

	/**
	 * TextUtils.isEmpty treats null as empty, so a null or "" icon URL or title hides its view.
	 * Each view is set back to VISIBLE in the other branch because holders are reused across rows.
	 */
	public void bindData(BaseRecyclerAdapter.BaseViewHolder holder, T entity) {
		String iconUrl = getItemIcon(entity);
		String title = getItemTitle(entity);

		ImageView icon = (ImageView) holder.getView(R.id.icon);
		TextView titleTV = (TextView) holder.getView(R.id.title);

		if (TextUtils.isEmpty(iconUrl)) {
			icon.setVisibility(View.GONE);
		} else {
			icon.setVisibility(View.VISIBLE);
			// Loads the URL into the icon, scaled with fitCenter.
			BitmapUtil.with(this)
					.load(iconUrl)
					.apply(new RequestOptions().fitCenter())
					.into(icon);
		}

		if (TextUtils.isEmpty(title)) {
			titleTV.setVisibility(View.GONE);
		} else {
			titleTV.setVisibility(View.VISIBLE);
			titleTV.setText(title);
		}
	}
}
