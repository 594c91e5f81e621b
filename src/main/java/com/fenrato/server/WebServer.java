package com.fenrato.server;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

import fi.iki.elonen.NanoHTTPD;

/**
 * 本地资源服务器：GET /<path> 返回 assets 中的同名文件，没有时返回 404
 */
public class WebServer extends NanoHTTPD {

    public static final String HOST = "127.0.0.1";

    public static final int PORT = 8686;

    private final AssetManager assetManager;

    public WebServer(AssetManager assetManager) {
        super(HOST, PORT);
        this.assetManager = assetManager;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String path = session.getUri().substring(1);
        try {
            InputStream in = assetManager.open(path);
            return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(path), in, in.available());
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
        }
    }
}
