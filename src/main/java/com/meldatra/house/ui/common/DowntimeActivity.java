/*
 * Shows a single message screen. The text comes from the "message" extra of the launching intent,
 * or from saved state after the activity is recreated. Pressing back closes the task instead of
 * going back to an earlier screen.
 */
package com.meldatra.house.ui.common;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.meldatra.house.R;

/**
 * 功能描述：接口宕机界面
 */

public class DowntimeActivity extends AppCompatActivity {

	private String mMessage;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_downtime);

		// On first creation the text comes from the intent. After recreation, such as a rotation,
		// the copy saved in onSaveInstanceState is used.
		if (savedInstanceState == null) {
			mMessage = getIntent().getStringExtra("message");
		} else {
			mMessage = savedInstanceState.getString("message");
		}

		View scrollView = findViewById(R.id.scroll_view);
		scrollView.setVerticalFadingEdgeEnabled(true);
		// getDimension returns pixels as a float, and the cast drops the fractional part.
		scrollView.setFadingEdgeLength((int) getResources().getDimension(R.dimen.dimen_35_dip));

		TextView message = (TextView) findViewById(R.id.message);
		message.setText(mMessage);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("message", mMessage);
	}

	@Override
	public void onBackPressed() {
		// finishAffinity also finishes the activities below this one that share its affinity, so
		// back leaves the app.
		finishAffinity();
	}
}
