/*
 * Downloads one URL into a local file using several threads, each fetching its own byte range with
 * an HTTP Range request and writing at that offset in a preallocated file. getDownloaderInfors
 * must run before download. On first use it reads the content length, sizes the file, splits it
 * into segments and saves them through DownloaderDaoImpl. Later calls rebuild the segments and
 * progress from that store. Threads share the volatile state, store their own progress after every
 * write, and push the total to GamesDAOImpl. When the total reaches fileSize the file is copied
 * under a "saved_" name; on error the task restarts from scratch.
 */
package com.cyrifen.adsdk.downloader;

import android.content.Context;
import android.util.Log;

import com.cyrifen.adsdk.AdSdk;
import com.cyrifen.adsdk.database.DownloaderDaoImpl;
import com.cyrifen.adsdk.database.GamesDAOImpl;
import com.cyrifen.adsdk.utils.ApiUtils;
import com.cyrifen.adsdk.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DownLoader {
	private String urlstr; //下载的地址
	private String localfile;  //保存路径
	private int threadcount;   //线程数
	/**
	 * Total byte count; it stays 0 until getDownloaderInfors sets it, and is set back to 0 when
	 * the length can't be read or the file can't be sized.
	 */
	private int fileSize;
	private Context context;
	private static final int INIT = 1;
	private static final int DOWNLOADING = 2;
	private static final int PAUSE = 3;
	/**
	 * Volatile because the caller's thread writes it through download and pause while each
	 * DownloadThread reads it once per chunk.
	 */
	private volatile int state = INIT;
	/**
	 * Segment list; null until getDownloaderInfors runs, and download does nothing while it is
	 * null.
	 */
	private List<DownloadInfo> infos;

	public DownLoader(String urlstr, String localfile, int threadcount, Context context) {
		this.urlstr = urlstr;
		this.localfile = localfile;
		this.threadcount = threadcount;
		this.context = context;

		System.out.println("***************localfile : " + localfile);
	}

	public boolean isdownloading() {
		return state == DOWNLOADING;
	}

	public LoadInfo getDownloaderInfors() {
		if (isFirst(urlstr)) {
			Log.v("TAG", "isFirst");
			init();
			if (fileSize <= 0) {
				return null;
			}
			// Integer division, so the last segment takes the remainder: with fileSize 10 and
			// threadcount 3, range is 3 and the segments are 0-2, 3-5 and 6-9.
			int range = fileSize / threadcount;
			infos = new ArrayList<DownloadInfo>();
			for (int i = 0; i < threadcount - 1; i++) {
				DownloadInfo info = new DownloadInfo(i, i * range,
						(i + 1) * range - 1, 0, urlstr);
				infos.add(info);
			}
			DownloadInfo info = new DownloadInfo(threadcount - 1,
					(threadcount - 1) * range, fileSize - 1, 0, urlstr);
			infos.add(info);
			//保存infos中的数据到数据库
			DownloaderDaoImpl.getInstance(context).saveInfos(infos);
			//创建一个LoadInfo对象记载下载器的具体信息
			LoadInfo loadInfo = new LoadInfo(fileSize, 0, urlstr);
			return loadInfo;
		} else {
			//得到数据库中已有的urlstr的下载器的具体信息
			infos = DownloaderDaoImpl.getInstance(context).getInfos(urlstr);
			Log.v("TAG", "not isFirst size=" + infos.size());
			int size = 0;
			int compeleteSize = 0;
			// Sums over all threads; segments 0-2 and 3-5 with 1 and 3 bytes done give size 6 and
			// completed 4.
			for(DownloadInfo info : infos) {
				compeleteSize+=info.getCompeleteSize();
				size+=(info.getEndPos()-info.getStartPos() + 1);
			}
			//继续下载时新建的下载器也要知道文件大小，否则暂停会被当作下载完成
			fileSize = size;
			return new LoadInfo(size, compeleteSize, urlstr);
		}
	}

	/* 初始化 */
	private void init() {
		try {
			// A length that is already known is kept, so only the first call asks the server.
			if (this.fileSize<=0) {
				this.fileSize = getContentLength();
			}

			File file = new File(this.localfile);
			if (!file.exists()) {
				file.createNewFile();
			}

			try (RandomAccessFile randOut = new RandomAccessFile(this.localfile,
					"rwd")) {
				// Preallocating the whole file lets each thread seek to its own offset and write
				// independently.
				randOut.setLength(this.fileSize);
			}
		} catch (Exception e) {
			e.printStackTrace();
			//文件无法创建或设定大小时不下载
			this.fileSize = 0;
		}
	}

	/* 获得文件的长度 */
	private int getContentLength() {
		// Stays 0 if the request throws; HttpURLConnection also reports -1 when no length is sent,
		// and either value makes getDownloaderInfors return null.
		int length = 0;
		try {
			URL url = new URL(this.urlstr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(1000 * 10);
			conn.setReadTimeout(1000 * 10);
			conn.setRequestMethod("GET");
			// Asks for an uncompressed body so the reported length matches the bytes that get
			// written.
			conn.setRequestProperty("Accept-Encoding", "identity");
			//表示为一个浏览器发送数据
			conn.setRequestProperty("User-Agent"," Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2062.120 Safari/537.36");
			length = conn.getContentLength();
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("*********** GetContentLength: " + length);
		return length;
	}

	/* 判断文件是否为第一次下载 */
	private boolean isFirst(String urlstr) {
		return DownloaderDaoImpl.getInstance(context).isFirstDownload(urlstr);
	}

	public void download() {
		if (infos != null) {
			// Returning here keeps a second call from starting duplicate threads over the same
			// ranges.
			if (state == DOWNLOADING)
				return;
			state = DOWNLOADING;
			for (DownloadInfo info : infos) {
				new DownloadThread(info.getThreadId(), info.getStartPos(),
						info.getEndPos(), info.getCompeleteSize(), info.getUrl())
						.start();
			}
		}
	}

	public void delete(String urlstr) {
		DownloaderDaoImpl.getInstance(context).delete(urlstr);
	}

	public void pause() {
		// Threads see this only after their next read returns, so the stop is not immediate.
		state = PAUSE;
	}

	public void reset() {
		state = INIT;
	}

	/*下载线程DownloadThread*/
	public class DownloadThread extends Thread {
		private int threadId;
		private int startPos;
		private int endPos;
		private int compeleteSize;
		private String urlstr;
		/**
		 * Starts at 0, so the first chunk written always triggers a total-progress update.
		 */
		private long lastUpdateTime;
		public DownloadThread(int threadId, int startPos, int endPos,
				int compeleteSize, String urlstr) {
			this.threadId = threadId;
			this.startPos = startPos;
			this.endPos = endPos;
			this.compeleteSize = compeleteSize;
			this.urlstr = urlstr;
		}

		@Override
		public void run() {
			HttpURLConnection conn= null;
			RandomAccessFile randOut = null;
			InputStream inStream = null;
			boolean restarted = false;
			try {
				URL url = new URL(urlstr);
				conn = (HttpURLConnection) url
						.openConnection();
				conn.setConnectTimeout(150000);
				conn.setReadTimeout(3000000);
				conn.setRequestMethod("GET");
				// Resumes past bytes already written: start 3, 1 byte done and end 5 give
				// "bytes=4-5", and the seek below uses the same offset 4.
				conn.setRequestProperty("Range", "bytes="
						+ (startPos + compeleteSize) + "-" + endPos);
				randOut = new RandomAccessFile(localfile, "rwd");
				randOut.seek(startPos + compeleteSize);

				inStream = conn.getInputStream();
				byte[] buffer = new byte[1024 * 4];
				int offset = 0;
				while ((offset = inStream.read(buffer)) != -1) {
					// The check comes after the read, so that chunk is dropped unwritten and
					// uncounted; stored progress still matches the file, and a resume requests
					// those bytes again.
					if(state == PAUSE){
						System.out.println("************** DownloadThread pause.");
						GamesDAOImpl.getInstance(context).updateDownloadStatus(1, urlstr);
						break;
					}
					randOut.write(buffer, 0, offset);
					compeleteSize += offset;
					// Storing after every chunk lets a new DownLoader resume from the exact byte.
					DownloaderDaoImpl.getInstance(context).updateInfos(threadId, compeleteSize, urlstr);

					//每秒钟更新一次totalCompleteSize整个任务的下载进度到数据库
					if ((System.currentTimeMillis() - lastUpdateTime) > 1000) {
						// Totals are read back from the stored segments of all threads, since this
						// thread only tracks its own count.
						int totalCompleteSize = getDownloaderInfors().getComplete();
						int totalSize = getDownloaderInfors().getFileSize();
						GamesDAOImpl.getInstance(context).updateCompleteSize(totalCompleteSize, urlstr);

						System.out.println("********* DownloadThread compeleteSize: " + totalCompleteSize + ", totalSize: " + totalSize);
						lastUpdateTime = System.currentTimeMillis();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				//下载异常了。重新下载
				restarted = true;
				// Progress and the cached task are dropped, and a new task restarts the whole URL
				// with a single thread.
				AdSdk.getInstance().deleteDownloadTask(urlstr);
				delete(urlstr);
				(new DownloadTask(context, AdSdk.getInstance().downloaders)).execute(new String[]{urlstr, localfile, "1"});
				ApiUtils.sendAccessLog("285_0_0_0_0", urlstr);
			}finally{
				try{
					if(conn!= null){
						conn.disconnect();
					}
					if(randOut!= null){
						randOut.close();
					}
					if(inStream!= null){
						inStream.close();
					}

					//出错时已删除进度并重新下载，这里不能再初始化，也不算完成
					int totalCompleteSize = restarted ? 0 : getDownloaderInfors().getComplete();
					System.out.println(" # " + "********************************* # downloader finally , file: " + localfile+ ", totalCompleteSize : " + totalCompleteSize);
					System.out.println("fileSize: " + fileSize);
					// Every thread runs this check when it ends; one that paused or ended early
					// sees a total below fileSize and takes the else branch.
					if (!restarted && totalCompleteSize >= fileSize) {
						String tempFilePath = localfile;
						// Builds the copy name beside the file: "/d/x.apk" becomes
						// "/d/saved_x.apk", and a path with no slash becomes "saved_" plus the
						// whole path.
						String shortName = tempFilePath.substring(tempFilePath.lastIndexOf("/") + 1);
						String savedFilePath = tempFilePath.substring(0, tempFilePath.lastIndexOf("/") + 1) + "saved_" + shortName;
						System.out.println("*************** download finished, rename file localFile: " + localfile);
						System.out.println("*************** download finished, rename file savedFilePath: " + savedFilePath);
						FileUtil.copyFile(localfile, savedFilePath);

						GamesDAOImpl.getInstance(context).updateCompleteSize(totalCompleteSize, urlstr);
						GamesDAOImpl.getInstance(context).updateDownloadStatus(3, urlstr);
						//记录下载成功日志
						ApiUtils.sendAccessLog("286_0_0_0_0", urlstr);
					} else {
						System.out.println("*************** download error, rename file localFile: " + localfile);
					}
				}catch (IOException e){
					e.printStackTrace();
				}
			}
		}
	}
}
