/*
 * Static helpers with no shared state: they start activities and web pages from any context,
 * compare dotted version strings, and wrap platform services such as the clipboard, input method,
 * package manager and window flags. Both startActivity overloads and startWebView add the new-task
 * flag when the context is not an activity, because starting an activity from an application or
 * service context needs it. The entity overload first resolves its intent through IntentHelper.
 */
package com.meldatra.house.common;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.meldatra.house.R;
import com.meldatra.house.entity.app.IntentEntity;
import com.meldatra.house.ui.main.MainActivity;
import com.meldatra.house.ui.web.WebViewActivity;
import com.meldatra.house.utils.IntentHelper;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * App-wide helpers: starting pages, versions, formats, clipboard, window flags.
 */
public final class AppHelper {

    /**
     * The private constructor keeps the class a holder of static methods only.
     */
    private AppHelper() {
    }

    /**
     * A mainland mobile number: 11 digits starting with 1.
     */
    public static boolean isPhoneNumber(String number) {
        // matches tests the whole string, so a 12-digit number or one with a "+86" prefix fails,
        // and null gives false instead of throwing.
        return number != null && number.matches("1\\d{10}");
    }

    /**
     * Whether the dotted version other is higher than current, e.g. ("2.1.0", "2.10") is true.
     * An empty other is never newer.
     */
    public static boolean hasNewVersion(String current, String other) {
        if (TextUtils.isEmpty(other)) {
            return false;
        }
        // An empty current version has no parts, so every part counts as 0 and any other with a
        // nonzero part is newer.
        String[] cur = TextUtils.isEmpty(current) ? new String[0] : current.split("\\.");
        String[] oth = other.split("\\.");
        // Parts are compared as numbers, left to right. For ("2.1.0", "2.10"), position 0 gives 2
        // and 2, and position 1 gives o = 10 and c = 1, so the result is true. Missing parts count
        // as 0, so ("2.1", "2.1.0") ends the loop equal and gives false.
        for (int i = 0; i < Math.max(cur.length, oth.length); i++) {
            int c = i < cur.length ? parseVersionPart(cur[i]) : 0;
            int o = i < oth.length ? parseVersionPart(oth[i]) : 0;
            if (o != c) {
                return o > c;
            }
        }
        return false;
    }

    /**
     * A part that is not a plain integer, such as "1-beta", an empty piece from "2..1" or a number
     * too large for int, counts as 0 instead of failing the comparison.
     */
    private static int parseVersionPart(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Opens what the entity points to; nothing when it points nowhere.
     */
    public static void startActivity(Context context, IntentEntity entity) {
        if (entity == null) {
            return;
        }
        // IntentHelper may return null for an entity it cannot map, and then nothing is started.
        Intent intent = IntentHelper.getIntent(context, entity);
        if (intent != null) {
            startActivity(context, intent);
        }
    }

    public static void startActivity(Context context, Intent intent) {
        // The flag is added to the caller's intent object itself.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void startWebView(Context context, String title, String url) {
        WebViewActivity.Builder builder = new WebViewActivity.Builder(context, url).title(title);
        if (!(context instanceof Activity)) {
            builder.intentFlag(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        builder.buildAndShow();
    }

    /**
     * Opens a bank custody page; its result comes back to the activity under requestCode.
     */
    public static void startHXWebView(Activity activity, String url, int requestCode) {
        new WebViewActivity.Builder(activity, url)
                .reqCodeAndActivity(requestCode, activity)
                .buildAndShow();
    }

    /**
     * The main screen, brought to the top of its task.
     */
    public static Intent makeMainIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP finishes every activity above an existing MainActivity in the task, so the
        // user lands on it instead of on a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Leaves the app for the home screen.
     */
    public static void startLauncher(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // The home screen runs in another task, so the new-task flag is needed even from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean checkPermission(Context context, String permission) {
        // The result is true only when the check returns PERMISSION_GRANTED; a denied permission,
        // or one never requested, gives false.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens the dialer with the customer service hotline.
     */
    public static void call(Context context) {
        // ACTION_DIAL only fills in the dialer and needs no call permission. Going through
        // startActivity adds the new-task flag for a non-activity context.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + context.getString(R.string.syd_phone)));
        startActivity(context, intent);
    }

    public static void copyToClipboard(Context context, String label, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // This replaces whatever the primary clip held before.
        cm.setPrimaryClip(ClipData.newPlainText(label, text));
    }

    public static SimpleDateFormat getSdf(String pattern) {
        // Locale.CHINA fixes month and weekday names whatever the device language is. A new
        // instance is made on each call, so callers never share one.
        return new SimpleDateFormat(pattern, Locale.CHINA);
    }

    public static DecimalFormat getDecimalFormat(String pattern) {
        // The decimal and grouping symbols follow the device's default locale.
        return new DecimalFormat(pattern);
    }

    public static void fullscreen(Activity activity) {
        // Nothing in this class clears the flag again.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Hides the navigation bar (immersive, with the status bar) or shows it again.
     */
    public static void toggleHideNavigationBar(Activity activity, boolean hide) {
        View decorView = activity.getWindow().getDecorView();
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        int visibility = decorView.getSystemUiVisibility();
        // Only these three bits are set or cleared, and the view's other system UI flags stay as
        // they were. IMMERSIVE_STICKY lets a swipe show the bars briefly and then hides them
        // again.
        decorView.setSystemUiVisibility(hide ? visibility | flags : visibility & ~flags);
    }

    public static void hideSoftInputFromWindow(Window window) {
        InputMethodManager imm = (InputMethodManager) window.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The decor view's window token is used, so the keyboard closes whichever view in the
        // window has focus.
        imm.hideSoftInputFromWindow(window.getDecorView().getWindowToken(), 0);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Only NameNotFoundException counts as not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The web page debug menus show in a debuggable build.
     */
    public static boolean isWebViewInDebugMode(Context context) {
        // The flag comes from the installed application's info, so it follows how the build was
        // made, not a runtime setting.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static String trimTextViewContent(TextView textView) {
        // toString drops any styling spans, and trim removes leading and trailing whitespace.
        return textView.getText().toString().trim();
    }
}
