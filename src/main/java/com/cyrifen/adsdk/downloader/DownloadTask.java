/*
 * Prepares and starts a download on an AsyncTask whose parameters are the URL, the local path and
 * the thread count. The background step reuses the DownLoader cached for the URL in the shared
 * map, or creates and caches one. It then loads that downloader's segment info unless it is
 * already downloading. The UI-thread step stores the total size and starts the download.
 */
package com.cyrifen.adsdk.downloader;

import android.content.Context;
import android.os.AsyncTask;

import com.cyrifen.adsdk.database.GamesDAOImpl;

import java.util.Map;

public class DownloadTask extends AsyncTask<String, Integer, LoadInfo>  {
		private DownLoader downloader = null;
		private String urlStr = null;
		private Context mContext = null;
		
		private Map<String, DownLoader> downloaders = null;
		
		public DownloadTask(Context mContext,Map<String, DownLoader> downloaders) {
			this.mContext = mContext;
			this.downloaders = downloaders;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected LoadInfo doInBackground(String... params) {
			// 第一步,判断下载器是否已经被放入缓存中
			urlStr = params[0];
			String localFilePath = params[1];
			// The count arrives as a decimal string; anything else throws NumberFormatException.
			int threadNum = Integer.parseInt(params[2]);
			
			downloader = downloaders.get(urlStr);
			
			// 第二步,如果不在缓存中,那么重新初始化下载器并放入缓存中
			if(downloader == null)
			{
				downloader = new DownLoader(urlStr, localFilePath, threadNum, mContext);
				downloaders.put(urlStr, downloader);
			}
			
			// 第三步,如果下载任务没有在执行,执行获取文件的数据信息,如果正在执行什么都不做
			if (!downloader.isdownloading()) {
				return downloader.getDownloaderInfors();
			}
			// Null makes onPostExecute do nothing, so a running download is not started again.
			return null;
		}

		@Override
		protected void onPostExecute(LoadInfo result) {
			if (result != null) {
						System.out.println("**************** updateTotalSize:" + urlStr + ", totalSize: " + result.getFileSize());

						// 保存总文件大小
						GamesDAOImpl.getInstance(mContext).updateTotalSize(result.getFileSize(), urlStr);
						downloader.download();
			} 
		}
	}
