/*
 * Shows a title and a scrollable explanation in a dialog fragment with one button that closes it.
 * The text is handed in through setDialogInfo and copied into the views only when onCreateDialog
 * builds the dialog, so it must be set before the fragment is shown. onSaveInstanceState stores
 * both strings so that a recreated fragment can restore them.
 */
package com.meldatra.house.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.meldatra.house.R;

public class IntroduceTipDialog extends DialogFragment {

    private Button mBtnKnown;
    /** 可滚动的内容区域 */
    private ScaledScrollView mScrollView;

    /** 说明项标题 */
    private TextView mTitle;
    /** 说明文本 */
    private TextView mContent;

    private String mTitleStr;
    private String mContentStr;

    /**
     * Returns a bare fragment with no arguments; its text comes only from setDialogInfo.
     */
    public static IntroduceTipDialog newInstances(){
        IntroduceTipDialog dialog = new IntroduceTipDialog();
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After recreation, the saved strings fill the fields, which are null in the new instance.
        if (savedInstanceState != null) {
            mTitleStr = savedInstanceState.getString("title");
            mContentStr = savedInstanceState.getString("content");
        }
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_introduce_tip);

        mScrollView = dialog.findViewById(R.id.scroll);
        mScrollView.setVerticalFadingEdgeEnabled(true);
        // The fading edge length comes from dimen_35_dip, truncated to whole pixels by the cast.
        mScrollView.setFadingEdgeLength((int) getActivity().getResources().getDimension(R.dimen.dimen_35_dip));

        mTitle = dialog.findViewById(R.id.title);
        mContent = dialog.findViewById(R.id.content);

        mBtnKnown = dialog.findViewById(R.id.btn_known);
        mBtnKnown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // A null string leaves its view empty.
        mTitle.setText(mTitleStr);
        mContent.setText(mContentStr);

        return dialog;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", mTitleStr);
        outState.putString("content", mContentStr);
    }

    /**
     * Changes made after the dialog exists are not shown until onCreateDialog runs again.
     */
    public void setDialogInfo(String title, String message){
        mTitleStr = title;
        mContentStr = message;
    }
}
