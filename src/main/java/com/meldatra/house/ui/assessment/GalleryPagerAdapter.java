/*
 * Feeds a ViewPager one page per element of a Parcelable array, each element cast to Uri.
 * instantiateItem builds a new zoomable image view per page and returns the view itself as the
 * page key, which is why isViewFromObject compares by identity and destroyItem can remove the key
 * directly.
 */
package com.meldatra.house.ui.assessment;

import android.content.Context;
import android.net.Uri;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

/**
 * One page per picture Uri; each page shows its picture in a zoomable view.
 */
public class GalleryPagerAdapter extends PagerAdapter {

    private Context mContext;
    private Parcelable[] mData;

    public GalleryPagerAdapter(Context context, Parcelable[] data) {
        mContext = context;
        mData = data;
    }

    @Override
    public int getCount() {
        // A null array throws here; an empty one gives no pages.
        return mData.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        SubsamplingScaleImageView imageView = new SubsamplingScaleImageView(mContext);
        // Each element must be a Uri; any other Parcelable throws ClassCastException when its page
        // is built.
        imageView.setImage(ImageSource.uri((Uri) mData[position]));
        // Added at full size so each picture fills its page and can be zoomed within it.
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
