/*
 * Holds one announcement's title, time and link as plain strings with getters and setters. Nothing
 * is checked or parsed, and the time stays text.
 */
package com.meldatra.house.entity;

/**
 * 公告
 */
public class Announcement {
    private String title;
    private String time;
    private String link;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
