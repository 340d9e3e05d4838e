/*
 * Home-screen category entry: a type name, a display mode displaySelf, two descriptions, an image
 * url, the keys used to open its search list, and bidListItems holding the entries shown in
 * comparison mode. It only stores values. The comparison list starts as an empty ArrayList, so
 * callers can read it without a null check until a setter replaces it.
 */
package com.meldatra.house.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * home type list entity
 */
public class MainCategory {
    private String homeTypeName;
    //0是右边的图片 1是有底部一行文字（ 对比模式，多个item 变成 1.8个item+line)
    private int displaySelf;
    private String firstDescription;
    private String secondDescription;
    private String imageUrl;

    public String getHomeTypeName() {
        return homeTypeName;
    }

    public void setHomeTypeName(String homeTypeName) {
        this.homeTypeName = homeTypeName;
    }

    public int getDisplaySelf() {
        return displaySelf;
    }

    public void setDisplaySelf(int displaySelf) {
        this.displaySelf = displaySelf;
    }

    public String getFirstDescription() {
        return firstDescription;
    }

    public void setFirstDescription(String firstDescription) {
        this.firstDescription = firstDescription;
    }

    public String getSecondDescription() {
        return secondDescription;
    }

    public void setSecondDescription(String secondDescription) {
        this.secondDescription = secondDescription;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getListTypeKey() {
        return listTypeKey;
    }

    public void setListTypeKey(String listTypeKey) {
        this.listTypeKey = listTypeKey;
    }

    public String getListProductTypeKey() {
        return listProductTypeKey;
    }

    public void setListProductTypeKey(String listProductTypeKey) {
        this.listProductTypeKey = listProductTypeKey;
    }

    private String listTypeKey;
    //搜索列表的 productTypeKey
    private String listProductTypeKey;

    /**
     * Returns the stored list itself, so changes made through it alter this category.
     */
    public List<MainCategoryBid> getBidListItems() {
        return bidListItems;
    }

    /**
     * Replaces the list reference; passing null makes getBidListItems return null instead of the
     * initial empty list.
     */
    public void setBidListItems(List<MainCategoryBid> bidListItems) {
        this.bidListItems = bidListItems;
    }

    //对比模式下的 list 数据
    private List<MainCategoryBid> bidListItems = new ArrayList<>();

    /**
     * bidListItems is printed through the list's own toString, entry by entry.
     */
    @Override
    public String toString() {
        return "MainCategory{" +
                "homeTypeName='" + homeTypeName + '\'' +
                ", displaySelf=" + displaySelf +
                ", firstDescription='" + firstDescription + '\'' +
                ", secondDescription='" + secondDescription + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", listTypeKey='" + listTypeKey + '\'' +
                ", listProductTypeKey='" + listProductTypeKey + '\'' +
                ", bidListItems=" + bidListItems +
                '}';
    }
}
