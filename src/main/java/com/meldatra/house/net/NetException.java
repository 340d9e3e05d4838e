package com.meldatra.house.net;

/**
 * A failed request. code: 0 network failure, 1 download failure, 2 parse failure, otherwise the
 * HTTP status the server answered with (e.g. 401 session expired, 503 maintenance).
 */
public class NetException extends RuntimeException {
    private int mCode;
    private String mUrl;

    public NetException(int code, String url, String message, Throwable cause) {
        super(message, cause);
        mCode = code;
        mUrl = url;
    }

    public int getCode() {
        return mCode;
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public String toString() {
        return "NetException{code=" + mCode + ", url=" + mUrl + ", message=" + getMessage() + "}";
    }
}
