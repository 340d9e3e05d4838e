package com.meldatra.house.entity;

/**
 * The answer to an SMS code request: code 0 is success, message is the server's text, and
 * needWaitTime is the number of seconds before another code can be requested.
 */
public class VoiceSmsResult {
    private int code;
    private String message;
    private int needWaitTime;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getNeedWaitTime() {
        return needWaitTime;
    }

    public void setNeedWaitTime(int needWaitTime) {
        this.needWaitTime = needWaitTime;
    }
}
