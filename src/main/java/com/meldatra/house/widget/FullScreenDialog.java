/*
 * A dialog styled by MainDialogTheme whose window initWindow stretches to full screen, with a
 * transparent background and status bar chosen per API level. centerLayout works out a top margin
 * that vertically centres content of a given height in the space below the status bar, and passes
 * it to setTopLayoutMargin. That method is empty here, so the margin takes effect only where a
 * subclass overrides it.
 */
package com.meldatra.house.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.hack.Hack;
import com.meldatra.house.R;
import com.meldatra.house.utils.GeneralInfoHelper;
import com.meldatra.house.utils.UiHelper;

public class FullScreenDialog extends Dialog {

    protected Activity activity;
    protected Resources resources;

    public FullScreenDialog(@NonNull Activity activity) {
        super(activity, R.style.MainDialogTheme);
        this.activity = activity;
        this.resources = activity.getResources();
        if (Build.VERSION.SDK_INT < 21) {
            try {
                System.out.println(Hack.class);
            } catch (Throwable e) {
                // do nothing
            }
        }
    }

    /**
     * Fills the window in both dimensions and sets dialog_bg_transparent as its background; it
     * needs getWindow to return the dialog's window.
     */
    protected void initWindow() {
        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setBackgroundDrawableResource(R.color.dialog_bg_transparent);

        setStatusBarColor(window);
    }

    private void setStatusBarColor(Window window) {
        // From API 21 the system-bar-background flag must be set before setStatusBarColor has any
        // effect. API 19 and 20 go through UiHelper with full transparency instead, and older
        // versions get no change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(resources.getColor(R.color.dialog_bg_transparent));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            UiHelper.setStatusBarColor(getWindow(), Color.TRANSPARENT, false);
        }

    }

    protected void centerLayout(int height) {
        // Example: a 1920 px screen, 600 px of content and a 60 px status bar give (1920 - 600 -
        // 60) / 2 = 630; the result is negative when the content is taller than the space left.
        int topMargin = (GeneralInfoHelper.getScreenHeight() - height - GeneralInfoHelper.getStatusBarHeight()) / 2;
        setTopLayoutMargin(topMargin);
    }

    protected void setTopLayoutMargin(int topMargin) {}
}
