/*
 * Demonstrates RxJava chains built on the app's NetRequest layer. Each View-taking handler starts
 * from getObservable, getMultiObservable or getMultiDelayObservable, maps the parsed response
 * through ParserFunction and BusinessFunction steps, and subscribes a BaseObserver,
 * ProgressObserver or RefreshObserver that is registered with the shared mObservers. subscribe5
 * also serves as the pull-to-refresh handler through onRefresh, and its chain ends in a
 * RefreshObserver bound to mRefresh. upload concatenates the multipart uploads built by
 * makeImageUpload, stores each parsed reply in mResult, and logs the whole map as JSON when the
 * chain completes.
 */
package com.meldatra.house.ui;

import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.hack.Hack;
import com.meldatra.house.R;
import com.meldatra.house.entity.MainCategory;
import com.meldatra.house.net.HttpResult;
import com.meldatra.house.net.MultipartFile;
import com.meldatra.house.net.NetRequest;
import com.meldatra.house.net.NetResponse;
import com.meldatra.house.net.ProgressResult;
import com.meldatra.house.net.function.BusinessFunction;
import com.meldatra.house.net.function.ParserFunction;
import com.meldatra.house.net.observer.BaseObserver;
import com.meldatra.house.net.observer.ProgressObserver;
import com.meldatra.house.net.observer.RefreshObserver;
import com.meldatra.house.utils.ToastBuilder;
import com.meldatra.house.widget.refresh.SwipeRefreshLayout;
import com.meldatra.house.widget.refresh.SwipeRefreshLayoutDirection;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

public class RxJavaDemoActivity extends CommonBaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = RxJavaDemoActivity.class.getSimpleName();
    /**
     * The single endpoint read by getObservable, getDelayObservable, getMultiObservable and
     * getMultiDelayObservable, so every demo request except the image upload goes to it.
     */
    private String url = "https://app.homeloan.example/app/1.7/bid/homelist";
    private SwipeRefreshLayout mRefresh;
    /**
     * Parsed upload replies keyed by the upload index as a decimal string, so index 0 is stored
     * under "0". The map is never cleared, so a repeated upload overwrites the entry for its
     * index, and the whole map is logged in upload's onComplete.
     */
    private HashMap<String, JSONObject> mResult = new HashMap<>();

    public RxJavaDemoActivity() {
        // Below API 21 the constructor prints the Hack class literal, which makes the runtime
        // resolve that class. Any Throwable this raises is swallowed, so a failure there never
        // stops construction. Every anonymous class below repeats the same guard in its instance
        // initializer.
        if (Build.VERSION.SDK_INT < 21) {
            try {
                System.out.println(Hack.class);
            } catch (Throwable e) {}
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        mRefresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
        // A pull gesture now calls onRefresh, which reruns subscribe5 and so drives the spinner
        // through a RefreshObserver.
        mRefresh.setOnRefreshListener(this);
    }

    @Override
    protected String getTag() {
        return TAG;
    }


    public void subscribe(View view) {
        // BusinessFunction is applied to the upstream NetResponse and its onSuccess receives the
        // HttpResult payload. subscribeWith returns the same BaseObserver that it registers with
        // mObservers.
        getObservable().map(new BusinessFunction<HttpResult<List<MainCategory>>, Integer>() {
            {
                if (Build.VERSION.SDK_INT < 21) {
                    try {
                        System.out.println(Hack.class);
                    } catch (Throwable e) {}
                }
            }

            @Override
            public Integer onSuccess(HttpResult<List<MainCategory>> httpResult) {
                Log.i(TAG, httpResult.toString());
                // Integer division by zero throws ArithmeticException inside map. RxJava turns
                // that into onError for the BaseObserver, so return 1 is never reached and no
                // onNext is emitted.
                int a = 1 / 0;
                return 1;
            }
        }).subscribeWith(new BaseObserver<Integer>(mObservers));
    }

    public void subscribe1(View view) {
        // This is the same request as subscribe, but ProgressObserver also receives this activity,
        // and onSuccess only logs the result and emits 0.
        getObservable().map(new BusinessFunction<HttpResult<List<MainCategory>>, Integer>() {
            {
                if (Build.VERSION.SDK_INT < 21) {
                    try {
                        System.out.println(Hack.class);
                    } catch (Throwable e) {}
                }
            }

            @Override
            public Integer onSuccess(HttpResult<List<MainCategory>> httpResult) {
                Log.i(TAG, httpResult.toString());
                return 0;
            }

        }).subscribeWith(new ProgressObserver<Integer>(mObservers, this));
    }

    public void subscribe2(View view) {
        // The first map runs on a fresh thread and sleeps 1000 ms. The second observeOn moves
        // BusinessFunction back to the main thread. The chain's observer is kept so that the
        // delayed task below can dispose it.
        BaseObserver<Integer> observer = getObservable().observeOn(Schedulers.newThread())
                .map(new Function<NetResponse<HttpResult<List<MainCategory>>>, NetResponse<HttpResult<List<MainCategory>>>>() {
                    {
                        if (Build.VERSION.SDK_INT < 21) {
                            try {
                                System.out.println(Hack.class);
                            } catch (Throwable e) {}
                        }
                    }

                    @Override
                    public NetResponse<HttpResult<List<MainCategory>>> apply(NetResponse<HttpResult<List<MainCategory>>> o) throws Exception {
                        Log.i(TAG, "123");
                        Thread.sleep(1000);
                        return o;
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .map(new BusinessFunction<HttpResult<List<MainCategory>>, Integer>() {
                    {
                        if (Build.VERSION.SDK_INT < 21) {
                            try {
                                System.out.println(Hack.class);
                            } catch (Throwable e) {}
                        }
                    }

                    @Override
                    public Integer onSuccess(HttpResult<List<MainCategory>> httpResult) {
                        Log.i(TAG, "123");
                        return 1;
                    }
                }).subscribeWith(new ProgressObserver<Integer>(mObservers, this));


        // The observer is disposed 1500 ms after subscribing. With a 300 ms request the result
        // arrives at about 1300 ms and is delivered first. With an 800 ms request the sleep ends
        // at about 1800 ms, after disposal, so onSuccess never runs.
        view.postDelayed(new Runnable() {
            {
                if (Build.VERSION.SDK_INT < 21) {
                    try {
                        System.out.println(Hack.class);
                    } catch (Throwable e) {}
                }
            }

            @Override
            public void run() {
                observer.dispose();
            }
        }, 1500);
    }

    public void subscribe3(View view) {
        // zip waits until both sources have emitted and then pairs their first items, 1 from
        // getMultiObservable and 2 from getMultiDelayObservable. The BiFunction keeps the first
        // item, so onNext logs "onNext:1" only after the slower delayed request has finished, at
        // least 2000 ms later.
        Observable.zip(getMultiObservable(), getMultiDelayObservable(), new BiFunction<Integer, Integer, Integer>() {
            {
                if (Build.VERSION.SDK_INT < 21) {
                    try {
                        System.out.println(Hack.class);
                    } catch (Throwable e) {}
                }
            }

            @Override
            public Integer apply(Integer integer, Integer integer2) throws Exception {
                return integer;
            }
        }).subscribeWith(new ProgressObserver<Integer>(mObservers, this) {
            {
                if (Build.VERSION.SDK_INT < 21) {
                    try {
                        System.out.println(Hack.class);
                    } catch (Throwable e) {}
                }
            }

            @Override
            public void onNext(Integer value) {
                // This override replaces ProgressObserver's onNext and does not call super, so the
                // only thing it does per item is write the log line.
                Log.i(TAG, "onNext:" + value);
            }
        });

    }

    public void subscribe4(View view) {
        // flatMap starts the delayed request only after the first request has emitted, so the two
        // requests run in sequence. The toasts appear as "1", then "go 2", then "2" after the 2000
        // ms delay, and the observer receives 2.
        getMultiObservable().flatMap(new Function<Integer, Observable<Integer>>() {
                    {
                        if (Build.VERSION.SDK_INT < 21) {
                            try {
                                System.out.println(Hack.class);
                            } catch (Throwable e) {}
                        }
                    }

                    @Override
                    public Observable<Integer> apply(Integer integer) throws Exception {
                        Toast.makeText(getApplicationContext(), "go 2", Toast.LENGTH_LONG)
                                .show();
                        return getMultiDelayObservable();
                    }
                }
        ).subscribeWith(new ProgressObserver<Integer>(mObservers, this));
    }


    public void subscribe5(View view) {
        // The request result is reduced to 1, and the next map turns it into a refresh direction
        // for RefreshObserver.
        getObservable().map(new BusinessFunction<HttpResult<List<MainCategory>>, Integer>() {
            {
                if (Build.VERSION.SDK_INT < 21) {
                    try {
                        System.out.println(Hack.class);
                    } catch (Throwable e) {}
                }
            }

            @Override
            public Integer onSuccess(HttpResult<List<MainCategory>> httpResult) {
                Log.i(TAG, httpResult.toString());
                return 1;
            }
        })
                .map(new Function<Integer, SwipeRefreshLayoutDirection>() {
                    {
                        if (Build.VERSION.SDK_INT < 21) {
                            try {
                                System.out.println(Hack.class);
                            } catch (Throwable e) {}
                        }
                    }

                    @Override
                    public SwipeRefreshLayoutDirection apply(Integer integer) throws Exception {
                        // The incoming value is ignored, so every success reports BOTH to the
                        // RefreshObserver.
                        return SwipeRefreshLayoutDirection.BOTH;
                    }
                })
                .subscribeWith(new RefreshObserver(mObservers, mRefresh));

    }

    public void subscribe6(View view) {
        // This follows the same sequential flatMap as subscribe4. Each inner value becomes TOP,
        // and the RefreshObserver is built with a third argument of null.
        getMultiObservable().flatMap(new Function<Integer, Observable<Integer>>() {
            {
                if (Build.VERSION.SDK_INT < 21) {
                    try {
                        System.out.println(Hack.class);
                    } catch (Throwable e) {}
                }
            }

            @Override
            public Observable<Integer> apply(Integer integer) throws Exception {
                Toast.makeText(getApplicationContext(), "go 2", Toast.LENGTH_LONG)
                        .show();
                return getMultiDelayObservable();
            }
        }).map(new Function<Integer, SwipeRefreshLayoutDirection>() {
            {
                if (Build.VERSION.SDK_INT < 21) {
                    try {
                        System.out.println(Hack.class);
                    } catch (Throwable e) {}
                }
            }

            @Override
            public SwipeRefreshLayoutDirection apply(Integer integer) throws Exception {
                return SwipeRefreshLayoutDirection.TOP;
            }
        }).subscribeWith(new RefreshObserver(mObservers, mRefresh, null));
    }


    /**
     * The anonymous TypeReference subclass keeps the full generic type
     * HttpResult<List<MainCategory>> available at runtime for fastjson. ParserFunction then turns
     * the built stream into NetResponse items of that type.
     */
    public Observable<NetResponse<HttpResult<List<MainCategory>>>> getObservable() {
        Observable<NetResponse<HttpResult<List<MainCategory>>>> data = NetRequest.create(url,
                new TypeReference<HttpResult<List<MainCategory>>>() {
                    {
                        if (Build.VERSION.SDK_INT < 21) {
                            try {
                                System.out.println(Hack.class);
                            } catch (Throwable e) {}
                        }
                    }
                })
                .build()
                .compose(new ParserFunction<HttpResult<List<MainCategory>>>());
        return data;
    }

    public Observable<NetResponse<String>> getDelayObservable() {
        // delay without a scheduler argument emits on RxJava's computation scheduler, so the final
        // observeOn is what returns downstream work to the main thread after the 1000 ms delay.
        return NetRequest.create(url, new TypeReference<String>() {
                    {
                        if (Build.VERSION.SDK_INT < 21) {
                            try {
                                System.out.println(Hack.class);
                            } catch (Throwable e) {}
                        }
                    }
                })
                .build()
                .compose(new ParserFunction<String>())
                .observeOn(Schedulers.newThread())
                .delay(1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Integer> getMultiObservable() {
        // Each successful response toasts "1" and emits 1. subscribe3, subscribe4 and subscribe6
        // use this as their first source.
        return NetRequest.create(url,
                new TypeReference<HttpResult<List<MainCategory>>>() {
                    {
                        if (Build.VERSION.SDK_INT < 21) {
                            try {
                                System.out.println(Hack.class);
                            } catch (Throwable e) {}
                        }
                    }
                })
                .build()
                .compose(new ParserFunction<HttpResult<List<MainCategory>>>())
                .map(new BusinessFunction<HttpResult<List<MainCategory>>, Integer>() {
                    {
                        if (Build.VERSION.SDK_INT < 21) {
                            try {
                                System.out.println(Hack.class);
                            } catch (Throwable e) {}
                        }
                    }

                    @Override
                    public Integer onSuccess(HttpResult<List<MainCategory>> httpResult) {
                        Toast.makeText(RxJavaDemoActivity.this, "1", Toast.LENGTH_SHORT).show();
                        return 1;
                    }
                });
    }

    public Observable<Integer> getMultiDelayObservable() {
        // Here the 2000 ms delay comes before parsing. ParserFunction and the map therefore run
        // after the hop back to the main thread, then toast "2" and emit 2.
        return NetRequest.create(url,
                new TypeReference<String>() {
                    {
                        if (Build.VERSION.SDK_INT < 21) {
                            try {
                                System.out.println(Hack.class);
                            } catch (Throwable e) {}
                        }
                    }
                })
                .build()
                .observeOn(Schedulers.newThread())
                .delay(2000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(new ParserFunction<String>())
                .map(new Function<NetResponse<String>, Integer>() {
                    {
                        if (Build.VERSION.SDK_INT < 21) {
                            try {
                                System.out.println(Hack.class);
                            } catch (Throwable e) {}
                        }
                    }

                    @Override
                    public Integer apply(NetResponse<String> stringNetResponse) throws Exception {
                        Toast.makeText(RxJavaDemoActivity.this, "2", Toast.LENGTH_SHORT).show();
                        return 2;
                    }
                });
    }

    @Override
    public void onRefresh(SwipeRefreshLayoutDirection direction) {
        // The direction is ignored. The null view is safe because subscribe5 never reads its
        // parameter.
        subscribe5(null);
    }


    public void customObservableBlocking() {
        Observable.create(new ObservableOnSubscribe<Object>() {
            {
                if (Build.VERSION.SDK_INT < 21) {
                    try {
                        System.out.println(Hack.class);
                    } catch (Throwable e) {}
                }
            }

            @Override
            public void subscribe(ObservableEmitter<Object> e) throws Exception {


            }
        });
    }


    /**
     * The loop bound is 1, so exactly one upload with index 0 is queued. concatDelayError
     * subscribes the uploads one after another and holds back any error until all of them have
     * run.
     */
    public void upload(View view) {
        Log.i(TAG, "开始上传:" + System.currentTimeMillis());

        List<Observable<Integer>> mList = new ArrayList<>();
        for (int i = 0; i < 1; i++) {
            mList.add(makeImageUpload(i));
        }
        // The observer is a raw ProgressObserver, so onNext receives Object. If the image is
        // missing, the empty source just completes, and onComplete logs "{}" because mResult is
        // empty.
        ProgressObserver observer = Observable.concatDelayError(mList)
                .subscribeWith(new ProgressObserver(mObservers, this) {
                    {
                        if (Build.VERSION.SDK_INT < 21) {
                            try {
                                System.out.println(Hack.class);
                            } catch (Throwable e) {}
                        }
                    }

                    @Override
                    public void onNext(Object value) {
                        Log.i(TAG, "onNext:" + value.toString());
                    }

                    @Override
                    public void onComplete() {
                        // super.onComplete runs first, so ProgressObserver's own completion
                        // handling comes before the timing and result logs.
                        super.onComplete();
                        Log.i(TAG, "结束上传:" + System.currentTimeMillis());

                        Log.i(TAG, JSON.toJSONString(mResult));
                    }
                });
    }

    /**
     * Returns an empty Observable when the image file is absent, after a toast naming the path.
     */
    public Observable<Integer> makeImageUpload(final int index) {

        // The raw empty Observable is what gets returned when the file check fails, so concat
        // moves on to the next upload without any error.
        Observable observable = Observable.empty();
        // The path is a fixed file name under the external storage root and does not depend on
        // index, so every index uploads the same file.
        final String img = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "IMG_20170713_185532_1.jpg";
        File imageFile = new File(img);
        if (!imageFile.exists()) {
            new ToastBuilder("图片不存在:" + img).show();
        } else {

            String url1 = "https://img.uploads.example/fjj/ajax/image/upload";


            MultipartFile multipartFile = new MultipartFile("file", imageFile.getName(), "image/*",
                    imageFile);

            // build emits ProgressResult<Response> items, as the Consumer type shows. doOnNext
            // passes them through unchanged, and ParserFunction turns them into
            // NetResponse<String>.
            observable = NetRequest.create(url1, new TypeReference<String>() {
                        {
                            if (Build.VERSION.SDK_INT < 21) {
                                try {
                                    System.out.println(Hack.class);
                                } catch (Throwable e) {}
                            }
                        }
                    })
                    .addParameter("loanId", "test")
                    .addMultipart("img", multipartFile)
                    .build()
                    .doOnNext(new Consumer<ProgressResult<Response>>() {
                        {
                            if (Build.VERSION.SDK_INT < 21) {
                                try {
                                    System.out.println(Hack.class);
                                } catch (Throwable e) {}
                            }
                        }

                        @Override
                        public void accept(ProgressResult<Response> responseProgressResult) throws Exception {
                        }
                    })
                    .compose(new ParserFunction<String>())
                    .map(new BusinessFunction<String, Integer>() {
                        {
                            if (Build.VERSION.SDK_INT < 21) {
                                try {
                                    System.out.println(Hack.class);
                                } catch (Throwable e) {}
                            }
                        }

                        @Override
                        public Integer onSuccess(String httpResult) {
                            new ToastBuilder("图片上传成功---" + index).show();
                            Log.i(TAG, "图片上传成功---" + index + ":" + httpResult);
                            // If the reply text is not a JSON object, parseObject throws. That
                            // ends this upload with an error, which concatDelayError reports only
                            // after the remaining uploads.
                            mResult.put(index + "", JSONObject.parseObject(httpResult));
                            return 1;
                        }
                    });
        }
        return observable;

    }

}
