package com.meldatra.house;

import android.app.Application;

import com.meldatra.house.component.update.UpdateHelper;
import com.meldatra.house.easemob.EaseMobHelper;
import com.meldatra.house.utils.CustomInfoHelper;
import com.meldatra.house.utils.FontCache;
import com.meldatra.house.utils.GeneralInfoHelper;
import com.meldatra.house.utils.JPushHelper;
import com.meldatra.house.utils.NotificationHelper;
import com.meldatra.house.utils.SensorsHelper;
import com.meldatra.house.utils.SpHelper;

/**
 * The Application: initialises the helpers before any screen, each after the ones it reads.
 */
public class SydApp extends Application {

	/**
	 * Image cache directory, ending in "/" so a file name can be appended.
	 */
	public static String PIC_DIR_PATH;

	@Override
	public void onCreate() {
		super.onCreate();
		PIC_DIR_PATH = getCacheDir().getAbsolutePath() + "/pic/";
		GeneralInfoHelper.init(this);
		SpHelper.initSharedPreferences(this);
		CustomInfoHelper.init(this);
		NotificationHelper.init(this);
		JPushHelper.init(this);
		SensorsHelper.init(this);
		FontCache.init(getAssets());
		UpdateHelper.init();
		EaseMobHelper.init(this);
	}
}
