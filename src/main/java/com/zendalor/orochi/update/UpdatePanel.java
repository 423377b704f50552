/*
 * Shows an update screen inside the activity's tagged frame layout and drives downloads of a
 * client package, a queue of resource or native-library zip packages, or a text document held in
 * memory. The caller sets the action, info and tips, then onResume checks storage and network and
 * dispatches on the action, with an optional confirmation dialog in front. Each download runs in
 * DownloadAsyncTask, which resumes from a ".tmp" file and retries, and on success re-enters
 * downloadApk or downloadNextRes. Those methods find the finished file and install or unzip it,
 * and mHandler advances the queue. initDirs must run before any download, because the path fields
 * start empty; isRunning, toggled by onResume and onPause, stops the retry, read and unzip loops.
 */
package com.zendalor.orochi.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zendalor.orochi.lib.OrochiActivity;
import com.zendalor.orochi.lib.OrochiTools;
import com.zendalor.orochi.lib.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class UpdatePanel {
	
	//更新的方式
	public static final byte CUR_ACTION_APK = 1;  //下载游戏客户端
	public final static byte CUR_ACTION_RES = 2;  //下载游戏资源
	public final static byte CUR_ACTION_APK_SYS = 3;  //下载新版本系统
	
	public static final String SO_FOLDER = "libs/";  //so库存放目录
	public static final String RES_FOLDER = "Resource/";  //资源包存放 目录
	public static final String UPDATE_FOLDER = "update/";  //下载包存放目录
	/**
	 * Empty until initDirs fills them; file names are appended straight onto these strings to
	 * build full paths.
	 */
	private String save_file_path = "";
	public String res_path = "";
	private String so_path = "";
	
	public static final byte MSG_UPDATE_PROGRESS = 1;
	public static final byte MSG_DOWNLOAD_NEXT = 2;
	/**
	 * Static, so it is shared by every panel and task: it counts consecutive failed tasks in
	 * onPostExecute and goes back to 0 on success or after the exit dialog.
	 */
	public static int reconnTimes = 0;   //重连次数
	/**
	 * Bounds both the in-task connection retries in doInBackground and the task-level restarts in
	 * onPostExecute.
	 */
	public static final int RECONN_TIMES = 3;  //最大重连次数
	
	public static final int USR_CONFIRM_NO = 0;     //不需要用户确认
	public static final int USR_CONFIRM_WIFI = 1;   //除了wifi，都需要用户确认下载
	public static final int USR_CONFIRM_YES = 2;    //全部都需要用户确认下载
	
	/**
	 * Both timeouts are multiplied by (connTimes+1) in startDownload, so the third retry
	 * (connTimes 2) waits 30000 ms.
	 */
	public static final int SOCKET_TIME_OUT = 10000;  //读取超时
	public static final int CONN_TIME_OUT = 10000;   //连接超时
	
	public Activity mActivity;
	private String mExternalStoragePath;  //外存路径
	private LinearLayout mlayout;
	
	/**
	 * With this default, any non-empty tips text forces the confirmation dialog whatever the
	 * network type.
	 */
	private int confirmLevel = USR_CONFIRM_YES;
	private String tips = null;
	private ResInfo apkInfo = null;   //下载的apk文件信息
	private Vector<ResInfo> resInfos = null;  //待下载的文件信息列表
	/**
	 * Value 0 matches no case in onResume or the dialog, so nothing starts and onResume returns
	 * true.
	 */
	private byte cur_action = 0;  //默认没有该操作
	/**
	 * Written by the unzip worker thread and read by mHandler when it updates the bar; this is
	 * separate from the task's own lastProgress.
	 */
	private int lastProgress = 0;
	private TextView tipsView = null;
	private ProgressBar progressBar = null;
	/**
	 * Cleared by onPause; all background loops poll it so they stop without further callbacks.
	 */
	private boolean isRunning = false;  //前台界面是否确认运行
	private DownloadAsyncTask downTask = null;
	UpdateListener mListener;
	
	/**
	 * The activity's content view must already hold a FrameLayout carrying
	 * OrochiActivity.FRAMELAYOUT_TAG, since the inflated panel is added to it here and removed
	 * again when the resource queue empties.
	 */
	public UpdatePanel(Activity activity) {
		isRunning = true;
		mActivity = activity;
		
		LayoutInflater mInflater = (LayoutInflater) this.mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mlayout = (LinearLayout)mInflater.inflate(R.layout.update, null, false);
		tipsView = (TextView)mlayout.findViewById(R.id.tipsView);
		progressBar = (ProgressBar)mlayout.findViewById(R.id.updateProgressBar);
		// 100 matches the percent values sent by both the download task and the unzip progress.
		progressBar.setMax(100);
		FrameLayout frameLayout = (FrameLayout)mActivity.findViewById(android.R.id.content).findViewWithTag(OrochiActivity.FRAMELAYOUT_TAG);
		
		frameLayout.addView(mlayout);
		mExternalStoragePath = OrochiActivity.getExternalStorageDirectory(mActivity);
	}
	
	/**
	 * Creates the download, resource and library folders under external storage; mkdirs leaves
	 * existing folders as they are.
	 */
	public void initDirs() {
		save_file_path = mExternalStoragePath + UPDATE_FOLDER;
		File dir = new File(save_file_path);
		dir.mkdirs();  //创建下载路径
		
		res_path = mExternalStoragePath + RES_FOLDER;
		File dir1 = new File(res_path);
		dir1.mkdirs();
		
		so_path = mExternalStoragePath + SO_FOLDER;
		File dir2= new File(so_path);
		dir2.mkdirs();
	}
	
	/**
	 * Returns false when storage or network is missing or when a download or confirmation was
	 * started, and true only when the current action has nothing pending.
	 */
	public boolean onResume() {
		isRunning = true;
		boolean bToLogin = true;
		if (!OrochiActivity.isExternalStorageExist(mActivity)) {  //检查SD卡
			OrochiActivity.showConfirmAndExitTips(mActivity, mActivity.getResources().getString(R.string.tips), mActivity.getResources().getString(R.string.sd_not_ready), true);
			return false;
		}
		if (!OrochiActivity.netIsAvailable(mActivity)) {
			OrochiActivity.netDisConnected(mActivity);
			return false;
		}
		// For example, CUR_ACTION_RES with a queue, non-empty tips and USR_CONFIRM_YES shows the
		// dialog, and the dialog's confirm button later calls downloadNextRes.
		switch (cur_action) {   //分发操作
			case CUR_ACTION_APK:   //下载新版本游戏客户端
				if (apkInfo != null) {
					if (checkShowTips()) {
						showConfirmDownload();
					} else {
						downloadApk(apkInfo);
					}
					bToLogin = false;
				}
				break;
			case CUR_ACTION_RES:  //下载游戏资源包
				if (resInfos != null) {
					if (checkShowTips())
						showConfirmDownload();
					else
						downloadNextRes();
					bToLogin = false;
				}
				break;
			case CUR_ACTION_APK_SYS:  //游戏框架系统升级
				if (apkInfo != null) {
					if (checkShowTips())
						showConfirmDownload();
					else
						OrochiActivity.downloadNewApp(mActivity, apkInfo.url);
					bToLogin = false;
				}
				break;
		}
		return bToLogin;
	}
	
	/**
	 * Cancelling with interruption plus clearing isRunning stops the transfer; the partial ".tmp"
	 * file stays, so the next onResume resumes it through a Range request.
	 */
	public void onPause() {
		isRunning = false;
		//取消当前的异步请求
		if (downTask != null) {
			downTask.cancel(true);
			downTask = null;
		}
	}
	
	//判断是否需要提示用户是否升级
	public boolean checkShowTips() {
		// Example: tips "x", level USR_CONFIRM_WIFI and Wi-Fi on gives false, so onResume starts
		// the download without asking; null or empty tips never ask.
		if (tips!= null && !tips.equals("") && (confirmLevel == USR_CONFIRM_YES || (confirmLevel == USR_CONFIRM_WIFI && !OrochiActivity.isWifiOn(mActivity))))
			return true;
		return false;
	}
	
	//获取下载包存放路径
	public String getSaveFilePath() {
		return save_file_path;
	}

	//获取so库路径
	public String getLibPath() {
		return so_path;
	}

	public String getResPath() {
		return res_path;
	}
	
	//设置用户确认提示等级
	public void SetConfirmLevel(int lv) {
		confirmLevel = lv;
	}
	
	//包更新提示文本
	public void SetTips(String t) {
		tips = t;
	}
	
	
	//设置客户端升级文件信息
	public void SetApkInfo(ResInfo info) {
		apkInfo = info;
	}
	
	public ResInfo GetApkInfo() {
		return apkInfo;
	}
	
	//设置需要下载的资源文件信息列表
	public void SetResInfoList(Vector<ResInfo> infos) {
		resInfos = infos;
	}
	
	//添加资源包信息
	public void AddResInfo(ResInfo info) {
		if (resInfos == null) {
			resInfos = new Vector<ResInfo>();
		}
		resInfos.add(info);
	}
	//设置当前需要执行的操作
	public void SetCurAction(byte action) {
		cur_action = action;
	}
	
	//设置upXml处理接口
	public void SetUpdateListener(UpdateListener l) {
		mListener = l;
	}
	
	//下载到内存，结果通过OnDownloadXML回调
	public void ExecDownloadTask(String url) {
		if (downTask != null) {
			downTask.cancel(true);
			downTask = null;
		}
		downTask = new DownloadAsyncTask(mActivity);
		downTask.execute(new String[]{url,"", null});
	}
	
	//提示用户确认升级，显示后将tips置为null
	public void showConfirmDownload() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setCancelable(false);
				builder.setMessage(tips);
				builder.setTitle(R.string.tips);
				builder.setPositiveButton(R.string.confirm,  new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						switch (cur_action) {
						case CUR_ACTION_APK:   //游戏客户端
							downloadApk(apkInfo);
							break;
						case CUR_ACTION_RES:  //资源文件
							downloadNextRes();
							break;
						case CUR_ACTION_APK_SYS:  //系统升级
							OrochiActivity.downloadNewApp(mActivity, apkInfo.url);
							break;
						}
						
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mActivity.finish();
					}
				});
				builder.create().show();
				tips = null;
			}
			
		});
		
	}
	
	
	//下载.apk文件
	public void downloadApk(ResInfo info) {
		if (info == null || info.url == null)
			return ;
		String path = save_file_path;
		if (info.name == null)
			path += OrochiTools.getNameFromUrl(info.url);
		else
			path += info.name;
		File tempFile = new File(path);
		if (tempFile.exists() && tempFile.length() == info.size) {
			OrochiActivity.installApp(mActivity, path);
		} else {
			// Only an oversized file is deleted; a shorter one is left, because the download
			// writes to the separate ".tmp" file.
			if (tempFile.exists() && tempFile.length() > info.size) {  //包不对，直接去掉
				tempFile.delete();
			}
			//显示文件下载进度并开始下载
			tipsView.setText(mActivity.getResources().getString(R.string.download_pkg));
			if (downTask != null) {
				downTask.cancel(true);
				downTask = null;
			}
			downTask = new DownloadAsyncTask(mActivity);
			downTask.execute(new String[]{info.url, "", path});
		}
	}
	
	/**
	 * Works on the head of resInfos. An empty or null queue removes the panel and reports
	 * OnDownloadFinished on the UI thread. Null entries or null URLs are dropped and skipped by
	 * recursion. A complete file is unzipped; anything else is downloaded, and onPostExecute calls
	 * back here.
	 */
	public void downloadNextRes() {
		if (resInfos == null || resInfos.isEmpty()) {  //结束
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					FrameLayout frameLayout = (FrameLayout)mActivity.findViewById(android.R.id.content).findViewWithTag(OrochiActivity.FRAMELAYOUT_TAG);
					frameLayout.removeView(mlayout);
					if (mListener != null)
						mListener.OnDownloadFinished();
				}
				
			});
			
			
		} else {
			// The head stays in the queue until mHandler gets MSG_DOWNLOAD_NEXT after a successful
			// unzip, so a download re-enters here with the same entry.
			ResInfo tmpInfo = resInfos.get(0);
			if (tmpInfo == null || tmpInfo.url == null) {
				resInfos.remove(0);
				this.downloadNextRes();
				return ;
			}
			String path = save_file_path;
			String tmpName = tmpInfo.name;
			if (tmpName == null)
				tmpName = OrochiTools.getNameFromUrl(tmpInfo.url);
			path += tmpName;
			File tempFile = new File(path);//tempFile 存在，并且文件大小和资源信息中的大小相同
			System.out.println("path:"+path+"， tmpInfo.size:"+tmpInfo.size);
			if (tempFile.exists() && tempFile.length() == tmpInfo.size) {  //进入解包流程
				tipsView.setText(mActivity.getResources().getString(R.string.unpacking) + tmpName);
				final String tmpPath = path;
				// Resource packages unpack into the resource folder; every other type goes to the
				// library folder.
				final String dstPath = (tmpInfo.resType == ResInfo.TYPE_RES) ? res_path : so_path;
				// Unpacking runs off the UI thread; results come back only through mHandler, which
				// touches the views and the queue.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						unzip(tmpPath, dstPath, new UnzipListener() {
							
							@Override
							public void onResult(boolean isSuccess, String info) {
								if (isSuccess) {
									Message msg = mHandler.obtainMessage();
									msg.what = UpdatePanel.MSG_DOWNLOAD_NEXT;
									mHandler.sendMessage(msg);
								} else {
									mHandler.post(new Runnable() {

										@Override
										public void run() {
											OrochiActivity.showConfirmAndExitTips(mActivity, mActivity.getResources().getString(R.string.tips), mActivity.getResources().getString(R.string.unpack) + tmpPath + mActivity.getResources().getString(R.string.storage_error) + info, true);
										}
										
									});
								}
								
							}
							
							@Override
							public void onProgress(int progress) {
								// Posts only when the percent changes; the message carries no
								// value because the handler reads lastProgress directly.
								if (lastProgress != progress) {
									lastProgress = progress;
									Message msg = mHandler.obtainMessage();
									msg.what = UpdatePanel.MSG_UPDATE_PROGRESS;
									mHandler.sendMessage(msg);
								}
								
							}
						});
					}
				}).start();
			} else {  //下载文件流程
				if (tempFile.exists() && tempFile.length() > tmpInfo.size) {  //大小不吻合
					tempFile.delete();
				}
				tipsView.setText(mActivity.getResources().getString(R.string.loading_pkg) + tmpName);
				if (downTask != null) {
					downTask.cancel(true);
					downTask = null;
				}
				downTask = new DownloadAsyncTask(mActivity);
				downTask.execute(new String[]{tmpInfo.url, "", path});
			}
		}
	}
	
	/**
	 * Counts only non-directory entries, for use as the progress denominator; an IOException
	 * yields 0, and a pause mid-scan yields a partial count.
	 */
	private int getFileNumInZipFile(String zipFilePath){
		int fileNum = 0;
		ZipFile zipSource = null;
		try {
			zipSource = new ZipFile(zipFilePath);
			Enumeration<?> zipEntries = zipSource.entries();
			while(zipEntries.hasMoreElements() && this.isRunning){
				ZipEntry entry = (ZipEntry) zipEntries.nextElement();
				if (entry.isDirectory()) {
					continue;
				}
				fileNum++;
			}
			zipSource.close();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(zipSource != null){
				try {
					zipSource.close();
				} catch (IOException e) {
				}
			}
		}
		return fileNum;
	}
	
	/**
	 * Two passes: first count the files so progress can be a percentage, then stream the entries
	 * through ZipInputStream and write each one under targetDir.
	 */
	private void unzip(String zipFile, String targetDir, UnzipListener listener) {
		int totalZipFile = getFileNumInZipFile(zipFile);
		// A pause during counting returns without any listener call, so the queue waits until
		// onResume calls downloadNextRes again.
		if(!this.isRunning){
			return;
		}
		//zip中没有文件则直接回调
		if(totalZipFile <= 0 ){
			// A count of zero reports success at once, and the stream is never opened.
			if(listener != null){
				listener.onResult(true, "");
			}
			return;
		}
		int  BUFFER_SIZE = 4096;  
		ZipInputStream zis = null;
        try {  
            byte data[] = new byte[BUFFER_SIZE];
            int curWritedFileNum = 0;
            FileInputStream fis = new FileInputStream(zipFile);  
            zis = new ZipInputStream(new BufferedInputStream(fis));
            String baseDirPath = new File(targetDir).getCanonicalPath();
            ZipEntry entry;
            // If paused mid-extraction the loop ends, and the check below suppresses the final
            // callback.
            while (this.isRunning && ((entry = zis.getNextEntry()) != null)) {  
            	BufferedOutputStream dest = null;
            	try {
            		 String strEntry = entry.getName();
                     File entryFile = new File(targetDir + "/" + strEntry);
                     String entryPath = entryFile.getCanonicalPath();
                     // Rejects entries whose canonical path leaves targetDir: with target
                     // /sd/Resource, the entry "../a" resolves to /sd/a and throws. Adding the
                     // separator also keeps /sd/ResourceX from passing the prefix test.
                     if (!entryPath.equals(baseDirPath) && !entryPath.startsWith(baseDirPath + File.separator)) {
                         throw new IOException("Invalid zip entry: " + strEntry);
                     }
                     
                     if (entry.isDirectory()) {
                         entryFile.mkdirs();
                         continue;
                     }
                     // Parent folders are created here because zip files need not list directory
                     // entries before the files inside them.
                     entryFile.getParentFile().mkdirs();

                     //创建文件
                     FileOutputStream fos = new FileOutputStream(entryFile);
                     //创建文件流
                     dest = new BufferedOutputStream(fos, BUFFER_SIZE);  
                     int count;
                     while (this.isRunning && (count = zis.read(data, 0, BUFFER_SIZE)) != -1) {  
                         dest.write(data, 0, count);
                     }  
                     //写入完毕
                     dest.flush();  
                     dest.close();
                     curWritedFileNum++;
                     // Example: after 3 of 8 files, 3*100/8 gives 37 percent with integer
                     // division.
                     if(listener != null)
                    	listener.onProgress(curWritedFileNum*100/totalZipFile);
            	} catch(Exception e) {
            		if(dest != null) {
            			try {
            				dest.close();
            			} catch (IOException e1) {
            			}
            		}
            		if(listener != null)
                        listener.onResult(false, e.getMessage());
            		return;
            	}
        	}
            if(this.isRunning && listener != null){
                listener.onResult(true, "");
            }
        } catch(Exception e) {   
        	e.printStackTrace();  
            if(listener != null)
               listener.onResult(false, e.getMessage());
        }  finally {
        	if(zis !=null){
        		try {
					zis.close();
				} catch (IOException e) {
				}
        	}
        }  
    }
	
	/**
	 * Called on the unzip worker thread, so implementations here hand UI work to mHandler.
	 */
	public interface UnzipListener{
        void onResult(boolean isSuccess, String info);
        void onProgress(int progress);
    }
	
	/**
	 * params[0] is the URL and params[2] the destination path; a null path means buffer in memory.
	 * Returns "ASYNC_OK", "ASYNC_ERROR" or the body text.
	 */
	class DownloadAsyncTask extends AsyncTask<String, Integer, String> { 
		private Activity context;
		private String strUrl;
		private String path;
		public static final int BUFFER = 5120;
		public final static String HTTP_DATA = "HTTP_DATA";
		public final static String TMP_NAME = ".tmp";
		private int lastProgress = 0;
		/**
		 * Per-task retry count; it also scales the timeouts of each new attempt.
		 */
		private int connTimes = 0;
		
		public DownloadAsyncTask(Activity context) {
			this.context = context;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setProgress(0);
		}
		
		/**
		 * Follows 301, 302, 303 and 307 through Location, keeping the same resume offset. Returns
		 * null when paused, for a null URL, or on any protocol, timeout or IO exception, so the
		 * caller retries.
		 */
		private HttpResponse startDownload(String reqUrl, long currentSize) {
			HttpResponse resp = null;
			if (!isRunning)
				return resp;
			if (reqUrl != null) {
				HttpGet request = new HttpGet(reqUrl);
				request.addHeader("User-Agent", "kola client");
				// Example: a ".tmp" file of 2048 bytes sends "bytes=2048-" to ask only for the
				// rest.
				if (currentSize > 0) {
					request.addHeader("Range", "bytes="+currentSize+"-");
				}
				
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpParams httpParams = httpClient.getParams(); 
				HttpConnectionParams.setConnectionTimeout(httpParams, CONN_TIME_OUT * (connTimes+1));  
				HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIME_OUT * (connTimes+1)); 
			
				try {
					resp = httpClient.execute(request);
					int statusCode = resp.getStatusLine().getStatusCode(); 
					if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY || statusCode == HttpStatus.SC_MOVED_TEMPORARILY || statusCode == HttpStatus.SC_SEE_OTHER || statusCode == HttpStatus.SC_TEMPORARY_REDIRECT) {
						Header header = resp.getFirstHeader("Location");
			            if (header != null) {
			                String newUrl = header.getValue();
			                resp = startDownload(newUrl, currentSize);
			            }
			        }
				
				} catch (ClientProtocolException e) {
					resp = null;
					e.printStackTrace();
				} catch (ConnectTimeoutException e) {
					resp = null;
					e.printStackTrace();
				} catch (SocketTimeoutException e) {
					resp = null;
					e.printStackTrace();
				} catch (IOException e) {
					resp = null;
					e.printStackTrace();
				}
			}
			
			return resp;
		}

		@Override
		protected String doInBackground(String... params) {
			String strResult = "ASYNC_ERROR";
			strUrl = params[0];
			path = params[2];
			long currentSize = 0;
			long contentLength = 0;
			InputStream is = null;
			OutputStream fos = null;
			try {
				File tempFile = null;
				if (path != null) {
					// The ".tmp" file's current length is the resume offset; only a complete
					// transfer renames it to the real path.
					tempFile = new File(path + TMP_NAME);  //新建一个临时文件  
					if (tempFile.exists()) {
						currentSize = tempFile.length();
					} else {
						tempFile.createNewFile(); //文件不存在则创建  
					}
				}
				
				HttpResponse response = startDownload(strUrl, currentSize);
				// Up to RECONN_TIMES extra attempts, four in all, with connect timeouts of 10, 20,
				// 30 and 40 seconds.
				while (response == null && connTimes < RECONN_TIMES && isRunning) {
					connTimes++;
					response = startDownload(strUrl, currentSize);
				}
				if (response != null) {
					int statusCode = response.getStatusLine().getStatusCode(); 
					System.out.println("状态码：" + statusCode);
					// Any status from 200 to 206 counts as success.
					if (statusCode >= HttpStatus.SC_OK && statusCode <= HttpStatus.SC_PARTIAL_CONTENT) {
						
						if (statusCode != HttpStatus.SC_PARTIAL_CONTENT)
							currentSize = 0;  // the server sent the whole file, not the rest
						boolean isSanitized = false;
						String encodingType = null;
						Header header = response.getFirstHeader("Transfer-Encoding");
						if (header != null) {
							encodingType = header.getValue();  //chunked
						}
						if (!isSanitized) {
							header = response.getFirstHeader("Content-Type");
			                if (header != null) {
			                	OrochiTools.sanitizeMimeType(header.getValue());
			                }
						}
						if (encodingType == null) {  //If not chunked, try to get the size from the HTTP headers, if any.
			                  /* for chunked transfers, the size is not known in advance */
							header = response.getFirstHeader("Content-Length");
							if (header != null) {
								// Content-Length covers only the bytes sent in this response.
								contentLength = Integer.parseInt(header.getValue());
								System.out.println("contentLength:"+contentLength);
							}
						} 
						HttpEntity httpEntity = response.getEntity();
						is = httpEntity.getContent();
						if (tempFile != null) {
							fos = new FileOutputStream(tempFile, currentSize > 0);  //  append to a resumed download only
						} else {
							fos = new ByteArrayOutputStream();
						}
						byte[] buffer = new byte[BUFFER];
						int readsize = 0;
						
						// Turns the remaining length into the full size: 2048 resumed plus
						// Content-Length 8192 gives 10240, so progress starts at 20 percent.
						contentLength += currentSize;
						
						// A pause leaves the result as "ASYNC_ERROR", but onPostExecute ignores it
						// while not running, and the bytes already in ".tmp" are kept for
						// resuming.
						while ((isRunning) && (readsize = is.read(buffer)) > 0) {
							fos.write(buffer, 0, readsize);
							
							currentSize += readsize;
							if (contentLength > 0) {
								// With no known length, as with chunked transfer, no progress is
								// published.
								publishProgress(new Integer[] { (int)(((float)currentSize/(float)contentLength) * 100) });
							}
						}
						if (isRunning) {
							if (tempFile != null) { //写入硬盘模式  
								File destFile = new File(path);
								// After the rename, downloadApk and downloadNextRes find the file
								// at the real path and compare its length with the expected size.
								tempFile.renameTo(destFile);
								strResult = "ASYNC_OK";
							} else {  //若采用内存缓冲的方式  
								// Memory mode returns the body decoded with the platform default
								// charset.
								strResult = new String(((ByteArrayOutputStream)fos).toByteArray());
							}
						}
					} else if (statusCode == HttpStatus.SC_NOT_FOUND || statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR){
						OrochiActivity.showConfirmAndExitTips(context, "Error", "Http error："+statusCode + context.getResources().getString(R.string.try_again), true);
					}
					
				} else {  //多次重连后仍无响应
					// A null response also comes from pausing, so the dialog appears only while
					// running.
					if (isRunning) {
						OrochiActivity.showConfirmAndExitTips(context, "Error", context.getResources().getString(R.string.http_error), true);
					}
					
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (is != null) {
						is.close();
					}
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			return strResult;
		}
		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			if (!isRunning)
				return ;
			if (result.equals("ASYNC_ERROR")) { 
				reconnTimes++;
				if (RECONN_TIMES <= reconnTimes) {
					OrochiActivity.showConfirmAndExitTips(mActivity, mActivity.getResources().getString(R.string.tips), mActivity.getResources().getString(R.string.net_tips), true);
					reconnTimes = 0;
					return ;
				} else {
					if (downTask != null) {
						downTask.cancel(false);
						downTask = null;
					}
					downTask = new DownloadAsyncTask(context);
					downTask.execute(new String[]{strUrl, "", path});	
					return ;
				}
			} else if (result.equals("ASYNC_OK")) {
				if (cur_action == CUR_ACTION_APK)
					downloadApk(apkInfo);
				else if (cur_action == CUR_ACTION_RES)
					downloadNextRes();
				reconnTimes = 0;
				return ;
			}
			// Any other result is memory-mode body text and goes to OnDownloadXML.
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mListener != null) {
						mListener.OnDownloadXML(result);
					}
					reconnTimes = 0;
				}
			});
		} 
		
		 @Override                                                                                     
		 protected void onProgressUpdate(Integer... values) {                                                                          
	            // Skips repeated percent values to avoid redundant view updates.
	            if (lastProgress != values[0] && progressBar != null) {
	            	lastProgress = values[0];
	            	progressBar.setProgress(lastProgress);
	            }
	     }
		 
		
	}
	
	/**
	 * Created when the panel is built, so it is bound to the Looper of the constructing thread. It
	 * receives unzip results and progress from the worker thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_DOWNLOAD_NEXT:
					mActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// The head is the package just unpacked, because downloadNextRes
							// removes it only here, after OnDownloadedOnePak has seen it.
							ResInfo tmpInfo = resInfos.get(0);
							if (mListener != null) {
								mListener.OnDownloadedOnePak(tmpInfo);
							}
							resInfos.remove(0);
							downloadNextRes();
						}
						
					});
					break;
				case MSG_UPDATE_PROGRESS: 
					if (progressBar != null) {
						progressBar.setProgress(lastProgress);
					}
					break;
			}
		}
	};
	
	/**
	 * OnDownloadedOnePak fires after each package unpacks, OnDownloadFinished once the queue
	 * empties, and OnDownloadXML with the body of an in-memory download.
	 */
	public interface UpdateListener {
		void OnDownloadedOnePak(ResInfo info);
		void OnDownloadFinished();
		void OnDownloadXML(String xml);
	}
}
