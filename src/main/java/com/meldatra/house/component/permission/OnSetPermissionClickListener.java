/*
 * Dialog button listener that ignores which button was pressed and opens the system app-details
 * settings screen for this app's package, where permissions can be changed by hand.
 */
package com.meldatra.house.component.permission;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class OnSetPermissionClickListener implements DialogInterface.OnClickListener {

    private Activity mActivity;

    public OnSetPermissionClickListener(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        mActivity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", mActivity.getPackageName(), null)));
    }
}
