/*
 * Data holder filled through its setters and sent to DownloadDialogActivity inside an intent. The
 * Parcel constructor reads fields in exactly the order writeToParcel writes them, so a new field
 * must be added at the same place in both. The booleans travel as one byte each.
 */
package com.meldatra.house.component.update;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A version the server (or a web page) offers: passed to DownloadDialogActivity as
 * "param_dialog_config".
 */
public class VersionEntity implements Parcelable {

    /**
     * When false, onVersion clears the stored update flags and offers nothing.
     */
    private boolean newVersion;
    /**
     * 1 forces the update, 0 does not.
     */
    private int force;
    /**
     * Compared as text with the stored ignored_version to decide whether a non-forced update is
     * shown.
     */
    private String version;
    private String title;
    private String description;
    private String downloadUrl;
    /**
     * Whether the dialog offers "ignore this version"; a manual check turns it off.
     */
    private boolean showIgnore = true;

    public VersionEntity() {
    }

    public boolean isNewVersion() {
        return newVersion;
    }

    public void setNewVersion(boolean newVersion) {
        this.newVersion = newVersion;
    }

    public boolean isForce() {
        // Any value other than 1, such as 0 or 2, means the update is not forced.
        return force == 1;
    }

    public void setForce(int force) {
        this.force = force;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public boolean isShowIgnore() {
        return showIgnore;
    }

    public void setShowIgnore(boolean showIgnore) {
        this.showIgnore = showIgnore;
    }

    protected VersionEntity(Parcel in) {
        // A nonzero byte restores true, matching the 1 that writeToParcel writes.
        newVersion = in.readByte() != 0;
        force = in.readInt();
        version = in.readString();
        title = in.readString();
        description = in.readString();
        downloadUrl = in.readString();
        showIgnore = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (newVersion ? 1 : 0));
        dest.writeInt(force);
        dest.writeString(version);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(downloadUrl);
        dest.writeByte((byte) (showIgnore ? 1 : 0));
    }

    /**
     * Android uses this creator to rebuild the object from the intent extra.
     */
    public static final Creator<VersionEntity> CREATOR = new Creator<VersionEntity>() {
        @Override
        public VersionEntity createFromParcel(Parcel in) {
            return new VersionEntity(in);
        }

        @Override
        public VersionEntity[] newArray(int size) {
            return new VersionEntity[size];
        }
    };
}
