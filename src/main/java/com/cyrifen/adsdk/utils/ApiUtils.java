/*
 * Reports ad events and download events to the ad server. Each method captures its arguments and
 * builds a log bean inside a GeneralExecutor task. The bean is serialized to JSON with fastjson
 * and POSTed with OkHttp's asynchronous enqueue, so the caller never waits for the network. Access
 * logs carry an action key plus device and app identity; download logs carry the URL and, in one
 * overload, progress and file size. Results are only printed; nothing reaches the caller on
 * success or failure.
 */
package com.cyrifen.adsdk.utils;

import android.content.Context;
import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.cyrifen.adsdk.AdSdk;
import com.cyrifen.adsdk.model.DownloadProgress;
import com.cyrifen.adsdk.model.UserAccessLog;
import com.cyrifen.adsdk.model.UserDownloadLog;
import com.cyrifen.adsdk.thread.GeneralExecutor;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ApiUtils {

    /**
     * 上传访问日志
     *
     * @param actionKey 广告事件编码
     */
    public static void sendAccessLog(final String actionKey) {
        // The instance is looked up at call time, but fields such as mContext, appName and channel
        // are read only when the task's execute() runs.
        AdSdk sdk = AdSdk.getInstance();
        GeneralExecutor.Task networkTask = new GeneralExecutor.Task("", 1000, "") {
            @Override
            public void execute() {
                // A fresh bean per task means concurrent calls never share log state.
                UserAccessLog accessLog = new UserAccessLog();
                accessLog.setActionKey(actionKey);
                accessLog.setRemark(sdk.appName);
                accessLog.setApp(sdk.mContext.getPackageName());
                accessLog.setChannel(sdk.channel);
                accessLog.setAppVersion("1.3.1");
                accessLog.setAndroidId(DeviceUtil.getAndroidId(sdk.mContext));
                accessLog.setDeviceBrand(Build.BRAND);
                accessLog.setDeviceModel(Build.MODEL);
                accessLog.setLanguage(DeviceUtil.getDeviceLanguage());
                accessLog.setAndroidVersion(DeviceUtil.getDeviceAndroidVersion());

                // A client is obtained for each send from HttpUtils.initOkHttpClient using the SDK
                // context.
                OkHttpClient okHttpClient = HttpUtils.initOkHttpClient(sdk.mContext);//其中sdk.mContext是上下文
                // fastjson serializes the bean through its getters; fields never set, such as
                // targetUrl in this overload, are null and are left out under fastjson's default
                // settings.
                String sendDataStr = JSON.toJSONString(accessLog);//accessLog就是要发送的实体bean，转换成json字符串
                System.out.println(sendDataStr);
                // The charset in the media type makes OkHttp encode the JSON string as UTF-8.
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");// json格式
                RequestBody requestBody = RequestBody.create(mediaType, sendDataStr);
                // An empty Headers object; headers() replaces whatever the builder held, so only
                // OkHttp's own headers are sent.
                Headers headers = new Headers.Builder().build();
                final Request request = new Request.Builder()// 构造http请求
                        .url("https://api.adserver.example/beer/sendAccessLog")
                        .post(requestBody)
                        .headers(headers)
                        .build();

                // enqueue returns immediately; the callbacks run later on OkHttp's dispatcher
                // threads, not on the thread that ran execute().
                okHttpClient.newCall(request).enqueue(new Callback() {
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                    }

                    // Any HTTP status, including error codes, arrives here; only transport
                    // failures go to onFailure.
                    public void onResponse(Call call, Response response) {
                        int responseCode = response.code();
                        String responseStr;
                        try {
                            // string() reads the whole body and closes it; a read error leaves
                            // responseStr null, which prints as "null".
                            responseStr = response.body().string();// 服务器返回的文本
                        } catch (IOException e) {
                            responseStr = null;
                        }
                        System.out.println("*******************************responseStr: " + responseStr);
                        System.out.println("*******************************responseCode: " + responseCode);
                    }
                });
            }
        };
        GeneralExecutor.execute(networkTask);
    }

    /**
     * Same flow as the one-argument overload, with targetUrl added to the log.
     * AppEntranceUtil.popup passes either the promotion's target URL or its package name as this
     * value.
     */
    public static void sendAccessLog(final String actionKey, final String targetUrl) {
        AdSdk sdk = AdSdk.getInstance();
        GeneralExecutor.Task networkTask = new GeneralExecutor.Task("", 1000, "") {
            @Override
            public void execute() {
                    UserAccessLog accessLog = new UserAccessLog();
                    accessLog.setActionKey(actionKey);
                    accessLog.setRemark(sdk.appName);
                    accessLog.setApp(sdk.mContext.getPackageName());
                    accessLog.setChannel(sdk.channel);
                    accessLog.setAppVersion("1.3.1");
                    accessLog.setAndroidId(DeviceUtil.getAndroidId(sdk.mContext));
                    accessLog.setDeviceBrand(Build.BRAND);
                    accessLog.setDeviceModel(Build.MODEL);
                    accessLog.setLanguage(DeviceUtil.getDeviceLanguage());
                    accessLog.setAndroidVersion(DeviceUtil.getDeviceAndroidVersion());
                    // The only field that differs from the one-argument overload; everything else
                    // is filled identically.
                    accessLog.setTargetUrl(targetUrl);

                OkHttpClient okHttpClient = HttpUtils.initOkHttpClient(sdk.mContext);//其中sdk.mContext是上下文
                String sendDataStr = JSON.toJSONString(accessLog);//accessLog就是要发送的实体bean，转换成json字符串
                System.out.println(sendDataStr);
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");// json格式
                RequestBody requestBody = RequestBody.create(mediaType, sendDataStr);
                Headers headers = new Headers.Builder().build();
                final Request request = new Request.Builder()// 构造http请求
                        .url("https://api.adserver.example/beer/sendAccessLog")
                        .post(requestBody)
                        .headers(headers)
                        .build();

                okHttpClient.newCall(request).enqueue(new Callback() {
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                    }

                    public void onResponse(Call call, Response response) {
                        int responseCode = response.code();
                        String responseStr;
                        try {
                            responseStr = response.body().string();// 服务器返回的文本
                        } catch (IOException e) {
                            responseStr = null;
                        }
                        System.out.println("*******************************responseStr: " + responseStr);
                        System.out.println("*******************************responseCode: " + responseCode);
                    }
                });
            }
        };
        GeneralExecutor.execute(networkTask);
    }


    /**
     * 上传下载记录
     *
     * @param downloadProgress
     * @param progress
     */
    public static void sendDownloadLog(final DownloadProgress downloadProgress, final int progress, final long fileSize, final Context context) {
        // Reports one progress snapshot of a download. The same URL fills both fromUrl and
        // downloadUrl, and progress and fileSize are sent as decimal strings. The passed context
        // supplies the Android ID and the HTTP client, while the package name still comes from the
        // SDK context.
        AdSdk sdk = AdSdk.getInstance();
        GeneralExecutor.Task networkTask = new GeneralExecutor.Task("", 1000, "") {
            @Override
            public void execute() {
                UserDownloadLog userDownloadLog = new UserDownloadLog();
                userDownloadLog.setFromUrl(downloadProgress.getUrl());
                userDownloadLog.setDownloadUrl(downloadProgress.getUrl());
                userDownloadLog.setProgressStatus(String.valueOf(progress));
                userDownloadLog.setFileSize(String.valueOf(fileSize));
                userDownloadLog.setAppVersion("1.3.1");
                userDownloadLog.setApp(sdk.mContext.getPackageName());
                userDownloadLog.setAndroidId(DeviceUtil.getAndroidId(context));

                OkHttpClient okHttpClient = HttpUtils.initOkHttpClient(context);
                String sendDataStr = JSON.toJSONString(userDownloadLog);//userDownloadLog就是要发送的实体bean，转换成json字符串
                System.out.println(sendDataStr);
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");// json格式
                RequestBody requestBody = RequestBody.create(mediaType, sendDataStr);
                Headers headers = new Headers.Builder().build();
                final Request request = new Request.Builder()// 构造http请求
                        .url("https://api.adserver.example/beer/sendDownloadLog")
                        .post(requestBody)
                        .headers(headers)
                        .build();

                // Responses are only printed with a sendDownloadLog prefix; a failed upload is
                // neither retried nor queued.
                okHttpClient.newCall(request).enqueue(new Callback() {
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                    }

                    public void onResponse(Call call, Response response) {
                        int responseCode = response.code();
                        String responseStr;
                        try {
                            responseStr = response.body().string();// 服务器返回的文本
                        } catch (IOException e) {
                            responseStr = null;
                        }
                        System.out.println("********************sendDownloadLog responseStr: " + responseStr);
                        System.out.println("********************sendDownloadLog responseCode: " + responseCode);
                    }
                });
            }
        };
        GeneralExecutor.execute(networkTask);
    }

    /**
     * 上传下载记录
     *
     * @param urlstr
     */
    public static void sendDownloadLog(final String urlstr) {
        // Sends a download record that holds only the URL plus app name, package and Android ID,
        // with no progress or size.
        AdSdk sdk = AdSdk.getInstance();
        GeneralExecutor.Task networkTask = new GeneralExecutor.Task("", 1000, "") {
            @Override
            public void execute() {
                    UserDownloadLog userDownloadLog = new UserDownloadLog();
                    userDownloadLog.setAppVersion("1.3.1");
                    userDownloadLog.setAndroidId(DeviceUtil.getAndroidId(sdk.mContext));
                    userDownloadLog.setDownloadUrl(urlstr);
                    userDownloadLog.setRemark(sdk.appName);
                    userDownloadLog.setApp(sdk.mContext.getPackageName());

                OkHttpClient okHttpClient = HttpUtils.initOkHttpClient(sdk.mContext);//其中sdk.mContext是上下文
                String sendDataStr = JSON.toJSONString(userDownloadLog);//userDownloadLog就是要发送的实体bean，转换成json字符串
                System.out.println(sendDataStr);
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");// json格式
                RequestBody requestBody = RequestBody.create(mediaType, sendDataStr);
                Headers headers = new Headers.Builder().build();
                final Request request = new Request.Builder()// 构造http请求
                        .url("https://api.adserver.example/beer/sendDownloadLog")
                        .post(requestBody)
                        .headers(headers)
                        .build();

                okHttpClient.newCall(request).enqueue(new Callback() {
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                    }

                    public void onResponse(Call call, Response response) {
                        int responseCode = response.code();
                        String responseStr;
                        try {
                            responseStr = response.body().string();// 服务器返回的文本
                        } catch (IOException e) {
                            responseStr = null;
                        }
                        System.out.println("********************sendDownloadLog responseStr: " + responseStr);
                        System.out.println("********************sendDownloadLog responseCode: " + responseCode);
                    }
                });
            }
        };
        GeneralExecutor.execute(networkTask);
    }

}
