/*
 * Subclasses AppCompatTextView without adding behaviour. Its three constructors pass their
 * arguments straight to the superclass.
 */
package com.meldatra.house.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * The app's base text view.
 */
public class SydTextView extends AppCompatTextView {

    public SydTextView(Context context) {
        super(context);
    }

    /**
     * Layout inflation calls this form.
     */
    public SydTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SydTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
