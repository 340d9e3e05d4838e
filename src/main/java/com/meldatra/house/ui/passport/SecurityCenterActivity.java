/*
 * Shows the security settings screen and opens either the real-name form or the change-password
 * screen, depending on which of two rows is tapped. Both rows share one click listener, which is
 * the activity itself.
 */
package com.meldatra.house.ui.passport;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.meldatra.house.R;
import com.meldatra.house.ui.CommonBaseActivity;

/**
 * 安全中心
 */
public class SecurityCenterActivity extends CommonBaseActivity implements View.OnClickListener {
    private static final String TAG = SecurityCenterActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_settings);
        findViewById(R.id.real_name_auth_layout).setOnClickListener(this);
        findViewById(R.id.password_layout).setOnClickListener(this);

    }

    /**
     * The title is set here rather than in onCreate, after the base class has finished its own
     * post-create setup.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setTitle("安全中心");
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void onClick(View v) {
        // Only the two rows registered in onCreate can reach this switch, so the default branch
        // does nothing.
        switch (v.getId()) {
            case R.id.real_name_auth_layout:
                startActivity(new Intent(this, FillUserNameActivity.class));
                break;
            case R.id.password_layout:
                startActivity(new Intent(this, ChangePasswordActivity.class));
                break;
            default:
                break;
        }
    }
}
