/*
 * Sets up the push SDK at startup and keeps it in step with whether a user is stored. init turns
 * off debug logging, starts the SDK and installs the default notification style. With a stored
 * user it resumes a stopped service and binds an alias; with none it stops a running service. The
 * alias is the hex MD5 of "T_" plus the user id, passed to JPushMessageReceiver.setAlias.
 */
package com.meldatra.house.utils

import android.app.Notification
import android.content.Context
import android.os.Build

import cn.jpush.android.api.BasicPushNotificationBuilder
import cn.jpush.android.api.JPushInterface

import com.meldatra.house.R
import com.meldatra.house.receiver.JPushMessageReceiver

object JPushHelper {

    @JvmStatic
    fun init(context: Context) {
        JPushInterface.setDebugMode(false)
        JPushInterface.init(context)
        setDefaultNotification4JPush(context)
        // A user id of zero or less counts as no logged-in user.
        if (SpHelper.getUserId() > 0) {
            if (JPushInterface.isPushStopped(context)) {
                enableJPush(context, true)
            }
            // For user id 42 the string "T_42" is hashed by bindJPush before use.
            bindJPush(context, "T_${SpHelper.getUserId()}")
        } else {
            if (!JPushInterface.isPushStopped(context)) {
                enableJPush(context, false)
            }
        }
    }

    /**
     * 设置默认的推送通知栏
     */
    private fun setDefaultNotification4JPush(context: Context) {
        val builder = BasicPushNotificationBuilder(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.statusBarDrawable = R.drawable.notification_small_icon_new
        } else {
            builder.statusBarDrawable = R.drawable.notification_small_icon
        }
        // FLAG_AUTO_CANCEL removes the notification once the user taps it.
        builder.notificationFlags = Notification.FLAG_AUTO_CANCEL
        builder.notificationDefaults = Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS
        JPushInterface.setDefaultPushNotificationBuilder(builder)
    }

    /**
     * 绑定JPush别名
     */
    @JvmStatic
    fun bindJPush(context: Context, uid: String) {
        // Only the digest reaches setAlias, never the raw uid.
        val mixId = Md5Util.md5Hex(uid)
        JPushMessageReceiver.Companion.setAlias(context, mixId)
    }

    /**
     * 开启/关闭JPush
     */
    @JvmStatic
    fun enableJPush(context: Context, enable: Boolean) {
        if (enable) {
            JPushInterface.resumePush(context)
        } else {
            JPushInterface.stopPush(context)
        }
    }
}
