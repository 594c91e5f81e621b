package com.cyrifen.adsdk.downloader;

/**
 * 下载任务的总大小与已完成大小
 */
public class LoadInfo {
	private int fileSize;
	private int complete;

	public LoadInfo(int fileSize, int complete, String url) {
		this.fileSize = fileSize;
		this.complete = complete;
	}

	public int getFileSize() {
		return fileSize;
	}

	public int getComplete() {
		return complete;
	}
}
