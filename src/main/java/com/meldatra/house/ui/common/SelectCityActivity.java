/*
 * List screen of cities. requestData fetches the city list without user info, parses the "cities"
 * array from the response data into Area items and passes them to setData. The chain then maps to
 * the TOP refresh direction and completes through RefreshObserver, which is given the swipe
 * layout. Each item is titled by its name and has no icon.
 */
package com.meldatra.house.ui.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.meldatra.house.entity.Area;
import com.meldatra.house.net.HttpResult;
import com.meldatra.house.net.NetRequest;
import com.meldatra.house.net.NullObject;
import com.meldatra.house.net.function.BusinessFunction;
import com.meldatra.house.net.function.ParserFunction;
import com.meldatra.house.net.observer.RefreshObserver;
import com.meldatra.house.ui.AbsListActivity;
import com.meldatra.house.widget.refresh.SwipeRefreshLayoutDirection;

import io.reactivex.functions.Function;

import java.util.List;

/**
 * 功能描述：选择城市
 */

public class SelectCityActivity extends AbsListActivity<Area> {

	@Override
	protected void requestData() {
		fetchCityList();
	}

	@Override
	public String getInitTitle() {
		return "选择城市";
	}

	@Override
	protected String getItemIcon(Area data) {
		// Returning null gives list items no icon.
		return null;
	}

	@Override
	protected String getItemTitle(Area data) {
		return data.getName();
	}

	private void fetchCityList() {
		// The request is built without user info, and ParserFunction turns the raw response into
		// HttpResult before the business step.
		NetRequest.create("https://www.company.example/app/ajax/account/xz/cities", new TypeReference<HttpResult<JSONObject>>() {}).
			noUserInfo().build().compose(new ParserFunction<>())
			.map(new BusinessFunction<HttpResult<JSONObject>, NullObject>() {

				@Override
				public NullObject onSuccess(HttpResult<JSONObject> httpResult) {
					// A null result or null data shows an error toast and leaves the current list
					// unchanged.
					if (httpResult == null || httpResult.getData() == null) {
						toastErrorMessage();
					} else {

						// The "cities" field holds JSON array text, which parseArray converts into
						// Area objects.
						String array = httpResult.getData().getString("cities");
						List<Area> cities = JSON.parseArray(array, Area.class);
						setData(cities);
					}
					// NullObject is returned because the value passed down the chain is not used.
					return NullObject.NULL_OBJECT;
				}
			}).map(new Function<NullObject, SwipeRefreshLayoutDirection>() {
			@Override
			public SwipeRefreshLayoutDirection apply(NullObject object) throws Exception {
				// Every successful load reports the TOP direction, regardless of the data.
				return SwipeRefreshLayoutDirection.TOP;
			}
		}).subscribeWith(new RefreshObserver(mObservers, mSwipeRefreshLayout));
	}
}
