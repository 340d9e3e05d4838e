// Stand-in for the maker's secure-keyboard SDK: the system soft keyboard stands in for the secure keyboard.
package com.meldatra.android.sdk.widget.keyboard;

import android.app.Activity;
import android.content.Context;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardUtil {

    private final InputMethodManager mInputMethodManager;
    private EditText mEditText;

    public KeyboardUtil(Activity activity, Window window, int softInputMode) {
        mInputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        window.setSoftInputMode(softInputMode);
    }

    void showKeyboard(EditText editText) {
        mEditText = editText;
        mInputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Hides the keyboard; true when it was showing.
     */
    public boolean hideKeyboard() {
        if (mEditText == null) {
            return false;
        }
        mInputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        mEditText = null;
        return true;
    }
}
