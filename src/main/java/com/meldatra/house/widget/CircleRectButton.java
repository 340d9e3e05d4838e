/*
 * Builds a pill-shaped, centred, clickable text button whose background is rebuilt whenever its
 * measured height changes, with a corner radius of half that height. The constructor reads the
 * button type and two colour lists from XML attributes, falling back to white fill and black line.
 * For each pressed/enabled state, getShapeDrawable builds a rounded shape in the colour that state
 * resolves to. Type 0 draws a 1dp outline in the line colour, and type 1 fills with the button
 * colour. From API 21 the state list sits inside a ripple clipped to a matching rounded mask.
 */
package com.meldatra.house.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;

import com.hack.Hack;
import com.meldatra.house.R;
import com.meldatra.house.utils.UiHelper;

public class CircleRectButton extends SydTextView {
    /**
     * Only 0 (outline) and 1 (fill) are handled; any other value from XML yields shapes with
     * neither stroke nor fill.
     */
    private int mType = TYPE_MINOR;
    private ColorStateList mColor;
    private ColorStateList mLineColor;
    private Resources mResources;

    private static final int TYPE_MINOR = 0;
    private static final int TYPE_MAJOR = 1;

    /**
     * Starts at 0, so the first non-zero measurement triggers the first background build; it is
     * also the source of every corner radius.
     */
    private int mHeight;


    public CircleRectButton(Context context) {
        this(context, null);
        // Reference to the Hack class on pre-Lollipop devices
        if (Build.VERSION.SDK_INT < 21) {
            try {
                // Runs only through this one-argument constructor. Printing the class literal
                // refers to the class, and any Throwable, such as a linkage error, is swallowed so
                // construction still finishes.
                System.out.println(Hack.class);
            } catch (Throwable ex) {
            }
        }
    }

    public CircleRectButton(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleRectButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mResources = context.getResources();
        // Drops any styled background so nothing shows until onMeasure builds the pill.
        setBackground(null);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleRectButton);
        mType = a.getInt(R.styleable.CircleRectButton_buttonType, TYPE_MINOR);

        ColorStateList buttonColor = a.getColorStateList(R.styleable.CircleRectButton_buttonColor);
        if (buttonColor == null) {
            buttonColor = ColorStateList.valueOf(Color.WHITE);
        }
        // The fallbacks keep mColor and mLineColor non-null, which getShapeDrawable and
        // getMaskDrawable dereference without checks.
        setButtonColor(buttonColor);
        ColorStateList lineColor = a.getColorStateList(R.styleable.CircleRectButton_lineColor);
        if (lineColor == null) {
            lineColor = ColorStateList.valueOf(Color.BLACK);
        }
        setLineColor(lineColor);
        a.recycle();
        setGravity(Gravity.CENTER);
        setClickable(true);
    }

    public void setButtonColor(@ColorInt int color) {
        mColor = ColorStateList.valueOf(color);
        invalidate();
    }

    public void setButtonColor(ColorStateList color) {
        mColor = color;
        invalidate();
    }

    public void setLineColor(@ColorInt int color) {
        mLineColor = ColorStateList.valueOf(color);
        invalidate();
    }

    public void setLineColor(ColorStateList color) {
        mLineColor = color;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width changes alone never rebuild, because the radius depends only on height. For
        // example, a height of 96px gives a radius of 48px, so both ends are fully round.
        if (mHeight != getMeasuredHeight()) {
            mHeight = getMeasuredHeight();
            setBackgroundDrawable();
        }
    }

    private void setBackgroundDrawable() {
        if (Build.VERSION.SDK_INT >= 21) {
            // The mask drawable limits the ripple to the same rounded outline as the button.
            RippleDrawable rippleDrawable = new RippleDrawable(UiHelper.getColorControlHighlight(getContext()), getStateListDrawable(), getMaskDrawable(mHeight / 2.0F));
           setBackground(rippleDrawable);
        } else {
            setBackground(getStateListDrawable());
        }
    }


    private StateListDrawable getStateListDrawable() {

        Drawable drawableNormal = getShapeDrawable(new int[]{-android.R.attr.state_pressed, android.R.attr.state_enabled}, mHeight / 2.0F);
        Drawable drawablePressed;
        Drawable drawableDisable = getShapeDrawable(new int[]{-android.R.attr.state_enabled}, mHeight / 2.0F);
        StateListDrawable stateListDrawable = new StateListDrawable();
        if (Build.VERSION.SDK_INT < 21) {
            // Below API 21 the pressed entry reuses the normal drawable, so pressing shows no
            // colour change there.
            drawablePressed = drawableNormal;
        } else {
            drawablePressed = getShapeDrawable(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, mHeight / 2.0F);
        }
        // The three state sets are disjoint on pressed and enabled. The disabled entry matches
        // whether or not the view is pressed.
        stateListDrawable.addState(new int[]{-android.R.attr.state_pressed, android.R.attr.state_enabled}, drawableNormal);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, drawablePressed);
        stateListDrawable.addState(new int[]{-android.R.attr.state_enabled}, drawableDisable);
        return stateListDrawable;
    }

    private Drawable getShapeDrawable(int[] stateSet, float radius) {
        GradientDrawable mask = new GradientDrawable();
        DrawableCompat.wrap(mask);
        mask.setCornerRadius(radius);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        if (mType == TYPE_MINOR) {
            // The value is truncated to an int: a density of 1.5 gives a 1px stroke, and 3.0 gives
            // 3px.
            int widthPixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);
            // main_orange is used only when the line colour list has no entry matching this state
            // set.
            mask.setStroke(widthPixel, mLineColor.getColorForState(stateSet, mResources.getColor(R.color.main_orange)));
        } else if (mType == TYPE_MAJOR) {
            mask.setColor(mColor.getColorForState(stateSet, mResources.getColor(R.color.main_orange)));
        }
        return mask;
    }


    private Drawable getMaskDrawable(float radius) {
        // Eight values give an x and y radius for each of the four corners, all equal for a
        // round-ended pill.
        float[] outerRadii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
        RoundRectShape roundRectShape = new RoundRectShape(outerRadii, null, null);
        ShapeDrawable mask = new ShapeDrawable(roundRectShape);
        Paint paint = mask.getPaint();
        // The mask is painted with the line colour resolved for the pressed, enabled state, with
        // main_orange_pressed as the fallback.
        paint.setColor(mLineColor.getColorForState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, mResources.getColor(R.color.main_orange_pressed)));
        return mask;
    }
}
