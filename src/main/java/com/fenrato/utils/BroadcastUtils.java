/*
 * Holds the broadcast action string used for game download progress messages.
 */
package com.fenrato.utils;

public class BroadcastUtils {

    /**
     * 发送游戏下载进度消息
     */
    public static final String GAMES_DOWNLOAD_PROGRESS_MSG = "com.cyrifen.games_download_progress_msg";
}
