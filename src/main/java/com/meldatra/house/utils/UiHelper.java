package com.meldatra.house.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.meldatra.house.R;

/**
 * Dialog, colour, drawable and screen helpers.
 */
public final class UiHelper {

    private UiHelper() {
    }

    /**
     * A message dialog with one confirm button.
     */
    public static void showConfirm(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("确定", null)
                .show();
    }

    public static ColorStateList getColorControlHighlight(Context context) {
        return ColorStateList.valueOf(getThemeColorByAttrId(context.getTheme(), R.attr.colorControlHighlight));
    }

    /**
     * The colour a theme attribute resolves to.
     */
    public static int getThemeColorByAttrId(Resources.Theme theme, int attrId) {
        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(attrId, typedValue, true);
        if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return typedValue.data;
        }
        return theme.getResources().getColor(typedValue.resourceId);
    }

    /**
     * Colours the status bar. On API 19-20 the status bar is made translucent and, when
     * addStatusBarView is true, a view of the status bar's height and the colour is put under it.
     */
    public static void setStatusBarColor(Window window, int color, boolean addStatusBarView) {
        if (Build.VERSION.SDK_INT >= 21) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        } else if (Build.VERSION.SDK_INT >= 19) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (addStatusBarView) {
                ViewGroup content = window.findViewById(android.R.id.content);
                if (content.getChildCount() > 0) {
                    content.getChildAt(0).setFitsSystemWindows(true);
                }
                View statusBarView = new View(window.getContext());
                statusBarView.setBackgroundColor(color);
                ((ViewGroup) window.getDecorView()).addView(statusBarView,
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GeneralInfoHelper.getStatusBarHeight()));
            }
        }
    }

    public static void setNavigationBarColor(Window window, int color) {
        if (Build.VERSION.SDK_INT >= 21) {
            window.setNavigationBarColor(color);
        }
    }

    /**
     * Parses "#RRGGBB" or "#AARRGGBB"; defaultColor when it is empty or malformed.
     */
    public static int parseColor(String color, int defaultColor) {
        if (TextUtils.isEmpty(color)) {
            return defaultColor;
        }
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return defaultColor;
        }
    }

    /**
     * A filled rectangle with the given corner radii (px): top left, top right, bottom right,
     * bottom left.
     */
    public static Drawable getShapeDrawable(int color, int topLeft, int topRight, int bottomRight, int bottomLeft) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadii(new float[]{topLeft, topLeft, topRight, topRight,
                bottomRight, bottomRight, bottomLeft, bottomLeft});
        return drawable;
    }

    /**
     * The smallest of the distances of the screen's aspect ratio (long side / short side) to
     * 4:3, 16:10, 5:3, 16:9 and 2:1.
     */
    public static float getSmallestDeltaOfAspectRatio() {
        return Math.min(Math.min(Math.min(getDeltaAspectRatio133(), getDeltaAspectRatio16()),
                Math.min(getDeltaAspectRatio166(), getDeltaAspectRatio177())), getDeltaAspectRatio2());
    }

    public static float getDeltaAspectRatio133() {
        return Math.abs(getAspectRatio() - 1.33f);
    }

    public static float getDeltaAspectRatio16() {
        return Math.abs(getAspectRatio() - 1.6f);
    }

    public static float getDeltaAspectRatio166() {
        return Math.abs(getAspectRatio() - 1.66f);
    }

    public static float getDeltaAspectRatio177() {
        return Math.abs(getAspectRatio() - 1.77f);
    }

    public static float getDeltaAspectRatio2() {
        return Math.abs(getAspectRatio() - 2f);
    }

    /**
     * The whole screen's long side divided by its short side.
     */
    private static float getAspectRatio() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) GeneralInfoHelper.getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(dm);
        return (float) Math.max(dm.widthPixels, dm.heightPixels) / Math.min(dm.widthPixels, dm.heightPixels);
    }
}
