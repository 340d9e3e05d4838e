/*
 * Holds a toast's text and a duration that defaults to short, then shows the toast with
 * GeneralInfoHelper's context, so callers need no context of their own.
 */
package com.meldatra.house.utils;

import android.widget.Toast;

/**
 * Shows a toast with the application context.
 */
public class ToastBuilder {
    private CharSequence mText;
    private int mDuration = Toast.LENGTH_SHORT;

    public ToastBuilder(CharSequence text) {
        mText = text;
    }

    public ToastBuilder setDuration(int duration) {
        mDuration = duration;
        return this;
    }

    public void show() {
        Toast.makeText(GeneralInfoHelper.getContext(), mText, mDuration).show();
    }
}
