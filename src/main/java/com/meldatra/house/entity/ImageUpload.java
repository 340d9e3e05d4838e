/*
 * Item in an image-upload list. It is either a real picture, with a local uri for preview, the
 * server url, upload progress and a state, or the add-button placeholder marked by isButton, with
 * BUTTON_IMAGE as a shared instance. The parcel carries only uri, url, progress, isButton and
 * enable, so state comes back null after a round trip.
 */
package com.meldatra.house.entity;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * @Description 上传的图片
 */
public class ImageUpload implements Parcelable {

    /**
     * Shared placeholder: isButton and enable are true, and every other field keeps its default.
     */
    public static final ImageUpload BUTTON_IMAGE = new ImageUpload(true);
    private Uri uri; // 用于预览显示
    private String url; // 用于 server 上传 image 交互数据
    private float progress;
    private ImageState state;
    private boolean isButton;
    private boolean enable = true;

    public ImageUpload() {
    }

    /**
     * Reads must follow the write order in writeToParcel exactly; state is absent from the parcel
     * and stays null.
     */
    protected ImageUpload(Parcel in) {
        this.uri = in.readParcelable(Uri.class.getClassLoader());
        this.url = in.readString();
        this.progress = in.readFloat();
        this.isButton = in.readByte() != 0;
        this.enable = in.readByte() != 0;
    }

    public ImageUpload(boolean isButton) {
        this.isButton = isButton;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.uri, flags);
        dest.writeString(this.url);
        dest.writeFloat(this.progress);
        // Booleans travel as one byte, 1 for true and 0 for false; the reader treats any non-zero
        // byte as true.
        dest.writeByte(this.isButton ? (byte) 1 : (byte) 0);
        dest.writeByte(this.enable ? (byte) 1 : (byte) 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ImageUpload> CREATOR = new Creator<ImageUpload>() {
        @Override
        public ImageUpload createFromParcel(Parcel in) {
            return new ImageUpload(in);
        }

        @Override
        public ImageUpload[] newArray(int size) {
            return new ImageUpload[size];
        }
    };

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public ImageState getState() {
        return state;
    }

    public void setState(ImageState state) {
        this.state = state;
    }

    public boolean isButton() {
        return isButton;
    }

    public void setButton(boolean button) {
        isButton = button;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ImageUpload that = (ImageUpload) o;

        // Identity is isButton, uri and url only. An item at progress 0.3 equals the same item at
        // 0.8, or in another state or enable setting, so list lookups keep finding it while it
        // uploads.
        if (isButton != that.isButton) return false;
        if (uri != null ? !uri.equals(that.uri) : that.uri != null) return false;
        return url != null ? url.equals(that.url) : that.url == null;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals, so equal items share a hash.
        int result = uri != null ? uri.hashCode() : 0;
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (isButton ? 1 : 0);
        return result;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    @Override
    public String toString() {
        return "ImageUpload{" +
                "uri=" + uri +
                ", url='" + url + '\'' +
                ", progress=" + progress +
                ", state=" + state +
                ", isButton=" + isButton +
                ", enable=" + enable +
                '}';
    }

    public enum ImageState {
        ERROR,
        SUCCESS,
        UPLOADING,
    }
}
