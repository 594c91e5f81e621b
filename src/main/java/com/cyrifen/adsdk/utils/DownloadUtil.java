package com.cyrifen.adsdk.utils;

import com.cyrifen.adsdk.AdSdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 异步文件下载
 */
public class DownloadUtil {

    private static final int MAX_RETRY = 3;

    private static final DownloadUtil downloadUtil = new DownloadUtil();

    public static DownloadUtil get() {
        return downloadUtil;
    }

    /**
     * 下载 url 到 saveDir/saveName
     */
    public void download(final String url, final String saveDir, final String saveName, final OnDownloadListener listener) {
        Request request = new Request.Builder().url(url).build();
        HttpUtils.initOkHttpClient(AdSdk.getInstance().mContext).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onDownloadFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                File file = new File(saveDir, saveName);
                try (Response res = response) {
                    if (!res.isSuccessful()) {
                        throw new IOException("HTTP " + res.code() + " " + url);
                    }
                    long total = res.body().contentLength();
                    long sum = 0;
                    try (InputStream in = res.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[1024 * 8];
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                            sum += len;
                            if (total > 0) {
                                listener.onDownloading((int) (sum * 100 / total));
                            }
                        }
                    }
                } catch (IOException e) {
                    listener.onDownloadFailed(e);
                    return;
                }
                listener.onDownloadSuccess(file);
            }
        });
    }

    /**
     * 缓存文件到 缓存目录/saved_文件名，已存在时不再下载，失败最多重试 3 次
     */
    public static void cacheFile(final String url, final int retryCount) {
        final String name = url.substring(url.lastIndexOf("/") + 1);
        final File cachedFile = new File(StorageUtil.getCacheDir(), "saved_" + name);
        if (cachedFile.exists()) {
            return;
        }
        get().download(url, StorageUtil.getCacheDir(), name, new OnDownloadListener() {
            public void onDownloadSuccess(File file) {
                FileUtil.renameFile(file.getPath(), cachedFile.getPath());
            }

            public void onDownloading(int progress) {
            }

            public void onDownloadFailed(Exception e) {
                if (retryCount < MAX_RETRY) {
                    cacheFile(url, retryCount + 1);
                } else {
                    e.printStackTrace();
                }
            }
        });
    }

    public interface OnDownloadListener {
        void onDownloadSuccess(File file);

        void onDownloading(int progress);

        void onDownloadFailed(Exception e);
    }
}
