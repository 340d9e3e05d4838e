/*
 * Shows an IntroduceTipDialog with a title and message on top of a FragmentActivity, using that
 * activity's support fragment manager.
 */
package com.meldatra.house.utils;

import android.os.Build;
import android.support.v4.app.FragmentActivity;

import com.hack.Hack;
import com.meldatra.house.widget.IntroduceTipDialog;

public final class IntroduceTipHelper {
    private IntroduceTipHelper() {
        if (Build.VERSION.SDK_INT < 21) {
            try {
                System.out.println(Hack.class);
            } catch (Throwable e) {}
        }
    }

    public static void showInfo(FragmentActivity context, String titleStr, String messageStr) {
        IntroduceTipDialog dialog = IntroduceTipDialog.newInstances();
        dialog.setDialogInfo(titleStr,messageStr);
        dialog.show(context.getSupportFragmentManager(), "");
    }

    public static void showInfo(FragmentActivity context, int titleRes, String messageStr) {
        // Resolves the title resource to a string and delegates to the string overload.
        showInfo(context, context.getString(titleRes),messageStr);
    }

}
