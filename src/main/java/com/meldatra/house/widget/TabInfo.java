/*
 * Tree node that describes a tab by its code, with an optional selected child and a list of
 * sub-tabs, and that can travel through a Parcel. writeToParcel and the Parcel constructor handle
 * the fields in the same order, and nested tabs recurse through CREATOR. Identity rests only on
 * the code, so two tabs with the same code are equal whatever their children.
 */
package com.meldatra.house.widget;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class TabInfo implements Parcelable {

    public static final String KEY_TAB_SELECTED_TAB = "selected_tab";
    public static final String KEY_TAB_CODE = "tab_code";
    public static final String KEY_TAB_SUB_CODE = "tab_sub_code";
    public static final String KEY_TAB_SUB_SUB_CODE = "tab_sub_sub_code";
    public static final String KEY_CODE = "code";

    /**
     * Required by Parcelable, and also used by createTypedArrayList to rebuild each sub-tab.
     */
    public final static Creator<TabInfo> CREATOR = new Creator<TabInfo>() {

        public TabInfo createFromParcel(Parcel in) {
            return new TabInfo(in);
        }

        public TabInfo[] newArray(int size) {
            return (new TabInfo[size]);
        }

    };

    private String code;

    private TabInfo selectedTabInfo; //当前选中的子tab

    private List<TabInfo> subTabInfoList = new ArrayList<TabInfo>();

    /**
     * Reads the code, the selected tab and the sub-tab list in the exact order writeToParcel
     * writes them; changing one side without the other misreads the parcel.
     */
    protected TabInfo(Parcel in) {
        this.code = in.readString();
        this.selectedTabInfo = in.readParcelable(TabInfo.class.getClassLoader());
        this.subTabInfoList = in.createTypedArrayList(CREATOR);
    }

    public TabInfo(String code) {
        this.code = code;
    }

    public TabInfo(String code, String selectedTabCode) {
        this.code = code;
        // The selected child is a new TabInfo that holds only that code and has no sub-tabs.
        this.selectedTabInfo = new TabInfo(selectedTabCode);
    }

    public TabInfo(String code, List<TabInfo> subTabInfo) {
        this.code = code;
        // Stores the given list reference as it is, so later changes to that list show up here.
        this.subTabInfoList = subTabInfo;
    }

    public void setSubTabInfoList(List<TabInfo> tab){
        // A null list is ignored and the current one is kept.
        if(tab != null){
            this.subTabInfoList = tab;
        }
    }

    public List<TabInfo> getSubTabInfoList(){
        // Returns the internal list itself, so callers that modify it change this tab.
        return this.subTabInfoList;
    }

    public TabInfo getSelectedTabInfo(){
        return selectedTabInfo;
    }

    public void setSelectedTabInfo(TabInfo selectedTabInfo) {
        this.selectedTabInfo = selectedTabInfo;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TabInfo tabInfo = (TabInfo) o;
        // Compares codes only, so a null code on this tab throws NullPointerException. hashCode
        // below also uses only the code, which keeps equal tabs in the same hash bucket.
        return code.equals(tabInfo.code);
    }

    @Override
    public int hashCode() {
        return code.hashCode();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TabInfo{");
        sb.append("code='").append(code).append('\'');
        // Recurses through the selected tab and every sub-tab, so the output grows with the tree.
        sb.append(", selectedTabInfo=").append(selectedTabInfo);
        sb.append(", subTabInfoList=").append(subTabInfoList);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeParcelable(selectedTabInfo, flags);
        dest.writeTypedList(subTabInfoList);
    }

}
