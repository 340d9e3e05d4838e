/*
 * Builds an AlertDialog whose title and message appear in a custom inflated layout instead of the
 * platform title area. The setTitle and setMessage overrides only record text. create() then
 * pushes that text into the two TextViews, hides whichever is empty and adjusts margins before the
 * platform builds the dialog. The button setters tint String labels with a colour resource and
 * pass them on to the stock builder. Text and buttons can be set in any order, but the layout is
 * only filled when create() runs.
 */
package com.meldatra.house.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldatra.house.R;

public class HintDialogBuilder extends AlertDialog.Builder {

    /**
     * Held until create(); null or empty text means the matching view is hidden.
     */
    private CharSequence title;
    private CharSequence message;

    public static final String TAG = HintDialogBuilder.class.getSimpleName();
    /**
     * Looked up once in the constructor so that create() can fill them later.
     */
    private final TextView mTitleView;
    private final TextView mMessageView;

    public HintDialogBuilder(Context context) {
        super(context, AlertDialog.THEME_HOLO_LIGHT);
        // Inflated without a parent and installed as the dialog's view, so the title and message
        // shown are these views, not the builder's own title.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_base_layout, null);
        setView(dialogView);
        mTitleView = dialogView.findViewById(R.id.title);
        mMessageView = dialogView.findViewById(R.id.message);
    }

    @Override
    public AlertDialog.Builder setTitle(CharSequence title) {
        // Stored as a plain String, so any spans on the input are dropped, and a null title throws
        // here. super.setTitle is not called, so the text reaches only the custom view.
        this.title = title.toString();
        return this;
    }

    @Override
    public AlertDialog.Builder setTitle(int titleId) {
        this.title = this.getContext().getResources().getString(titleId);
        return this;
    }

    @Override
    public AlertDialog.Builder setMessage(CharSequence message) {
        this.message = message.toString();
        return this;
    }

    @Override
    public AlertDialog.Builder setMessage(int messageId) {
        this.message = this.getContext().getResources().getString(messageId);
        return this;
    }

    @Override
    public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        // Only String labels are tinted; any other CharSequence, such as an existing
        // SpannableString, passes through unchanged. The span covers the whole label: "OK" is
        // coloured over indices 0 to 2.
        if (text instanceof String) {
            SpannableString spannableString = new SpannableString(text);
            //设置色彩
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(this.getContext().getResources().getColor(R.color.main_blue));
            spannableString.setSpan(colorSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text = spannableString;
        }
        return super.setPositiveButton(text, listener);
    }

    @Override
    public AlertDialog.Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        // Resolves the resource to a String and routes it through the CharSequence overload above,
        // so resource labels are tinted too.
        return this.setPositiveButton(this.getContext().getResources().getString(textId), listener);
    }

    @Override
    public AlertDialog.Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        // Same handling as the positive button, but with the third_text colour.
        if (text instanceof String) {
            SpannableString spannableString = new SpannableString(text);
            //设置色彩
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(this.getContext().getResources().getColor(R.color.third_text));
            spannableString.setSpan(colorSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            text = spannableString;
        }
        return super.setNegativeButton(text, listener);
    }

    @Override
    public AlertDialog.Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        return this.setNegativeButton(this.getContext().getResources().getString(textId), listener);
    }

    @Override
    public AlertDialog create() {
        // The views are filled before updateLocation reads title and message, and all of this
        // happens before super.create() builds the dialog.
        updateViewStatus(mTitleView, title);
        updateViewStatus(mMessageView, message);
        updateLocation();
        return super.create();
    }

    /**
     * 更新布局位置
     */
    private void updateLocation(){
        // Edits the existing layout params in place. With only a message, its top margin is
        // zeroed; with only a title, the title gains a dimen_27_dip bottom margin. With both or
        // neither, the layout's own margins stay.
        if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(message)){
            ViewGroup.MarginLayoutParams llp = (ViewGroup.MarginLayoutParams) mMessageView.getLayoutParams();
            llp.topMargin = 0;
        }else if (!TextUtils.isEmpty(title) && TextUtils.isEmpty(message)){
            ViewGroup.MarginLayoutParams llp = (ViewGroup.MarginLayoutParams) mTitleView.getLayoutParams();
            llp.bottomMargin = getContext().getResources().getDimensionPixelOffset(R.dimen.dimen_27_dip);
        }
    }


    /**
     * 通知TextView更新状态
     */
    public void updateViewStatus(TextView tv, CharSequence content){
        // Null or empty text collapses the view with GONE so it takes no space; otherwise the text
        // replaces any earlier content.
        if (TextUtils.isEmpty(content)){
            tv.setVisibility(View.GONE);
        }else{
            tv.setVisibility(View.VISIBLE);
            tv.setText(content);
        }
    }
}
