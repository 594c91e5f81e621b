package com.cyrifen.adsdk.utils;

import android.content.Context;

import com.cyrifen.adsdk.AdSdk;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {

    /**
     * 设置项：服务器地址，如 http://127.0.0.1:8089。设置后所有请求发往该地址，路径和参数不变
     */
    private static final String API_SERVER_PROPERTY = "api.server";

    private static final OkHttpClient baseClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    public static OkHttpClient initOkHttpClient(Context context) {
        final String apiServer = System.getProperty(API_SERVER_PROPERTY);
        if (apiServer == null || apiServer.isEmpty()) {
            return baseClient;
        }
        final HttpUrl server = HttpUrl.get(apiServer);
        return baseClient.newBuilder().addInterceptor(new Interceptor() {
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                HttpUrl url = request.url().newBuilder()
                        .scheme(server.scheme()).host(server.host()).port(server.port()).build();
                return chain.proceed(request.newBuilder().url(url).build());
            }
        }).build();
    }

    public static JSONArray getJSONArrayFromURL(String url) throws IOException, JSONException {
        String body = getString(url);
        return body == null ? null : new JSONArray(body);
    }

    public static JSONObject getJSONObjectFromURL(String url) throws IOException, JSONException {
        String body = getString(url);
        return body == null ? null : new JSONObject(body);
    }

    /**
     * GET 请求，非 2xx 或内容为空时返回 null
     */
    private static String getString(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        try (Response response = initOkHttpClient(AdSdk.getInstance().mContext).newCall(request).execute()) {
            if (!response.isSuccessful()) {
                return null;
            }
            String body = response.body().string();
            return body.trim().isEmpty() ? null : body;
        }
    }
}
