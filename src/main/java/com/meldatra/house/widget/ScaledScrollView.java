/*
 * Scroll view that sizes its height to its content within fixed bounds. onMeasure lets the
 * ScrollView measure normally, then clamps the first child's measured height between a minimum and
 * a maximum read once at construction.
 */
package com.meldatra.house.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.meldatra.house.R;

/**
 * 可根据内容自适应高度的ScrollView
 */
public class ScaledScrollView extends ScrollView {

    private int mMaxHeight;
    private int mMinHeight;

    public ScaledScrollView(Context context) {
        super(context);
        init();
    }

    public ScaledScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScaledScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        // Both bounds come from dimension resources and are truncated to whole pixels.
        mMinHeight = (int) this.getContext().getResources().getDimension(R.dimen.dimen_8_dip);
        mMaxHeight = (int) this.getContext().getResources().getDimension(R.dimen.dimen_190_dip);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Needs at least one child, since getChildAt(0) is read unchecked. If the bounds resolve
        // to 8 and 190 pixels, a 120-pixel child keeps 120, a 400-pixel child is capped at 190 and
        // a 0-pixel child is raised to 8.
        int height = getChildAt(0).getMeasuredHeight();
        if (height <= mMinHeight){
            height = MeasureSpec.makeMeasureSpec(mMinHeight, MeasureSpec.EXACTLY);
        }else if (height >= mMaxHeight){
            height = MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.EXACTLY);
        }else {
            height = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        // The width spec is passed on as given, and the clamped height goes in as an EXACTLY
        // measure spec.
        setMeasuredDimension(widthMeasureSpec, height);
    }
}
