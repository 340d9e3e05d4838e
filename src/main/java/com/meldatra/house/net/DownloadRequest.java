/*
 * Downloads one URL into a directory with OkHttp and reports the outcome to a DownLoadListener.
 * The constructor only stores the URL and the target directory. download() enqueues an
 * asynchronous GET, and OkHttp calls back on its own worker thread, so listener methods run there
 * and not on the main thread. A 2xx response is streamed in 1 KB chunks into a file named after
 * the URL's last path segment, reporting percentage progress while the length is known. A network
 * error, a non-2xx status or a write error ends in onDownloadFailed instead.
 */
package com.meldatra.house.net;

import android.os.Build;
import android.text.TextUtils;

import com.hack.Hack;
import com.meldatra.house.utils.IOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadRequest {

    private static final String TAG = DownloadRequest.class.getSimpleName();
    private String mDownloadPath;
    private String mUrl;

    public DownloadRequest(String url, String downloadPath) {
        this.mUrl = url;
        this.mDownloadPath = downloadPath;
        // Below API 21 the constructor references Hack.class by printing it; any Throwable from
        // that, such as the class failing to load, is swallowed so construction still succeeds.
        if (Build.VERSION.SDK_INT < 21) {
            try {
                System.out.println(Hack.class);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Each call enqueues a new request. The listener may be null, and every callback checks for
     * that.
     */
    public void download(final DownLoadListener downLoadListener) {

        Request request = new Request.Builder()
                .url(mUrl)
                .build();
        OkHttpClientHelper.getOkHttpInstance().newCall(request).enqueue(new Callback() {
            {
                if (Build.VERSION.SDK_INT < 21) {
                    try {
                        System.out.println(Hack.class);
                    } catch (Throwable e) {
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                if (downLoadListener != null) {
                    downLoadListener.onDownloadFailed(e);
                }
            }


            @Override
            public void onResponse(Call call, Response response) {
                // Only responses with a 2xx status code are written to disk; others fail the download.
                if (response.isSuccessful()) {
                    InputStream is = null;
                    byte[] buf = new byte[1024];
                    int len;
                    FileOutputStream fos = null;

                    // mDownloadPath names a directory, not the file; the file inside it is named
                    // by getFilenameFromUrl.
                    File savePathFile = new File(mDownloadPath);
                    if (!savePathFile.exists()) {
                        savePathFile.mkdirs();
                    }

                    try {
                        is = response.body().byteStream();
                        long total = response.body().contentLength();
                        File file = new File(savePathFile, getFilenameFromUrl(mUrl));
                        // An existing file with the same name is truncated and overwritten.
                        fos = new FileOutputStream(file);
                        long sum = 0;
                        while ((len = is.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                            sum += len;
                            // This is the percentage of bytes read so far against Content-Length.
                            // For example, 512 of 2048 bytes gives 25. Without a length (-1) none is told.
                            int progress = (int) (sum * 1.0f / total * 100);
                            if (downLoadListener != null && total > 0) {
                                downLoadListener.onDownloading(progress);
                            }
                        }
                        fos.flush();
                        if (downLoadListener != null) {
                            downLoadListener.onDownloadSuccess(file);
                        }
                    } catch (IOException e) {
                        if (downLoadListener != null) {
                            downLoadListener.onDownloadFailed(e);
                        }
                    } finally {
                        // These closes run on both paths, so the body stream and the file are
                        // closed even after an exception.
                        IOUtil.close(is);
                        IOUtil.close(fos);
                    }
                } else {
                    // The body of a failed response is never read, so it is closed here; the
                    // status code can still be read afterwards for the message.
                    response.close();
                    if (downLoadListener != null) {
                        downLoadListener.onDownloadFailed(new IOException("HTTP " + response.code()));
                    }
                }

            }
        });

    }


    private String getFilenameFromUrl(String url) {
        String fileName = url.substring(url.lastIndexOf('/') + 1);
        if (TextUtils.isEmpty(fileName) || fileName.equals(url)) {
            fileName = UUID.randomUUID() + ".tmp";
        }
        return fileName;
    }

    /**
     * The callback must implement success and failure; progress is optional and ignored by
     * default.
     */
    public static abstract class DownLoadListener {
        public DownLoadListener() {
            if (Build.VERSION.SDK_INT < 21) {
                try {
                    System.out.println(Hack.class);
                } catch (Throwable e) {
                }
            }
        }

        public abstract void onDownloadSuccess(File file);

        /**
         * Called once per chunk with a value from 0 to 100; the value is truncated, so several
         * chunks can repeat it.
         */
        public void onDownloading(int progress) {

        }

        public abstract void onDownloadFailed(IOException e);
    }
}
