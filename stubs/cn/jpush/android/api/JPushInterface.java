// Stand-in for the JPush SDK's entry point: the push service is not rebuilt; it keeps the stopped state and the alias, and answers alias requests.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;

import cn.jpush.android.service.JPushMessageReceiver;

public class JPushInterface {

    private static boolean sPushStopped;
    private static String sAlias;

    public static void setDebugMode(boolean debugMode) {
    }

    public static void init(Context context) {
    }

    public static boolean isPushStopped(Context context) {
        return sPushStopped;
    }

    public static void stopPush(Context context) {
        sPushStopped = true;
    }

    public static void resumePush(Context context) {
        sPushStopped = false;
    }

    public static void setDefaultPushNotificationBuilder(BasicPushNotificationBuilder builder) {
    }

    /**
     * Keeps the alias and answers the app's JPushMessageReceiver (registered in the manifest for
     * JPushMessageReceiver.ACTION_RECEIVE_MESSAGE) with errorCode 0, as the push service does.
     */
    public static void setAlias(Context context, int sequence, String alias) {
        sAlias = alias;
        Intent intent = new Intent(JPushMessageReceiver.ACTION_RECEIVE_MESSAGE)
                .setPackage(context.getPackageName())
                .putExtra(JPushMessageReceiver.EXTRA_SEQUENCE, sequence)
                .putExtra(JPushMessageReceiver.EXTRA_ERROR_CODE, 0)
                .putExtra(JPushMessageReceiver.EXTRA_ALIAS, sAlias);
        context.sendBroadcast(intent);
    }
}
