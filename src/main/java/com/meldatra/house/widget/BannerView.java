/*
 * Shows a list of image paths as ViewPager pages and moves forward one page every three seconds,
 * wrapping from the last page to the first. loadImages copies the paths into the shared list,
 * tells the adapter to rebuild its pages and (re)posts a runnable that reposts itself; onDestroy
 * removes that runnable. The inner adapter builds one ImageView per page, hands it to the caller's
 * loader and sends taps to the click listener, while page changes go to the selection listener.
 */
package com.meldatra.house.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through banner images, moving on by itself every few seconds until onDestroy.
 */
public class BannerView extends ViewPager {

    /**
     * Milliseconds, as postDelayed expects.
     */
    private static final long AUTO_SCROLL_INTERVAL = 3000;

    public interface OnBannerSelectedListener {
        void onBannerSelected(int position);
    }

    public interface OnBannerClickListener {
        void onBannerClick(int position);
    }

    public interface ImageLoader {
        void loadImage(String path, ImageView view);
    }

    private final List<String> mImages = new ArrayList<>();
    private ImageLoader mImageLoader;
    private OnBannerSelectedListener mSelectedListener;
    private OnBannerClickListener mClickListener;

    /**
     * Each run reposts itself, so once posted it keeps running until removeCallbacks. With zero or
     * one image it only reposts. Example with three images: from item 2, (2 + 1) % 3 = 0 wraps
     * back to the first page.
     */
    private final Runnable mAutoScroll = new Runnable() {
        @Override
        public void run() {
            if (mImages.size() > 1) {
                setCurrentItem((getCurrentItem() + 1) % mImages.size());
            }
            postDelayed(this, AUTO_SCROLL_INTERVAL);
        }
    };

    public BannerView(Context context) {
        this(context, null);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The adapter reads mImages, which stays empty until loadImages, so no page is built
        // before then.
        setAdapter(new BannerAdapter());
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (mSelectedListener != null) {
                    mSelectedListener.onBannerSelected(position);
                }
            }
        });
    }

    public void setOnBannerSelectedListener(OnBannerSelectedListener listener) {
        mSelectedListener = listener;
    }

    public void setOnBannerClickListener(OnBannerClickListener listener) {
        mClickListener = listener;
    }

    public int getPosition() {
        return getCurrentItem();
    }

    /**
     * Shows these images, each loaded into its page by the loader, and starts moving on.
     */
    public void loadImages(List<String> images, ImageLoader loader) {
        // The paths are copied into this view's own list, so later changes to the caller's list do
        // not reach the pager.
        mImages.clear();
        mImages.addAll(images);
        mImageLoader = loader;
        getAdapter().notifyDataSetChanged();
        // Removing the runnable first keeps repeated calls from stacking several runnables that
        // would each advance the page.
        removeCallbacks(mAutoScroll);
        postDelayed(mAutoScroll, AUTO_SCROLL_INTERVAL);
    }

    /**
     * Stops moving on.
     */
    public void onDestroy() {
        removeCallbacks(mAutoScroll);
    }

    private class BannerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its ImageView itself.
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager destroy and rebuild every page on
            // notifyDataSetChanged, so new paths load and each click listener captures a current
            // position.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mClickListener != null) {
                        mClickListener.onBannerClick(position);
                    }
                }
            });
            container.addView(imageView);
            // Pages exist only after loadImages has set the loader, because the count is zero
            // before then.
            mImageLoader.loadImage(mImages.get(position), imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
