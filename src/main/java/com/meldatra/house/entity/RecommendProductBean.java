/*
 * Holds one recommended product for the home page as a bean of string fields, each with a getter
 * and setter and no logic. Every value, period and repay included, stays a string, so any number
 * parsing or formatting is left to the caller, and unset fields are null.
 */
package com.meldatra.house.entity;

/**
 * 首页推荐产品
 */
public class RecommendProductBean {
    private String name;
    private String feature;
    private String period;
    private String repay;
    private String labelText;
    /**
     * Colour of the left block, e.g. "#3f8cff".
     */
    private String color;
    private String url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFeature() {
        return feature;
    }

    public void setFeature(String feature) {
        this.feature = feature;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getRepay() {
        return repay;
    }

    public void setRepay(String repay) {
        this.repay = repay;
    }

    public String getLabelText() {
        return labelText;
    }

    public void setLabelText(String labelText) {
        this.labelText = labelText;
    }

    public String getColor() {
        return color;
    }

    /**
     * Stored as given, so code that turns it into a colour must handle a null or malformed value
     * itself.
     */
    public void setColor(String color) {
        this.color = color;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
