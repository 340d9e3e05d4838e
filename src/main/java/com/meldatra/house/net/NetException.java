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

    /**
     * 401 (the session expired) and 503 (maintenance) are told by a screen of their own, not a toast.
     */
    public boolean opensItsScreen() {
        return mCode == 401 || mCode == 503;
    }

    @Override
    public String toString() {
        return "NetException{code=" + mCode + ", url=" + mUrl + ", message=" + getMessage() + "}";
    }
}
