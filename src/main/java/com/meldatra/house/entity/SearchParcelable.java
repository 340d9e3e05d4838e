/*
 * Declares a Parcelable type that can also supply a string to search on.
 */
package com.meldatra.house.entity;

import android.os.Parcelable;

public interface SearchParcelable extends Parcelable {

    /**
     * 返回为搜索写的字符串。
     *
     * @return 搜索的字符串。
     */
    String getSearchableString();

}
