/*
 * Turns a stream of HTTP progress events into file download events as an RxJava transformer. Only
 * the upstream event whose type is OVER, which carries the finished Response, passes the filter.
 * flatMap then copies that event's body into a file under mDownloadPath. After each chunk it emits
 * a RESPONSE event with the running byte count and the content length, and at the end an OVER
 * event holding the File. Results are delivered on the Android main thread, and an I/O error
 * reaches onError as a NetException.
 */
package com.meldatra.house.net.function;

import android.os.Build;
import android.text.TextUtils;

import com.hack.Hack;
import com.meldatra.house.net.NetException;
import com.meldatra.house.net.ProgressResult;
import com.meldatra.house.utils.IOUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import okhttp3.Response;

public class DownloadFunction implements ObservableTransformer<ProgressResult<Response>,ProgressResult<File>> {

    private String mDownloadPath;

    public DownloadFunction(String downloadPath){
        mDownloadPath = downloadPath;
        // Below API 21, Hack.class is referenced here and any Throwable from that is swallowed, so
        // construction never fails because of it.
        if (Build.VERSION.SDK_INT < 21) {
            try {
                System.out.println(Hack.class);
            } catch (Throwable e) {
            }
        }
    }

    @Override
    public ObservableSource<ProgressResult<File>> apply(Observable<ProgressResult<Response>> upstream) {
        // The first observeOn moves filtering and the file copy off the upstream thread. The copy
        // in Observable.create also runs on the I/O thread, because flatMap subscribes to the
        // inner source on the thread that delivers the item.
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
                        // Earlier progress events of the request are dropped, so only the
                        // completed response is downloaded.
                        return progressResult.getType()== ProgressResult.NetStatus.OVER;
                    }
                })
                .flatMap(new Function<ProgressResult<Response>, Observable<ProgressResult<File>>>() {
                    {
                        if (Build.VERSION.SDK_INT < 21) {
                            try {
                                System.out.println(Hack.class);
                            } catch (Throwable e) {
                            }
                        }
                    }

                    @Override
                    public Observable<ProgressResult<File>> apply(final ProgressResult<Response> progressResult) throws Exception {
                        return Observable.create(new ObservableOnSubscribe<ProgressResult<File>>() {
                            {
                                if (Build.VERSION.SDK_INT < 21) {
                                    try {
                                        System.out.println(Hack.class);
                                    } catch (Throwable e) {
                                    }
                                }
                            }

                            @Override
                            public void subscribe(ObservableEmitter<ProgressResult<File>> e) throws Exception {
                                Response response = progressResult.getResponse();
                                // Each emission is an object of its own: delivery switches to the
                                // main thread, which reads it after this thread has read on.
                                ProgressResult<File> result = new ProgressResult<File>(ProgressResult.NetStatus.RESPONSE);
                                result.setRequest(progressResult.getRequest());

                                InputStream is = null;
                                byte[] buf = new byte[1024];
                                int len;
                                FileOutputStream fos = null;

                                File savePathFile = new File(mDownloadPath);
                                if (!savePathFile.exists()) {
                                    savePathFile.mkdirs();
                                }

                                try {
                                    is = response.body().byteStream();
                                    long total = response.body().contentLength();
                                    // contentLength() is -1 when the length is unknown. That value
                                    // is stored unchanged, so a ratio built from it only means
                                    // something when it is positive.
                                    result.setContentLength(total);
                                    File file = new File(savePathFile, getFilenameFromUrl(progressResult.getRequest().getUrl()));
                                    fos = new FileOutputStream(file);
                                    long sum = 0;
                                    while ((len = is.read(buf)) != -1) {
                                        fos.write(buf, 0, len);
                                        sum += len;
                                        result.setBytes(sum);
                                        e.onNext(result);
                                        // The replacement starts with the same byte count, so when
                                        // the loop ends the final OVER event reports the full
                                        // count. For a 3000-byte body read in full 1024-byte
                                        // chunks, the RESPONSE events carry 1024, 2048 and 3000,
                                        // and then OVER carries 3000.
                                        ProgressResult<File> next = new ProgressResult<File>(ProgressResult.NetStatus.RESPONSE);
                                        next.setRequest(result.getRequest());
                                        next.setContentLength(total);
                                        next.setBytes(sum);
                                        result = next;
                                    }
                                    // For an empty body the loop never runs, so only the OVER
                                    // event is sent and no byte count is set on it here.
                                    fos.flush();
                                    result.setType(ProgressResult.NetStatus.OVER);
                                    result.setResponse(file);
                                    e.onNext(result);
                                    e.onComplete();
                                } catch (IOException ex) {
                                    // Throwing from subscribe sends the NetException (code 1, with
                                    // the URL and a fixed message) to downstream onError. The
                                    // partly written file stays on disk.
                                    throw new NetException(1,progressResult.getRequest().getUrl(),"下载失败",ex);
                                } finally {
                                    // Both streams are closed on success and on failure alike.
                                    IOUtil.close(is);
                                    IOUtil.close(fos);
                                }
                            }
                        });
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }



    /**
     * Uses the same naming rule as DownloadRequest: the URL's last path segment, or a random UUID
     * name ending in .tmp when that segment is empty or the URL has no '/'.
     */
    private String getFilenameFromUrl(String url) {
        String fileName = url.substring(url.lastIndexOf('/') + 1);
        if (TextUtils.isEmpty(fileName) || fileName.equals(url)) {
            fileName = UUID.randomUUID() + ".tmp";
        }
        return fileName;
    }
}
