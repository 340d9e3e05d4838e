/*
 * Loads image URLs into ImageViews through Glide, saves bitmaps as PNG files and decodes drawable
 * resources at a reduced size. Each into overload first picks a RequestManager through the
 * matching with overload. That with overload falls back to the context from GeneralInfoHelper when
 * the given context, activity or fragment is null or going away. Resource decoding takes two
 * passes: a bounds-only decode fills in the image size, calculateInSampleSize turns that size into
 * a shrink factor, and a second decode reads the pixels at that factor.
 */
package com.meldatra.house.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class BitmapUtil {

	private static final String TAG = BitmapUtil.class.getSimpleName();

	private BitmapUtil() {}

	public static RequestManager with(Context context) {
		return null == context ? Glide.with(GeneralInfoHelper.getContext()) : Glide.with(context);
	}

	public static RequestManager with(FragmentActivity activity) {
		// A finishing or destroyed activity is swapped for the helper's context, so the load is
		// not tied to the lifecycle of an activity that is closing.
		return null == activity || activity.isFinishing() || activity.isDestroyed() ? Glide.with(GeneralInfoHelper.getContext()) : Glide.with(activity);
	}

	public static RequestManager with(Fragment fragment) {
		// A fragment that is being removed or is detached is treated like a null one and falls
		// back to the helper's context.
		return null == fragment || fragment.isRemoving() || fragment.isDetached() ? Glide.with(GeneralInfoHelper.getContext()) : Glide.with(fragment);
	}

	public static void into(Context context, String url, ImageView iv) {
		BitmapUtil.into(with(context), url, iv);
	}

	public static void into(FragmentActivity activity, String url, ImageView iv) {
		BitmapUtil.into(with(activity), url, iv);
	}

	public static void into(Fragment fragment, String url, ImageView iv) {
		BitmapUtil.into(with(fragment), url, iv);
	}

	private static void into(RequestManager requestManager, String url, ImageView iv) {
		// The load only runs for a non-null manager; the url and the view are passed to Glide as
		// given.
		if (null != requestManager) {
			requestManager.load(url).into(iv);
		}
	}

	/**
	 * save Bitmap as a PNG file
	 */
	public static boolean saveBitmap(Bitmap bitmap, String path) {
		// Returns false when the file cannot be opened or the image cannot be written; the stream
		// is closed in finally either way.
		boolean result = true;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
			// PNG is lossless, so the quality value of 100 is ignored; compress reports false when
			// it cannot write the image, and that false becomes the result.
			result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} catch (FileNotFoundException e) {
			Logger.e(TAG, e);
			result = false;
		} finally {
			IOUtil.close(fos);
		}
		return result;
	}

	/**
	 * Expects options already filled by a bounds-only decode. The factor is the smaller of the two
	 * rounded ratios, so both sides stay near or above the request: 4000x3000 with a 1000x1000
	 * request gives ratios 4 and 3, and the result is 3, which decodes to about 1333x1000.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {

			final int widthRatio = Math.round((float) width / (float) reqWidth);
			final int heightRatio = Math.round((float) height / (float) reqHeight);

			inSampleSize = widthRatio < heightRatio ? widthRatio : heightRatio;
		}
		return inSampleSize;
	}

	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {

		final BitmapFactory.Options options = new BitmapFactory.Options();
		// In bounds-only mode decodeResource allocates no pixels; it only writes outWidth and
		// outHeight into options.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);

		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// This flag must be cleared, or the second decode would also return only bounds and no
		// bitmap.
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	/**
	 * Logs each failed Glide load with its model, target and exception. Both callbacks return
	 * false, so Glide still carries out its own default handling of the target.
	 */
	private static class GlideListener implements RequestListener {

		@Override
		public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
			Log.e(TAG, "model: " + model + "target: " + target + "isFirstResource: " + isFirstResource + "GlideException: " + e);
			return false;
		}

		@Override
		public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
			return false;
		}
	}

}
