/*
 * Builds usage and download records and posts them as JSON to the log server. Each method hands a
 * GeneralExecutor.Task to the executor. Inside execute() it fills a UserAccessLog or
 * UserDownloadLog from its arguments, DeviceUtil and Build, turns it into JSON with fastjson, and
 * enqueues an OkHttp POST to CommonUtils.API_SERVER plus an endpoint name. The callbacks only
 * print the outcome, so callers get no result and no error back. No state is kept between calls,
 * but BaseUtils.init must already have run, because every record reads its package name through
 * BaseUtils.getContext.
 */
package com.fenrato.utils;

import android.content.Context;
import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.cyrifen.adsdk.model.DownloadProgress;
import com.cyrifen.adsdk.model.UserAccessLog;
import com.cyrifen.adsdk.model.UserDownloadLog;
import com.cyrifen.adsdk.thread.GeneralExecutor;
import com.cyrifen.adsdk.utils.DeviceUtil;
import com.cyrifen.adsdk.utils.HttpUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Static helpers only; every method returns void and reports nothing to its caller, so a caller
 * cannot tell whether a record reached the server.
 */
public class ApiUtils {

    /**
     * 用户各项数据上传
     */
    public static void sendAccessLog(final String actionKey, final Context context) {
        // Building the record and the request both happen inside the task's execute(), whenever
        // GeneralExecutor calls it, not in the body of this method.
        GeneralExecutor.execute(new GeneralExecutor.Task("", 1000, "") {
            @Override
            public void execute() {
                // 创建上传对象
                final UserAccessLog userAccessLog = new UserAccessLog();
                userAccessLog.setChannel(CommonUtils.CHANNEL);
                // The package name comes from the context stored by BaseUtils.init, not from the
                // context argument; if init was never called, getContext throws inside the task.
                userAccessLog.setApp(BaseUtils.getContext().getPackageName());
                // The app version is a fixed string in all four methods, so a change to the
                // reported version has to be made in each of them.
                userAccessLog.setAppVersion("1.3.1");
                // The context argument is used only for the Android ID lookup and for building the
                // OkHttp client.
                userAccessLog.setAndroidId(DeviceUtil.getAndroidId(context));
                userAccessLog.setActionKey(actionKey);
                // Brand and model come straight from android.os.Build, so they describe the device
                // the app runs on.
                userAccessLog.setDeviceBrand(Build.BRAND);
                userAccessLog.setDeviceModel(Build.MODEL);
                userAccessLog.setLanguage(DeviceUtil.getDeviceLanguage());
                userAccessLog.setAndroidVersion(DeviceUtil.getDeviceAndroidVersion());

                //生成okhttp连接
                OkHttpClient okHttpClient = HttpUtils.initOkHttpClient(context);
                //转换请求参数成String string
                String sendLogJsonStr = JSON.toJSONString(userAccessLog);
                System.out.println(sendLogJsonStr);
                //直接于这里生成RequestBody 同时设置content-type
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), sendLogJsonStr);
                // An empty header set; headers() replaces any headers set earlier on the builder,
                // and the JSON content type travels with the RequestBody instead.
                Headers headers = new Headers.Builder().build();
                Request request = new Request.Builder().url(CommonUtils.API_SERVER + "sendAccessLog").post(requestBody).headers(headers).build();
                // newCall only prepares the request; it is sent once enqueue hands it to OkHttp's
                // dispatcher, and execute() returns without waiting for it.
                Call call = okHttpClient.newCall(request);
                //异步请求，内部已开线程

                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Network failures and timeouts are only printed; nothing retries, so the
                        // record is lost.
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Every HTTP status, 4xx and 5xx included, arrives here; the code is
                        // printed but never checked.
                        int responseCode = response.code();
                        // string() reads the whole body into memory and can be called only once
                        // per response.
                        String responseStr = response.body().string();
                        System.out.println("*******************************responseStr: " + responseStr);
                        System.out.println("*******************************responseCode: " + responseCode);
                    }
                });
            }
        });
    }

    /**
     * Same flow as the two-argument overload, plus a free-text remark; the setters run in a
     * different order, but that changes nothing in the record that is sent.
     */
    public static void sendAccessLog(final String actionKey, final String remark, final Context context) {
        GeneralExecutor.execute(new GeneralExecutor.Task("", 1000, "") {
            @Override
            public void execute() {
                // 创建上传对象
                final UserAccessLog userAccessLog = new UserAccessLog();
                userAccessLog.setActionKey(actionKey);
                // The remark is the only field this overload adds to the access record.
                userAccessLog.setRemark(remark);
                userAccessLog.setApp(BaseUtils.getContext().getPackageName());
                userAccessLog.setChannel(CommonUtils.CHANNEL);
                userAccessLog.setAppVersion("1.3.1");
                userAccessLog.setAndroidId(DeviceUtil.getAndroidId(context));
                userAccessLog.setDeviceBrand(Build.BRAND);
                userAccessLog.setDeviceModel(Build.MODEL);
                userAccessLog.setLanguage(DeviceUtil.getDeviceLanguage());
                userAccessLog.setAndroidVersion(DeviceUtil.getDeviceAndroidVersion());

                //生成okhttp连接
                OkHttpClient okHttpClient = HttpUtils.initOkHttpClient(context);
                //转换请求参数成String string
                String sendLogJsonStr = JSON.toJSONString(userAccessLog);
                System.out.println(sendLogJsonStr);
                //直接于这里生成RequestBody 同时设置content-type
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), sendLogJsonStr);
                Headers headers = new Headers.Builder().build();
                Request request = new Request.Builder().url(CommonUtils.API_SERVER + "sendAccessLog").post(requestBody).headers(headers).build();
                Call call = okHttpClient.newCall(request);
                //异步请求，内部已开线程

                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        int responseCode = response.code();
                        String responseStr = response.body().string();
                        System.out.println("*******************************responseStr: " + responseStr);
                        System.out.println("*******************************responseCode: " + responseCode);
                    }
                });
            }
        });
    }


    /**
     * A download record that carries only the URL, app, version and Android ID; unlike the access
     * logs it sends no channel, brand, model, language or Android version.
     */
    public static void sendDownloadLog(final String urlstr, final Context context) {
        GeneralExecutor.execute(new GeneralExecutor.Task("", 1000, "") {
            @Override
            public void execute() {
                // 创建上传对象
                final UserDownloadLog downloadLog = new UserDownloadLog();
                downloadLog.setAppVersion("1.3.1");
                downloadLog.setAndroidId(DeviceUtil.getAndroidId(context));
                downloadLog.setDownloadUrl(urlstr);
                downloadLog.setApp(BaseUtils.getContext().getPackageName());

                //生成okhttp连接
                OkHttpClient okHttpClient = HttpUtils.initOkHttpClient(context);
                //转换请求参数成String string
                String sendLogJsonStr = JSON.toJSONString(downloadLog);
                System.out.println(sendLogJsonStr);
                //直接于这里生成RequestBody 同时设置content-type
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), sendLogJsonStr);
                Headers headers = new Headers.Builder().build();
                // Same endpoint as the progress overload below, so the server receives both kinds
                // of download record at one URL.
                Request request = new Request.Builder().url(CommonUtils.API_SERVER + "sendDownloadLog").post(requestBody).headers(headers).build();
                Call call = okHttpClient.newCall(request);
                //异步请求，内部已开线程

                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        int responseCode = response.code();
                        String responseStr = response.body().string();
                        System.out.println("********************sendDownloadLog responseStr: " + responseStr);
                        System.out.println("********************sendDownloadLog responseCode: " + responseCode);
                    }
                });
            }
        });
    }



    /**
     * 游戏下载进度上传
     */
    public static void sendDownloadLog(final DownloadProgress downloadProgress, final int progress, final long fileSize, final Context context) {
        // Reports one snapshot of a download in progress; every call sends a separate POST, so
        // frequent progress updates mean frequent requests.
        GeneralExecutor.execute(new GeneralExecutor.Task("", 1000, "") {
            @Override
            public void execute() {
                // 创建上传对象
                final UserDownloadLog downloadLog = new UserDownloadLog();
                // The progress URL fills both fromUrl and downloadUrl, so the two fields always
                // match in this record.
                downloadLog.setFromUrl(downloadProgress.getUrl());
                downloadLog.setDownloadUrl(downloadProgress.getUrl());
                // Progress and file size are sent as strings: progress 45 becomes "45", and
                // fileSize 1048576 becomes "1048576". Neither value is range-checked here.
                downloadLog.setProgressStatus(String.valueOf(progress));
                downloadLog.setFileSize(String.valueOf(fileSize));
                downloadLog.setAppVersion("1.3.1");
                downloadLog.setApp(BaseUtils.getContext().getPackageName());
                downloadLog.setAndroidId(DeviceUtil.getAndroidId(context));

                //生成okhttp连接
                OkHttpClient okHttpClient = HttpUtils.initOkHttpClient(context);
                //转换请求参数成String string
                String sendLogJsonStr = JSON.toJSONString(downloadLog);
                System.out.println(sendLogJsonStr);
                //直接于这里生成RequestBody 同时设置content-type
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), sendLogJsonStr);
                Headers headers = new Headers.Builder().build();
                Request request = new Request.Builder().url(CommonUtils.API_SERVER + "sendDownloadLog").post(requestBody).headers(headers).build();
                Call call = okHttpClient.newCall(request);
                //异步请求，内部已开线程

                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // As with the access logs, a failed upload is printed and dropped.
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        int responseCode = response.code();
                        String responseStr = response.body().string();
                        // The print tag differs from the access-log callbacks, so download
                        // responses can be told apart in the output.
                        System.out.println("********************sendDownloadLog responseStr: " + responseStr);
                        System.out.println("********************sendDownloadLog responseCode: " + responseCode);
                    }
                });
            }
        });
    }
}
