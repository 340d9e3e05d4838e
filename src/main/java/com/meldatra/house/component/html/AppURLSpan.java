/*
 * A clickable text span that carries an IntentEntity. Its underline follows the entity's flag, and
 * a tap passes the entity, with the tapped view's context, to AppHelper.startActivity. It is also
 * parcelable and writes only the entity, so the span and its target can be rebuilt from a Parcel.
 */
package com.meldatra.house.component.html;

import android.content.Context;
import android.os.Parcel;
import android.text.ParcelableSpan;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.meldatra.house.common.AppHelper;
import com.meldatra.house.entity.app.IntentEntity;

public class AppURLSpan extends ClickableSpan implements ParcelableSpan {

    /**
     * Fixed value that both span-type getters report to identify this kind of span.
     */
    private static final int APP_URL_SPAN = 100000;
    private final IntentEntity mIntentEntity;

    public AppURLSpan(IntentEntity intentEntity) {
        mIntentEntity = intentEntity;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The super call applies the default link styling first; the underline is then overridden
        // from the entity.
        super.updateDrawState(ds);
        ds.setUnderlineText(mIntentEntity.isShowUnderline());
    }

    @Override
    public int getSpanTypeId() {
        return getSpanTypeIdInternal();
    }

    @Override
    public void onClick(View widget) {
        Context context = widget.getContext();
        AppHelper.startActivity(context, mIntentEntity);
    }

    @Override
    public int getSpanTypeIdInternal() {
        return APP_URL_SPAN;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcelInternal(Parcel dest, int flags) {
        dest.writeParcelable(this.mIntentEntity, flags);
    }

    protected AppURLSpan(Parcel in) {
        // Reads back the single parcelable that writeToParcelInternal wrote; the class loader lets
        // the entity's own type be found.
        this.mIntentEntity = in.readParcelable(IntentEntity.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeToParcelInternal(dest, flags);
    }

    public static final Creator<AppURLSpan> CREATOR = new Creator<AppURLSpan>() {
        @Override
        public AppURLSpan createFromParcel(Parcel source) {
            return new AppURLSpan(source);
        }

        @Override
        public AppURLSpan[] newArray(int size) {
            return new AppURLSpan[size];
        }
    };

    public IntentEntity getIntentEntity() {
        return mIntentEntity;
    }
}
