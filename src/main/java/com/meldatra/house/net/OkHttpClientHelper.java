package com.meldatra.house.net;

import android.text.TextUtils;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Holds the one OkHttp client of the app. When the system property "server.url" is set (e.g.
 * http://127.0.0.1:8080), every request goes to that scheme, host and port, keeping its path and
 * query.
 */
public final class OkHttpClientHelper {

    private static OkHttpClient sOkHttpClient;

    private OkHttpClientHelper() {
    }

    public static synchronized OkHttpClient getOkHttpInstance() {
        if (sOkHttpClient == null) {
            sOkHttpClient = new OkHttpClient.Builder()
                    .addInterceptor(new ServerUrlInterceptor())
                    .build();
        }
        return sOkHttpClient;
    }

    private static class ServerUrlInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            String serverUrl = System.getProperty("server.url");
            HttpUrl server = TextUtils.isEmpty(serverUrl) ? null : HttpUrl.parse(serverUrl);
            if (server != null) {
                HttpUrl url = request.url().newBuilder()
                        .scheme(server.scheme())
                        .host(server.host())
                        .port(server.port())
                        .build();
                request = request.newBuilder().url(url).build();
            }
            return chain.proceed(request);
        }
    }
}
