/*
 * Lays out an EditText that fills the row and a delete icon after it, in one horizontal line. The
 * constructor copies textSize, hint, maxLength and inputType from this view's attributes onto the
 * inner field. It then builds a watcher on the clear icon and attaches it through setShowClear,
 * which also detaches it and hides the icon. Text, listeners and the enabled state are forwarded
 * to the inner field.
 */
package com.meldatra.house.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * An input field with a clear button that shows while it holds text. The field takes the
 * textSize, hint, maxLength and inputType given to this view.
 */
public class ClearableEditText extends LinearLayout {

    /** Sorted by attribute id, as obtainStyledAttributes needs. */
    private static final int[] ATTRS = {android.R.attr.textSize, android.R.attr.hint, android.R.attr.maxLength,
            android.R.attr.inputType};

    private final EditText mEditText;
    private final ImageView mClearView;
    private final EmptyTextWatcher mClearWatcher;
    /**
     * Starts false, so the setShowClear(true) call at the end of the constructor is not skipped by
     * its equality check.
     */
    private boolean mShowClear;

    public ClearableEditText(Context context) {
        this(context, null);
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mEditText = new AppCompatEditText(context);
        // Drops the field's own background, so only this layout's background shows.
        mEditText.setBackground(null);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        if (a.hasValue(0)) {
            // getDimensionPixelSize already converts sp or dp to pixels, so the size is set in px
            // to avoid scaling it a second time.
            mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimensionPixelSize(0, 0));
        }
        // getText gives null when no hint is set, which leaves the field without a hint.
        mEditText.setHint(a.getText(1));
        // A -1 default means no maxLength was given. setFilters replaces the field's filter list;
        // maxLength 11, for example, keeps at most 11 characters.
        int maxLength = a.getInt(2, -1);
        if (maxLength >= 0) {
            mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        if (a.hasValue(3)) {
            mEditText.setInputType(a.getInt(3, 0));
        }
        a.recycle();
        // Zero width with weight 1 gives the field all the width the clear icon leaves over.
        addView(mEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mClearView = new AppCompatImageView(context);
        mClearView.setImageResource(android.R.drawable.ic_delete);
        mClearView.setContentDescription("清除");
        mClearView.setVisibility(GONE);
        mClearView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text goes through the field's watchers, including the clear
                // watcher and any added through addTextChangedListener.
                mEditText.setText("");
            }
        });
        addView(mClearView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mClearWatcher = new EmptyTextWatcher(mClearView);
        setShowClear(true);
    }

    public EditText getInputEditText() {
        return mEditText;
    }

    public Editable getText() {
        return mEditText.getText();
    }

    public void setText(CharSequence text) {
        mEditText.setText(text);
    }

    public void addTextChangedListener(TextWatcher watcher) {
        mEditText.addTextChangedListener(watcher);
    }

    public void setEditTextOnFocusChangeListener(OnFocusChangeListener listener) {
        mEditText.setOnFocusChangeListener(listener);
    }

    /**
     * Whether the clear button shows while the field holds text.
     */
    public void setShowClear(boolean showClear) {
        // Also keeps the same watcher from being added twice.
        if (showClear == mShowClear) {
            return;
        }
        mShowClear = showClear;
        if (showClear) {
            mEditText.addTextChangedListener(mClearWatcher);
            // Runs the watcher once on the text already present, so that text is handled now and
            // not only after the next edit.
            mClearWatcher.afterTextChanged(mEditText.getText());
        } else {
            mEditText.removeTextChangedListener(mClearWatcher);
            // Hidden here, because after removal no watcher changes the icon any more.
            mClearView.setVisibility(GONE);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // A LinearLayout does not pass its enabled state on to its children, so both children are
        // set by hand.
        super.setEnabled(enabled);
        mEditText.setEnabled(enabled);
        mClearView.setEnabled(enabled);
    }
}
