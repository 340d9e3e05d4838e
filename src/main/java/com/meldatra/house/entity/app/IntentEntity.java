/*
 * Carries what is needed to open a target screen or page: a package and class name, three tab
 * codes, a title and URL, download, login and underline flags, an error hint and a version. It
 * crosses component boundaries as an Android Parcelable. writeToParcel flattens the fields in a
 * fixed order, and CREATOR rebuilds an instance through the protected Parcel constructor, which
 * reads them back in that same order. Otherwise instances come from the no-arg constructor plus
 * setters, or from one of two shortcut constructors.
 */
package com.meldatra.house.entity.app;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.hack.Hack;

public class IntentEntity implements Parcelable {

    private String packageName;
    private String className;
    private String tabCode;
    private String tabSubCode;
    private String tabSubSubCode;
    private String title;
    private String url;
    private boolean download;
    private String errorHint;
    private boolean needLogin;
    private String version;
    /**
     * Starts true in every constructor because it is a field initializer; only the Parcel
     * constructor and setShowUnderline change it.
     */
    private boolean showUnderline = true;


    public IntentEntity() {
        // On API levels below 21 this only forces a reference to Hack.class and prints it; any
        // Throwable from loading it is swallowed, so construction does not fail here.
        if (Build.VERSION.SDK_INT < 21) {
            try {
                System.out.println(Hack.class);
            } catch (Throwable e) {}
        }
    }

    /**
     * Shortcut for a page given by title and URL; every other field keeps its default (null,
     * false, showUnderline true), and the Hack reference is not made.
     */
    public IntentEntity(String title, String url) {
        this.title = title;
        this.url = url;
    }

    /**
     * Shortcut for a package/class target with its errorHint; the other fields keep their
     * defaults.
     */
    public IntentEntity(String packageName, String className, String errorHint) {
        this.packageName = packageName;
        this.className = className;
        this.errorHint = errorHint;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getTabCode() {
        return tabCode;
    }

    public void setTabCode(String tabCode) {
        this.tabCode = tabCode;
    }

    public String getTabSubCode() {
        return tabSubCode;
    }

    public void setTabSubCode(String tabSubCode) {
        this.tabSubCode = tabSubCode;
    }

    public String getTabSubSubCode() {
        return tabSubSubCode;
    }

    public void setTabSubSubCode(String tabSubSubCode) {
        this.tabSubSubCode = tabSubSubCode;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isDownload() {
        return download;
    }

    public void setDownload(boolean download) {
        this.download = download;
    }

    public String getErrorHint() {
        return errorHint;
    }

    public void setErrorHint(String errorHint) {
        this.errorHint = errorHint;
    }

    public boolean isNeedLogin() {
        return needLogin;
    }

    public void setNeedLogin(boolean needLogin) {
        this.needLogin = needLogin;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isShowUnderline() {
        return showUnderline;
    }

    public void setShowUnderline(boolean showUnderline) {
        this.showUnderline = showUnderline;
    }

    @Override
    public String toString() {
        return "IntentEntity{" +
                "packageName='" + packageName + '\'' +
                ", className='" + className + '\'' +
                ", tabCode='" + tabCode + '\'' +
                ", tabSubCode='" + tabSubCode + '\'' +
                ", tabSubSubCode='" + tabSubSubCode + '\'' +
                ", title='" + title + '\'' +
                ", url='" + url + '\'' +
                ", download=" + download +
                ", errorHint='" + errorHint + '\'' +
                ", needLogin=" + needLogin +
                ", version='" + version + '\'' +
                ", showUnderline=" + showUnderline +
                '}';
    }

    /* * * * * * * * * * * ordinary Parcelable methods * * * * * * * * * * */

    protected IntentEntity(Parcel in) {
        // Reads must match writeToParcel field for field and type for type: reading a String where
        // a byte was written shifts every later field. Booleans come back from one byte, and any
        // non-zero value means true.
        packageName = in.readString();
        className = in.readString();
        tabCode = in.readString();
        tabSubCode = in.readString();
        tabSubSubCode = in.readString();
        title = in.readString();
        url = in.readString();
        download = in.readByte() != 0;
        errorHint = in.readString();
        needLogin = in.readByte() != 0;
        version = in.readString();
        showUnderline = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adding, removing or reordering a write here needs the same change in the Parcel
        // constructor.
        dest.writeString(packageName);
        dest.writeString(className);
        dest.writeString(tabCode);
        dest.writeString(tabSubCode);
        dest.writeString(tabSubSubCode);
        dest.writeString(title);
        dest.writeString(url);
        // Each boolean is written as a single byte, 1 for true and 0 for false.
        dest.writeByte((byte) (download ? 1 : 0));
        dest.writeString(errorHint);
        dest.writeByte((byte) (needLogin ? 1 : 0));
        dest.writeString(version);
        dest.writeByte((byte) (showUnderline ? 1 : 0));
    }

    /**
     * Android finds this public static field by the name CREATOR when unmarshalling the type, so
     * the name must stay.
     */
    public static final Creator<IntentEntity> CREATOR = new Creator<IntentEntity>() {
        {
            if (Build.VERSION.SDK_INT < 21) {
                try {
                    System.out.println(Hack.class);
                } catch (Throwable e) {}
            }
        }

        @Override
        public IntentEntity createFromParcel(Parcel in) {
            return new IntentEntity(in);
        }

        @Override
        public IntentEntity[] newArray(int size) {
            // Returns an array of nulls of the requested length.
            return new IntentEntity[size];
        }
    };
}
