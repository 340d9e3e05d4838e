/*
 * Holds one bid item's display and money fields as a plain mutable bean, with a nested list of
 * IconStyle entries and a debug string. Every getter returns its field as stored and every setter
 * overwrites it without checks, so no relation between values such as amount, remainingAmounts,
 * canBidAmount or percent is enforced. IconStyle objects are reached only through the list in
 * iconStyles, and toString prints them through their own toString.
 */
package com.meldatra.house.entity;

import android.os.Build;

import com.hack.Hack;

import java.util.ArrayList;
import java.util.List;

public class MainCategoryBid {
    private long id;
    private String title;

    private String detailTitle;

    private int subType;
    private String slogan;
    private String recommendImgUrl;

    /**
     * amount, remainingAmounts and canBidAmount are separate long fields; nothing here derives one
     * from another, so setting amount leaves the other two as they were.
     */
    private long amount;

    private long remainingAmounts;

    private String interestType;

    /**
     * interestRate and raiseInterestRate are plain ints; this class applies no scale, rounding or
     * range check to them.
     */
    private int interestRate;

    private int raiseInterestRate;

    private int percent;

    private int isTransfer;

    /**
     * repayMode and repayModeInt are set independently and neither setter updates the other, so a
     * caller changing the mode has to set both to keep them consistent.
     */
    private String repayMode;
    private int repayModeInt;

    private int assetMode;

    /**
     * status and statusText are likewise stored separately and are not kept in step by this class.
     */
    private int status;
    private String statusText;

    private long canBidAmount;

    private String detailUrl;

    private String feature;

    private String periods;

    private String productType;
    private int accountType;

    private int isSelfTransfer;

    /**
     * Starts as an empty ArrayList, so getIconStyles returns a non-null list unless setIconStyles
     * was given null.
     */
    private List<IconStyle> iconStyles = new ArrayList<>();

    /**
     * On API levels below 21 the constructor prints the Hack class to standard output, which makes
     * the runtime load that class; any Throwable, such as a failure to load it, is caught and
     * dropped so construction still completes.
     */
    public MainCategoryBid() {
        if (Build.VERSION.SDK_INT < 21) {
            try {
                System.out.println(Hack.class);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Returns the held list itself rather than a copy, so additions or removals by the caller
     * change this bid's icons.
     */
    public List<IconStyle> getIconStyles() {
        return iconStyles;
    }

    /**
     * Stores the passed reference without copying; a null argument replaces the default empty
     * list, and later getIconStyles calls return null.
     */
    public void setIconStyles(List<IconStyle> iconStyles) {
        this.iconStyles = iconStyles;
    }

    public String getSlogan() {
        return slogan;
    }

    public void setSlogan(String slogan) {
        this.slogan = slogan;
    }

    public int getSubType() {
        return subType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public String getRecommendImgUrl() {
        return recommendImgUrl;
    }

    public void setRecommendImgUrl(String recommendImgUrl) {
        this.recommendImgUrl = recommendImgUrl;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetailTitle() {
        return detailTitle;
    }

    public void setDetailTitle(String detailTitle) {
        this.detailTitle = detailTitle;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public long getRemainingAmounts() {
        return remainingAmounts;
    }

    public void setRemainingAmounts(long remainingAmounts) {
        this.remainingAmounts = remainingAmounts;
    }

    public String getInterestType() {
        return interestType;
    }

    public void setInterestType(String interestType) {
        this.interestType = interestType;
    }

    public int getInterestRate() {
        return interestRate;
    }

    public void setInterestRate(int interestRate) {
        this.interestRate = interestRate;
    }

    public int getRaiseInterestRate() {
        return raiseInterestRate;
    }

    public void setRaiseInterestRate(int raiseInterestRate) {
        this.raiseInterestRate = raiseInterestRate;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getIsTransfer() {
        return isTransfer;
    }

    public void setIsTransfer(int isTransfer) {
        this.isTransfer = isTransfer;
    }

    public String getRepayMode() {
        return repayMode;
    }

    public void setRepayMode(String repayMode) {
        this.repayMode = repayMode;
    }

    public int getRepayModeInt() {
        return repayModeInt;
    }

    public void setRepayModeInt(int repayModeInt) {
        this.repayModeInt = repayModeInt;
    }

    public int getAssetMode() {
        return assetMode;
    }

    public void setAssetMode(int assetMode) {
        this.assetMode = assetMode;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public long getCanBidAmount() {
        return canBidAmount;
    }

    public void setCanBidAmount(long canBidAmount) {
        this.canBidAmount = canBidAmount;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    public String getFeature() {
        return feature;
    }

    public void setFeature(String feature) {
        this.feature = feature;
    }

    public String getPeriods() {
        return periods;
    }

    public void setPeriods(String periods) {
        this.periods = periods;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public int getAccountType() {
        return accountType;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    public int getIsSelfTransfer() {
        return isSelfTransfer;
    }

    public void setIsSelfTransfer(int isSelfTransfer) {
        this.isSelfTransfer = isSelfTransfer;
    }

    /**
     * Joins every field into one line for logging, roughly in declaration order except that slogan
     * comes before subType and iconStyles just before isSelfTransfer. A null string field prints
     * as the text null inside its quotes, for example title='null'.
     */
    @Override
    public String toString() {
        return "MainCategoryBid{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", detailTitle='" + detailTitle + '\'' +
                ", slogan='" + slogan + '\'' +
                ", subType=" + subType +
                ", recommendImgUrl='" + recommendImgUrl + '\'' +
                ", amount=" + amount +
                ", remainingAmounts=" + remainingAmounts +
                ", interestType='" + interestType + '\'' +
                ", interestRate=" + interestRate +
                ", raiseInterestRate=" + raiseInterestRate +
                ", percent=" + percent +
                ", isTransfer=" + isTransfer +
                ", repayMode='" + repayMode + '\'' +
                ", repayModeInt=" + repayModeInt +
                ", assetMode=" + assetMode +
                ", status=" + status +
                ", statusText='" + statusText + '\'' +
                ", canBidAmount=" + canBidAmount +
                ", detailUrl='" + detailUrl + '\'' +
                ", feature='" + feature + '\'' +
                ", periods='" + periods + '\'' +
                ", productType='" + productType + '\'' +
                ", accountType=" + accountType +
                ", iconStyles=" + iconStyles +
                ", isSelfTransfer=" + isSelfTransfer +
                '}';
    }

    /**
     * Static nested class, so instances hold no reference to an enclosing MainCategoryBid and can
     * be created on their own; style and name are independent fields with no mapping between them
     * here.
     */
    public static class IconStyle {
        private int style;
        private String name;

        /**
         * Runs the same API-level check as the outer constructor, so each IconStyle created below
         * API 21 also prints the Hack class once.
         */
        public IconStyle() {
            if (Build.VERSION.SDK_INT < 21) {
                try {
                    System.out.println(Hack.class);
                } catch (Throwable e) {
                }
            }
        }

        public int getStyle() {
            return style;
        }

        public void setStyle(int style) {
            this.style = style;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return "IconStyle{" +
                    "style=" + style +
                    ", name='" + name + '\'' +
                    '}';
        }
    }
}
