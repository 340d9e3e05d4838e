/*
 * Shows a non-cancelable update prompt whose title, description and version name callers fill in
 * through setters after construction. The constructor wires both buttons to onClick, which sends
 * the minor button to onCancel and the major button to onUpdate on the listener set last. Callers
 * also choose which buttons and whether the ignore row are shown, whether the update button is
 * enabled, and can watch the ignore checkbox.
 */
package com.meldatra.house.component.update;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.meldatra.house.R;
import com.meldatra.house.utils.UiHelper;

class UpdateDialog extends Dialog implements View.OnClickListener {
    private final TextView mVersionName;
    private final View mUpdateMinor;
    private final View mUpdateMajor;
    private final CheckBox mIgnoreCheckBox;
    private TextView mTitleTextView;
    private TextView mUpdateDescTextView;
    private View mIgnoreLayout;
    private OnUpdateDialogClickListener mOnUpdateDialogClickListener;

    UpdateDialog(@NonNull Context context) {
        super(context, R.style.CustomCenterDialog);
        // Back presses and outside touches cannot close the dialog, so closing it depends on the
        // buttons wired below.
        setCancelable(false);
        setContentView(R.layout.dialog_update);
        int dimen = getContext().getResources().getDimensionPixelSize(R.dimen.dimen_3_dip);
        findViewById(R.id.content_layout).setBackground(UiHelper.getShapeDrawable(Color.WHITE, 0, 0, dimen, dimen));
        mIgnoreLayout = findViewById(R.id.ignore_layout);
        mIgnoreCheckBox = findViewById(R.id.ignore_checkBox);
        mTitleTextView = findViewById(R.id.title);
        mUpdateDescTextView = findViewById(R.id.update_desc);
        mVersionName = findViewById(R.id.version_name);
        mUpdateMinor = findViewById(R.id.update_minor);
        mUpdateMajor = findViewById(R.id.update_major);
        mUpdateMinor.setOnClickListener(this);
        mUpdateMajor.setOnClickListener(this);
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE and applies it to the
     * whole ignore row, checkbox included.
     */
    void setIgnoreVisibility(int visibility) {
        mIgnoreLayout.setVisibility(visibility);
    }

    void setOnIgnoreCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        mIgnoreCheckBox.setOnCheckedChangeListener(listener);
    }

    void setMajorEnable(boolean majorEnable) {
        mUpdateMajor.setEnabled(majorEnable);
    }

    void setUpdateTitle(String title) {
        mTitleTextView.setText(title);
    }

    void setUpdateContent(String desc) {
        mUpdateDescTextView.setText(desc);
    }

    void setVersionName(String versionName) {
        mVersionName.setText(versionName);
    }

    /**
     * canCancel shows or removes the minor button, and visiblePositive does the same for the major
     * button independently. For example, canCancel false with visiblePositive true leaves one
     * update button at the 125dip width.
     */
    void setButtonVisible(boolean canCancel, boolean visiblePositive) {
        mUpdateMinor.setVisibility(canCancel ? View.VISIBLE : View.GONE);

        // Without the cancel button the update button gets a fixed wider width
        if (!canCancel) {
            ViewGroup.LayoutParams layoutParams = mUpdateMajor.getLayoutParams();
            layoutParams.width = getContext().getResources().getDimensionPixelSize(R.dimen.dimen_125_dip);
            // The params are set again so that the view lays itself out with the changed width.
            mUpdateMajor.setLayoutParams(layoutParams);
        }

        mUpdateMajor.setVisibility(visiblePositive ? View.VISIBLE : View.GONE);

    }

    void setOnUpdateDialogClickListener(OnUpdateDialogClickListener onUpdateDialogClickListener) {
        mOnUpdateDialogClickListener = onUpdateDialogClickListener;
    }

    @Override
    public void onClick(View v) {
        // Dispatch goes by view id, so only the two buttons registered in the constructor reach a
        // branch. The dialog never dismisses itself here: closing it is left to the listener, and
        // with no listener a click does nothing.
        switch (v.getId()) {
            case R.id.update_minor: {
                if(mOnUpdateDialogClickListener != null) {
                    mOnUpdateDialogClickListener.onCancel();
                }
                break;
            }
            case R.id.update_major: {
                if(mOnUpdateDialogClickListener != null) {
                    mOnUpdateDialogClickListener.onUpdate();
                }
                break;
            }
        }
    }

    /**
     * Receives the two button actions; neither is called unless a listener was set before the
     * click.
     */
    interface OnUpdateDialogClickListener {
        void onUpdate();
        void onCancel();
    }

}
