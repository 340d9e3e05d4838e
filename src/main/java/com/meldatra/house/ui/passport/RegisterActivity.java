/*
 * Starts the registration flow on a screen with a white status bar, and puts the step-one fragment
 * into the layout container when the activity first starts.
 */
package com.meldatra.house.ui.passport;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.meldatra.house.R;
import com.meldatra.house.ui.CommonBaseActivity;

public class RegisterActivity extends CommonBaseActivity {

    private static final String TAG = RegisterActivity.class.getSimpleName();

    public RegisterActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // After recreation the fragment manager restores the existing step1 fragment, so adding it
        // again would stack a duplicate.
        if(savedInstanceState == null) {
            Fragment fragment = RegisterStep1Fragment.create();
            getSupportFragmentManager().beginTransaction().add(R.id.layout, fragment, "step1").commit();
        }
    }

    @Override
    public int getStatusBarColor() {
        return Color.WHITE;
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
