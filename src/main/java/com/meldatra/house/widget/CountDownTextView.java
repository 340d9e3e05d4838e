/*
 * A text view that counts down whole seconds by animating a float property named "time" from the
 * duration in seconds to zero with an ObjectAnimator, which calls setTime on every frame. setTime
 * rounds the value up and either writes it into the text through mFormatTime or hands it to an
 * OnTimeChangeListener. The view disables itself when the animation starts, then re-enables itself
 * and shows a fixed text when it ends. An update listener mirrors the animated value into mTime,
 * and saved state pairs that value with the wall-clock time so that a restore resumes with the
 * elapsed time subtracted.
 */
package com.meldatra.house.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.hack.Hack;

public class CountDownTextView extends AppCompatTextView implements Animator.AnimatorListener {

    /**
     * The running animator, or null before the first start and after cancelAnim.
     */
    private ObjectAnimator mAnim;
    /**
     * Remaining seconds as a float, refreshed every frame and reset to 0 by cancelAnim; 0 tells
     * onRestoreInstanceState that nothing needs resuming.
     */
    private float mTime;
    /**
     * Format string with one %s that receives the whole seconds; the default turns 45 into "45s".
     */
    private String mFormatTime = "%ss";

    private OnTimeChangeListener mListener;

    public CountDownTextView(Context context) {
        this(context, null);
    }

    public CountDownTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountDownTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (Build.VERSION.SDK_INT < 21) {
            try {
                System.out.println(Hack.class);
            } catch (Throwable e) {
                // do nothing
            }
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable state = super.onSaveInstanceState();

        // The save time in wall-clock millis travels with the remaining seconds, so the restore
        // can subtract the time that passed in between.
        return new CountDownSaveState(state, System.currentTimeMillis(), mTime);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast relies on the state coming from onSaveInstanceState above; any other Parcelable
        // throws ClassCastException.
        CountDownSaveState countDownSaveState = (CountDownSaveState) state;
        super.onRestoreInstanceState(countDownSaveState.getSuperState());
        float time = countDownSaveState.getTime();
        if (time > 0) {
            mTime = time;
            long current = System.currentTimeMillis();
            long savedTime = countDownSaveState.getSaveTime();
            // Example: 30.0 s were left at save and the restore happens 12000 ms later, so 30000 -
            // 12000 = 18000 ms and the countdown restarts for 18 s; after more than 30 s the value
            // goes negative and the finished state is shown directly.
            long remainingTime = current - savedTime;
            remainingTime = (long) (mTime * 1000 - remainingTime);
            if (remainingTime < 0) {
                setEnabled(true);
                setText("\u91cd\u65b0\u83b7\u53d6");
            } else {
                startTime(remainingTime);
            }
        }
    }

    public void setListener(OnTimeChangeListener listener) {
        mListener = listener;
    }

    /**
     * Called by the animator through reflection for the "time" property. Math.ceil makes 59.2 show
     * 60 and 0.3 show 1, so 0 appears only at the very end.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void setTime(float time) {
        int second = (int) Math.ceil(time);
        if (mListener == null) {
            // Frames arrive many times per second, so the text is set only when the rounded second
            // actually changes.
            if (!getText().toString().equals(String.format(mFormatTime, second))) {
                setText(String.format(mFormatTime, second));
            }
        } else {
            // When a listener is present, the view's own text is left alone and only the second
            // count is passed on.
            mListener.setTime(second);
        }
    }

    /**
     * Animator.cancel also fires onAnimationEnd, so the view is re-enabled and shows the end text;
     * clearing mTime stops a later save from resuming the countdown.
     */
    public void cancelAnim() {
        if (mAnim != null) {
            mAnim.cancel();
            mAnim = null;
            mTime = 0;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the animator from driving a view that is no longer attached to a window.
        cancelAnim();
    }

    public void setFormatTime(String formatTime) {
        mFormatTime = formatTime;
    }

    /**
     * duration is in milliseconds, and the animated value runs from duration/1000 seconds down to
     * 0; the linear interpolator makes the seconds fall at a steady rate instead of the default
     * eased curve.
     */
    public void startTime(long duration) {
        mAnim = ObjectAnimator.ofFloat(CountDownTextView.this, "time", duration / 1000f, 0f)
                .setDuration(duration);
        mAnim.setInterpolator(new LinearInterpolator());
        mAnim.addListener(this);
        mAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            {
                if (Build.VERSION.SDK_INT < 21) {
                    try {
                        System.out.println(Hack.class);
                    } catch (Throwable e) {
                        // do nothing
                    }
                }
            }

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Keeps mTime current so that onSaveInstanceState records the seconds still left.
                mTime = (float) animation.getAnimatedValue();
            }
        });
        mAnim.start();
    }

    public void startTime() {
        // Default countdown of 60 seconds.
        startTime(60 * 1000);
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // The view stays disabled for the whole countdown, so it does not respond to clicks while
        // counting.
        setEnabled(false);
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Runs both on natural completion and after cancel, replacing the count with a fixed text.
        setEnabled(true);
        setText("\u91cd\u65b0\u83b7\u53d6");
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    /**
     * Receives the rounded-up seconds in place of the view formatting its own text.
     */
    public interface OnTimeChangeListener {

        void setTime(int time);
    }

    /**
     * Carries the wall-clock save time and the remaining seconds along with the superclass's saved
     * state.
     */
    private static class CountDownSaveState extends View.BaseSavedState {

        public static final Parcelable.Creator<CountDownSaveState> CREATOR = new Parcelable.Creator<CountDownSaveState>() {

            {
                if (Build.VERSION.SDK_INT < 21) {
                    try {
                        System.out.println(Hack.class);
                    } catch (Throwable e) {
                        // do nothing
                    }
                }
            }

            @Override
            public CountDownSaveState createFromParcel(Parcel source) {
                return new CountDownSaveState(source);
            }

            @Override
            public CountDownSaveState[] newArray(int size) {
                return new CountDownSaveState[size];
            }
        };

        private final long mSaveTime;
        private final float mTime;

        CountDownSaveState(Parcelable superState, long saveTime, float time) {
            super(superState);
            mSaveTime = saveTime;
            mTime = time;
            if (Build.VERSION.SDK_INT < 21) {
                try {
                    System.out.println(Hack.class);
                } catch (Throwable e) {
                    // do nothing
                }
            }
        }

        /**
         * The reads must stay in the same order as in writeToParcel: first the long, then the
         * float.
         */
        CountDownSaveState(Parcel source) {
            super(source);
            mSaveTime = source.readLong();
            mTime = source.readFloat();
        }

        long getSaveTime() {
            return mSaveTime;
        }

        float getTime() {
            return mTime;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeLong(mSaveTime);
            dest.writeFloat(mTime);
        }
    }

}
