/*
 * Sets up the Sensors Analytics SDK. init first creates the shared SensorsDataAPI instance with a
 * server URL built from BASE_SA_SERVER_URL plus SA_RELEASE and debug mode off. It then enables
 * automatic tracking of app start, end, screen view and click events, and records an "AppInstall"
 * event with the app channel as $utm_source. login and the later steps call sharedInstance without
 * a URL, so they depend on init having run first.
 */
package com.meldatra.house.utils;

import android.content.Context;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorsHelper {
    private static final String TAG = SensorsHelper.class.getSimpleName();

    private static final String SA_DEBUG = "default";
    private static final String SA_RELEASE = "hulihuidai";

    private static final String BASE_SA_SERVER_URL = "https://logtrace.lender.example/sa?project=";

    public static void init(final Context context) {

        // Debug mode is off whichever project name is used, so events are sent without SDK debug
        // handling.
        final SensorsDataAPI.DebugMode SA_DEBUG_MODE = SensorsDataAPI.DebugMode.DEBUG_OFF;

        String SA_SERVER_URL = BASE_SA_SERVER_URL + SA_RELEASE;

        // Must come first: autoTrack and trackInstallation fetch this same instance through
        // sharedInstance(context).
        SensorsDataAPI.sharedInstance(
                context,                               // 传入Context
                SA_SERVER_URL,                         // 数据接收的 URL
                SA_DEBUG_MODE);                              // Debug 模式选项
        autoTrack(context);

        trackInstallation(context);
    }

    /**
     * Any exception is swallowed, so a failure to enable auto tracking does not stop init, and
     * trackInstallation still runs.
     */
    private static void autoTrack(Context context) {
        try {
            List<SensorsDataAPI.AutoTrackEventType> eventTypeList = new ArrayList<>();
            eventTypeList.add(SensorsDataAPI.AutoTrackEventType.APP_START);
            eventTypeList.add(SensorsDataAPI.AutoTrackEventType.APP_END);
            eventTypeList.add(SensorsDataAPI.AutoTrackEventType.APP_VIEW_SCREEN);
            eventTypeList.add(SensorsDataAPI.AutoTrackEventType.APP_CLICK);
            SensorsDataAPI.sharedInstance(context).enableAutoTrack(eventTypeList);
        } catch (Exception e) {
        }
    }

    /**
     * 渠道跟踪
     */
    private static void trackInstallation(Context context) {
        JSONObject properties = new JSONObject();
        String utmSource = CustomInfoHelper.getUMengChannel();
        try {
            // If put throws JSONException, the trackInstallation call is skipped and no install
            // event is sent.
            properties.put("$utm_source", utmSource);
            SensorsDataAPI.sharedInstance(context).trackInstallation("AppInstall", properties);
        } catch (JSONException ignore) {
        }
    }

    public static void login(String loginId) {
        // Uses the no-argument sharedInstance, which relies on init having created the instance
        // first.
        SensorsDataAPI.sharedInstance().login(loginId);
    }
}
