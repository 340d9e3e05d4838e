/*
 * Turns an IntentEntity navigation description into an Android Intent, or null when it cannot
 * navigate. getIntent takes the first matching case in a fixed order: upgrade needed, login
 * needed, another app's package, no target at all, and otherwise an in-app page. The other-app
 * case is built by makeOtherAppIntent, and the in-app case by makeInternalIntent, which falls back
 * to makeWebViewIntent for URL-only entries. Building an intent has side effects: the upgrade and
 * not-installed paths show toasts, and makeInternalIntent overwrites the entity's package name.
 */
package com.meldatra.house.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Toast;

import com.hack.Hack;
import com.meldatra.house.R;
import com.meldatra.house.common.AppHelper;
import com.meldatra.house.entity.app.IntentEntity;
import com.meldatra.house.entity.user.User;
import com.meldatra.house.ui.main.MainActivity;
import com.meldatra.house.ui.passport.LoginActivity;
import com.meldatra.house.ui.web.WebViewActivity;

public final class IntentHelper {
    private IntentHelper() {
        if (Build.VERSION.SDK_INT < 21) {
            try {
                System.out.println(Hack.class);
            } catch (Throwable e) {}
        }
    }

    /**
     * 根据IntentEntity生成跳转用的Intent.
     *
     * @param intent 跳转参数
     * @return 对应的Intent, 无法跳转时返回null
     */
    @Nullable
    public static Intent getIntent(Context context, IntentEntity intent) {
        Intent retIntent;
        // When AppHelper.hasNewVersion holds for the installed version name and the entity's
        // version, this branch wins over every later check, so the login and target fields are
        // never looked at.
        if (AppHelper.hasNewVersion(GeneralInfoHelper.getVersionName(), intent.getVersion())) {
            // 需要升级, 允许下载时跳转到应用商店
            if (intent.isDownload()) {
                retIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + GeneralInfoHelper.getPackageName()));
            } else {
                retIntent = null;
            }
            // The reminder toast is shown whether or not a store intent was built, so a caller
            // that gets null still sees a message.
            Toast.makeText(context,
                    context.getString(R.string.msg_push_upgrade_reminder_msg, GeneralInfoHelper.getApplicationLabel()),
                    Toast.LENGTH_LONG).show();
        } else if (intent.isNeedLogin() && !User.isLogin()) {
            // 未登录时跳转登录
            retIntent = new Intent(context, LoginActivity.class);
        } else if (!TextUtils.isEmpty(intent.getPackageName())
                && !TextUtils.equals(GeneralInfoHelper.getPackageName(),
                intent.getPackageName())/* 跳转其他APP */) {
            // Reached only when the package is non-empty and differs from this app's own; an equal
            // package falls through to the in-app case.
            retIntent = makeOtherAppIntent(context, intent);
        } else if (TextUtils.isEmpty(intent.getPackageName())
                && TextUtils.isEmpty(intent.getClassName())
                && TextUtils.isEmpty(intent.getUrl())) {
            retIntent = null;
        } else /* App内页面 */ {
            // Here the package is empty or is this app's own, and at least one of package, class
            // or URL is set; for example, an entity with only a URL opens in the web view.
            retIntent = makeInternalIntent(context, intent);
        }
        return retIntent;
    }

    /**
     * 是否符合格式
     *
     * @param intent 模型
     * @return 符合返回<code>true</code>, 否则返回<code>false</code>
     */
    public static boolean isIntent(IntentEntity intent) {
        // Only a URL or a package name counts, so an entity with just a class name returns false
        // here, though getIntent would still build an in-app intent for it.
        return intent != null && (!TextUtils.isEmpty(intent.getUrl())
                || !TextUtils.isEmpty(intent.getPackageName()));
    }

    /**
     * Launches the installed app; otherwise it prefers the entity's URL, then a store page if
     * downloads are allowed, else null, and it toasts the error hint or a default message whenever
     * the app is missing.
     */
    @Nullable
    private static Intent makeOtherAppIntent(Context context, IntentEntity intent) {
        Intent retIntent;
        if (AppHelper.isAppInstalled(context, intent.getPackageName())) {
            // getLaunchIntentForPackage returns null when the package has no launcher activity, so
            // the result can be null even for an installed app.
            retIntent = context.getPackageManager()
                    .getLaunchIntentForPackage(intent.getPackageName());
        } else /* 应用未安装 */ {
            if (!TextUtils.isEmpty(intent.getUrl())) {
                retIntent = new Intent();
                retIntent.setAction(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(intent.getUrl());
                retIntent.setData(uri);
            } else if (intent.isDownload()) {
                retIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + intent.getPackageName()));
            } else {
                retIntent = null;
            }
            if (TextUtils.isEmpty(intent.getErrorHint())) {
                new ToastBuilder("未找到指定应用")
                        .setDuration(Toast.LENGTH_LONG)
                        .show();
            } else {
                new ToastBuilder(intent.getErrorHint())
                        .setDuration(Toast.LENGTH_LONG)
                        .show();
            }
        }
        return retIntent;
    }

    @NonNull
    private static Intent makeInternalIntent(Context context, IntentEntity intent) {
        Intent retIntent;
        if (TextUtils.isEmpty(intent.getPackageName()) && TextUtils.isEmpty(intent.getClassName())) {
            retIntent = makeWebViewIntent(context, intent);
        } else {
            // Overwrites the package on the caller's entity, so the component built below always
            // targets this app.
            intent.setPackageName(GeneralInfoHelper.getPackageName());
            if (!TextUtils.isEmpty(intent.getClassName())) {
                ComponentName componentName =
                        new ComponentName(intent.getPackageName(), intent.getClassName());
                retIntent = new Intent();
                retIntent.setComponent(componentName);
                if (MainActivity.class.getName().equals(intent.getClassName())) {
                    // CLEAR_TOP finishes the activities above an existing MainActivity in the task
                    // rather than stacking another copy on top.
                    retIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
            } else {
                retIntent = context.getPackageManager()
                        .getLaunchIntentForPackage(intent.getPackageName());
            }
            // The tab codes are attached on both the component path and the launch-intent path.
            retIntent.putExtra("tab_code", intent.getTabCode());
            retIntent.putExtra("tab_sub_code", intent.getTabSubCode());
            retIntent.putExtra("tab_sub_sub_code", intent.getTabSubSubCode());
        }
        return retIntent;
    }

    @NonNull
    private static Intent makeWebViewIntent(Context context, IntentEntity intent) {
        Intent retIntent = new Intent(context, WebViewActivity.class);
        retIntent.putExtra("title", intent.getTitle());
        retIntent.putExtra("url", intent.getUrl());
        return retIntent;
    }
}
