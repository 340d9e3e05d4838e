/*
 * Turns the completed HTTP response of a request into a typed NetResponse as an RxJava
 * transformer. A filter keeps only the OVER event and drops progress events. On an I/O thread,
 * that event's body is read whole as a string and parsed with fastjson into the type the request
 * declares, and the result is paired with the request. Results arrive on the Android main thread.
 */
package com.meldatra.house.net.function;

import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.hack.Hack;
import com.meldatra.house.net.NetException;
import com.meldatra.house.net.NetRequest;
import com.meldatra.house.net.NetResponse;
import com.meldatra.house.net.ProgressResult;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;

import okhttp3.Response;

public class ParserFunction<T> implements ObservableTransformer<ProgressResult<Response>,NetResponse<T>> {

    public ParserFunction() {
        if (Build.VERSION.SDK_INT < 21) {
            try {
                System.out.println(Hack.class);
            } catch (Throwable e) {
            }
        }
    }

    @Override
    public ObservableSource<NetResponse<T>> apply(Observable<ProgressResult<Response>> upstream) {
        return upstream
                .observeOn(Schedulers.io())
                .filter(new Predicate<ProgressResult<Response>>() {
                    {
                        if (Build.VERSION.SDK_INT < 21) {
                            try {
                                System.out.println(Hack.class);
                            } catch (Throwable e) {
                            }
                        }
                    }

                    @Override
                    public boolean test(ProgressResult<Response> progressResult) throws Exception {
                        return progressResult.getType()== ProgressResult.NetStatus.OVER;
                    }
                })
                .map(new Function<ProgressResult<Response>,NetResponse<T>>(){
                    {
                        if (Build.VERSION.SDK_INT < 21) {
                            try {
                                System.out.println(Hack.class);
                            } catch (Throwable e) {
                            }
                        }
                    }

                    @Override
                    public NetResponse<T> apply(ProgressResult<Response> progressResult) throws Exception {
                        // body().string() reads the whole body into memory and closes it, so the
                        // body can be consumed only once. An IOException thrown here reaches
                        // onError unchanged.
                        return new NetResponse<T>(progressResult.getRequest(),parseNetworkResponse(progressResult.getRequest(),progressResult.getResponse().body().string()));

                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * When the request's declared type is String, the raw text is returned without parsing;
     * otherwise fastjson builds a value of that type. Any RuntimeException inside the try,
     * including one from reading the type reference, is rethrown as NetException code 2 with its
     * message. The cast to T is unchecked, so a type reference that disagrees with T fails only
     * where the value is used.
     */
    private T parseNetworkResponse(NetRequest request,String s){
        Object result = s;
        try{
            Type type = request.getTypeReference().getType();
            if (!type.equals(String.class)) {
                result = JSON.parseObject(s, type);
            }
        }catch (RuntimeException e){
            throw new NetException(2,request.getUrl(),e.getMessage(),e);
        }
        return (T)result;
    }

}
