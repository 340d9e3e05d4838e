package com.meldatra.house.net;

/**
 * A parsed response together with the request that produced it.
 */
public class NetResponse<T> {
    private NetRequest mRequest;
    private T mResult;

    public NetResponse(NetRequest request, T result) {
        mRequest = request;
        mResult = result;
    }

    public NetRequest getRequest() {
        return mRequest;
    }

    public T getResult() {
        return mResult;
    }
}
