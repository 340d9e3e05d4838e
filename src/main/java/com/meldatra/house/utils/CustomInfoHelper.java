/*
 * Reads build and channel metadata from the app manifest's meta-data into static strings, which
 * the getters return. init must run first; until it does, every getter returns "". The channel and
 * SUC values are replaced only when they are non-empty, while the other fields take whatever the
 * manifest holds, "" included. The build time is read as yyyyMMdd_HHmmss and stored as yyyy-MM-dd
 * HH:mm:ss.
 */
package com.meldatra.house.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.meldatra.house.common.AppHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class CustomInfoHelper {
	private static final String TAG = CustomInfoHelper.class.getSimpleName();

	private static String sVersionType = "";
	private static String sAppBuildTime = "";
	private static String sPackageFrom = "";
	private static String sAppCommitId = "";
	private static String sAppBranch = "";
	private static String sUMengChannel = "";
	private static String sSUC = "";

	private CustomInfoHelper() {}

	public static void init(Context context) {
		PackageManager packageManager = context.getPackageManager();
		ApplicationInfo appInfo;
		String tempAppTime = "";
		try {
			appInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			String statusChannel = getMetaDataField(appInfo, "UMENG_CHANNEL");
			if (!TextUtils.isEmpty(statusChannel)) {
				sUMengChannel = statusChannel;
			}
			String suc = getMetaDataField(appInfo, "SUC");
			if (!TextUtils.isEmpty(suc)) {
				sSUC = suc;
			}

			// A missing key sets the field to "", so isDebugVersion and isTestVersion then both
			// return false.
			sVersionType = getMetaDataField(appInfo, "VERSION_TYPE");
			sAppCommitId = getMetaDataField(appInfo, "COMMIT_ID");
			sPackageFrom = getMetaDataField(appInfo, "PACKAGE_FROM");
			sAppBranch = getMetaDataField(appInfo, "BRANCH");
			tempAppTime = getMetaDataField(appInfo, "BUILD_TIME");
		} catch (PackageManager.NameNotFoundException e) {
		}
		SimpleDateFormat sdf = AppHelper.getSdf("yyyyMMdd_HHmmss");
		SimpleDateFormat sdfResult = AppHelper.getSdf("yyyy-MM-dd HH:mm:ss");
		try {
			// If BUILD_TIME is missing or does not match the input pattern, parse throws, the
			// exception is swallowed, and sAppBuildTime keeps its earlier value.
			sAppBuildTime = sdfResult.format(sdf.parse(tempAppTime));
		} catch (ParseException e) {
		}
	}

	public static String getVersionType() {
		return sVersionType;
	}

	public static String getAppBuildTime() {
		return sAppBuildTime;
	}

	public static String getPackageFrom() {
		return sPackageFrom;
	}

	public static String getAppCommitId() {
		return sAppCommitId;
	}

	public static String getAppBranch() {
		return sAppBranch;
	}

	public static String getUMengChannel() {
		return sUMengChannel;
	}

	public static String getSUC() {
		return sSUC;
	}

	public static boolean isDebugVersion() {
		// The match ignores case, so "Debug" and "DEBUG" both count.
		return "debug".equalsIgnoreCase(sVersionType);
	}

	public static boolean isTestVersion() {
		return "test".equalsIgnoreCase(sVersionType);
	}

	private static String getMetaDataField(ApplicationInfo appInfo, String key) {
		// A missing key comes back as "", which keeps the defaults.
		Object value = appInfo.metaData.get(key);
		// Values that are not strings, such as numbers or booleans in the meta-data, are turned
		// into their text form.
		return value == null ? "" : String.valueOf(value);
	}

	public static String infoToString() {
		return "GeneralInfoHelper{" +
			"versionType=" + sVersionType +
			", appBuildTime=" + sAppBuildTime +
			", packageFrom=" + sPackageFrom +
			", appCommitId=" + sAppCommitId +
			", branch=" + sAppBranch +
			", UMengChannel=" + sUMengChannel +
			"}";
	}
}
