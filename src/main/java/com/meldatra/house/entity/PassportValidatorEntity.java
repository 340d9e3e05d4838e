/*
 * Holds a message, a numeric code and a wait time, each paired with a boolean that records whether
 * that value was set, as a plain bean with a debug string. Flags and values are separate fields:
 * setMessage, setCode and setNeedWaitTime store only the value, while setSetMessage, setSetCode
 * and setSetNeedWaitTime store only the flag, so a caller filling one has to fill the other as
 * well.
 */
package com.meldatra.house.entity;

import android.os.Build;

import com.hack.Hack;

public class PassportValidatorEntity {
    private String message;
    private boolean setMessage;

    private boolean setCode;

    private boolean setNeedWaitTime;
    private long needWaitTime;
    private long code;

    /**
     * Prints the Hack class on API levels below 21 and discards any Throwable, the same step the
     * other entity constructors take.
     */
    public PassportValidatorEntity() {
        if (Build.VERSION.SDK_INT < 21) {
            try {
                System.out.println(Hack.class);
            } catch (Throwable e) {
            }
        }
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isSetMessage() {
        return setMessage;
    }

    public void setSetMessage(boolean setMessage) {
        this.setMessage = setMessage;
    }

    public boolean isSetCode() {
        return setCode;
    }

    public void setSetCode(boolean setCode) {
        this.setCode = setCode;
    }

    public boolean isSetNeedWaitTime() {
        return setNeedWaitTime;
    }

    public void setSetNeedWaitTime(boolean setNeedWaitTime) {
        this.setNeedWaitTime = setNeedWaitTime;
    }

    public long getNeedWaitTime() {
        return needWaitTime;
    }

    public void setNeedWaitTime(long needWaitTime) {
        this.needWaitTime = needWaitTime;
    }

    public long getCode() {
        return code;
    }

    public void setCode(long code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "PassportValidatorEntity{" +
                "message='" + message + '\'' +
                ", setMessage=" + setMessage +
                ", setCode=" + setCode +
                ", setNeedWaitTime=" + setNeedWaitTime +
                ", needWaitTime=" + needWaitTime +
                ", code=" + code +
                '}';
    }
}
