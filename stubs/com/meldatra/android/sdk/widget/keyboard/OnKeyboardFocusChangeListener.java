// Stand-in for the maker's secure-keyboard SDK: focus listeners that show the keyboard for a field and hide it when the field loses focus.
package com.meldatra.android.sdk.widget.keyboard;

import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.EditText;

import java.util.Arrays;

public class OnKeyboardFocusChangeListener implements View.OnFocusChangeListener {

    /** The ID-card keyboard: digits and X. */
    public static final int TYPE_ID_CARD = 4;

    private final KeyboardUtil mKeyboardUtil;
    private final EditText mEditText;

    private OnKeyboardFocusChangeListener(KeyboardUtil keyboardUtil, EditText editText) {
        mKeyboardUtil = keyboardUtil;
        mEditText = editText;
    }

    public static View.OnFocusChangeListener getNormalListener(KeyboardUtil keyboardUtil, EditText editText) {
        return new OnKeyboardFocusChangeListener(keyboardUtil, editText);
    }

    public static View.OnFocusChangeListener getSpecialListener(KeyboardUtil keyboardUtil, EditText editText, int type) {
        if (type == TYPE_ID_CARD) {
            InputFilter[] filters = editText.getFilters();
            filters = Arrays.copyOf(filters, filters.length + 2);
            filters[filters.length - 2] = new InputFilter.AllCaps();
            filters[filters.length - 1] = DigitsKeyListener.getInstance("0123456789X");
            editText.setFilters(filters);
        }
        return new OnKeyboardFocusChangeListener(keyboardUtil, editText);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            mKeyboardUtil.showKeyboard(mEditText);
        } else {
            mKeyboardUtil.hideKeyboard();
        }
    }
}
