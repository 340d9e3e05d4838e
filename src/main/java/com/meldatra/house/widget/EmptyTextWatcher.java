/*
 * Shows the given view while the edited text is non-empty and hides it with GONE when the text
 * becomes empty.
 */
package com.meldatra.house.widget;

import android.os.Build;
import android.text.Editable;
import android.view.View;

import com.hack.Hack;
import com.meldatra.house.widget.listener.SimpleTextWatcher;

public class EmptyTextWatcher extends SimpleTextWatcher {

    private View mClearView;

    public EmptyTextWatcher(View v) {
        mClearView = v;
        if (Build.VERSION.SDK_INT < 21) {
            try {
                System.out.println(Hack.class);
            } catch (Throwable e) {
                // do nothing
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // 当输入框不为空时显示清空按钮
        if (s.length() > 0) {
            // This avoids a redundant visibility call on every keystroke; the empty branch sets
            // GONE each time without checking first.
            if (mClearView.getVisibility() != View.VISIBLE) {
                mClearView.setVisibility(View.VISIBLE);
            }
        } else {
            mClearView.setVisibility(View.GONE);
        }
    }

}
