package com.meldatra.house.net;

/**
 * One event of a request: REQUEST while the body is uploaded, RESPONSE while a body is downloaded,
 * and OVER once with the response.
 */
public class ProgressResult<T> {

    public enum NetStatus {
        REQUEST, RESPONSE, OVER
    }

    private NetStatus mType;
    private NetRequest mRequest;
    private T mResponse;
    private long mBytes;
    private long mContentLength;

    public ProgressResult(NetStatus type) {
        mType = type;
    }

    public NetStatus getType() {
        return mType;
    }

    public void setType(NetStatus type) {
        mType = type;
    }

    public NetRequest getRequest() {
        return mRequest;
    }

    public void setRequest(NetRequest request) {
        mRequest = request;
    }

    public T getResponse() {
        return mResponse;
    }

    public void setResponse(T response) {
        mResponse = response;
    }

    public long getBytes() {
        return mBytes;
    }

    public void setBytes(long bytes) {
        mBytes = bytes;
    }

    public long getContentLength() {
        return mContentLength;
    }

    public void setContentLength(long contentLength) {
        mContentLength = contentLength;
    }
}
