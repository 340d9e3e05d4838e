/*
 * Creates the two notification channels on Android O and above and adapts NotificationCompat
 * builders to the running API level. init should run before notifications are built, and
 * setChannelId accepts only the two channel ids that init registers. The other setters silently
 * skip features the device's API level does not support.
 */
package com.meldatra.house.utils;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.hack.Hack;
import com.meldatra.house.R;

public class NotificationHelper {
    public static final String CHANNEL_WEB_SITE = "web_site";
    public static final String CHANNEL_DEFAULT = "default";

    private static NotificationHelper sHelper;
    /**
     * Set only by init on O and above; they stay null on older devices.
     */
    private static NotificationChannel sWebSiteChannel;
    private static NotificationChannel sDefaultChannel;

    public NotificationHelper() {
        if (Build.VERSION.SDK_INT < 21) {
            try {
                System.out.println(Hack.class);
            } catch (Throwable e) {}
        }
    }


    @TargetApi(Build.VERSION_CODES.O)
    public static void init(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            sWebSiteChannel = makeChannel(CHANNEL_WEB_SITE, "运营推送", "运营推送...");
            sDefaultChannel = makeChannel(CHANNEL_DEFAULT, "默认推送", "默认推送...");
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists only updates its name and description, so
            // calling init again changes nothing else.
            notificationManager.createNotificationChannel(sWebSiteChannel);
            notificationManager.createNotificationChannel(sDefaultChannel);
        }
    }

    public static void setChannelId(NotificationCompat.Builder builder, String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and above, any other id throws IllegalArgumentException and a null id throws
            // NullPointerException from the string switch; below O, every id is ignored.
            switch (channelId) {
                case CHANNEL_WEB_SITE:
                case CHANNEL_DEFAULT:
                    builder.setChannelId(channelId);
                    break;
                default:
                    throw new IllegalArgumentException("no such channel: " + channelId);
            }
        }
    }

    public static void setSmallIcon(NotificationCompat.Builder builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lollipop and later get a separate small-icon drawable.
            builder.setSmallIcon(R.drawable.notification_small_icon_new);
        } else {
            builder.setSmallIcon(R.drawable.notification_small_icon);
        }
    }

    public static void setVisibility(NotificationCompat.Builder builder, int visibility) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lock-screen visibility is left unset below Lollipop.
            builder.setVisibility(visibility);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static NotificationChannel makeChannel(String channelId, String channelName, String channelDescription) {
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Both channels share default importance, red lights, the default notification sound and
        // no vibration; once a channel exists, the system keeps the user's own changes to these
        // settings.
        NotificationChannel channel = new NotificationChannel(channelId, channelName,
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(channelDescription);
        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        channel.setSound(uri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
        channel.enableVibration(false);
        return channel;
    }
}
