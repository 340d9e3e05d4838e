/*
 * Holds one personal message as a plain mutable bean: each private field has a getter and setter
 * and nothing else. Unset numbers stay 0 and unset references stay null, so a message whose status
 * was never set reads as unread.
 */
package com.meldatra.house.entity;

import com.meldatra.house.entity.app.IntentEntity;

/**
 * 个人消息
 */
public class MessageItem {
    private long id;
    /**
     * 0 unread, 1 read.
     */
    private int status;
    private String msgTitle;
    private String msgContent;
    /**
     * Epoch milliseconds.
     */
    private long receiveTime;
    private String url;
    /**
     * Held alongside the plain url; nothing here chooses between the two, so a caller that gets
     * both decides which one to follow.
     */
    private IntentEntity appSkipUrlConfiguration;
    private long estatePriceId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getStatus() {
        return status;
    }

    /**
     * No range check is made: any int is stored, although only 0 and 1 have a defined meaning.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public String getMsgTitle() {
        return msgTitle;
    }

    public void setMsgTitle(String msgTitle) {
        this.msgTitle = msgTitle;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public long getReceiveTime() {
        return receiveTime;
    }

    public void setReceiveTime(long receiveTime) {
        this.receiveTime = receiveTime;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public IntentEntity getAppSkipUrlConfiguration() {
        return appSkipUrlConfiguration;
    }

    public void setAppSkipUrlConfiguration(IntentEntity appSkipUrlConfiguration) {
        this.appSkipUrlConfiguration = appSkipUrlConfiguration;
    }

    public long getEstatePriceId() {
        return estatePriceId;
    }

    public void setEstatePriceId(long estatePriceId) {
        this.estatePriceId = estatePriceId;
    }
}
