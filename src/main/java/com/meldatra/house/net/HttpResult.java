/*
 * Generic reply envelope whose data field has type T, fixed by the TypeReference the body is
 * parsed with. fastjson fills the three fields through the setters; toString prints all of them
 * for logging and relies on data's own toString.
 */
package com.meldatra.house.net;

/**
 * The server's reply envelope: {"errorCode":int,"errorMessage":string,"data":...}. errorCode 0 is
 * success.
 */
public class HttpResult<T> {
    private int errorCode;
    private String errorMessage;
    private T data;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "HttpResult{errorCode=" + errorCode + ", errorMessage='" + errorMessage + "', data=" + data + '}';
    }
}
