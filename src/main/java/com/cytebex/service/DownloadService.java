package com.cytebex.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;

/**
 * Started service that polls the database for unfinished files, downloads them one at a time and
 * reports progress to the Cordova page.
 */
public class DownloadService extends Service {
	
	private DbManager dbManager = null;
	private Thread checkTaskThread;
	private Thread downloadThread;
	private ArrayList<FileInfo> downFiles = new ArrayList<FileInfo>();
	public static CordovaActivity superActivity;
	private String curCourseId;
	private static final int TIMEOUT = 10 * 1000;// 超时
	
	public static DownloadService instance = null;  
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		instance = this;
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		initialdownloadService();
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void initialdownloadService(){
		this.dbManager = new DbManager(this);
		this.checkDownloadTask();
	}
	
	/**
	 * Polls every 60 s until unfinished rows exist, then hands off to startDownload and exits. A
	 * previous poller is interrupted first, which ends its sleep, so only one runs.
	 */
	private void checkDownloadTask() {
		if (checkTaskThread != null && checkTaskThread.isAlive())
			checkTaskThread.interrupt();
		checkTaskThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						downFiles = dbManager.getDownloadFiles();
						if (downFiles.size() > 0) {
							startDownload();
							break;
						}
						Thread.sleep(60000);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		checkTaskThread.start();
	}

	private void startDownload() {
		// Asked by the download thread itself, when a file is done or failed: the next one starts
		// from the handler, after the row writes posted before, and without stopping the asker.
		if (Thread.currentThread() == downloadThread) {
			handler.post(new Runnable() {
				public void run() {
					startDownload();
				}
			});
			return;
		}
		// Android has no Thread.stop: the running download ends at its next sleep.
		if (downloadThread != null && downloadThread.isAlive())
			downloadThread.interrupt();
		downloadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if(downFiles.size()<=0) {
						checkDownloadTask();
					}
					else {
						// Takes from the snapshot the poller loaded; rows added later are seen
						// only once it drains. On an exception the failed file is already removed,
						// so the next one is tried.
						FileInfo curInfo = downFiles.remove(0);
						downloadfile(curInfo.courseId , curInfo.fileUrl);
					}
				} catch (InterruptedException e) {
					// Interrupted by startDownload, which has started the next download already.
				} catch (Exception e) {
					e.printStackTrace();
					startDownload();
				}
			}
		});
		downloadThread.start();
	}
	
	/**
	 * 下载文件
	 * @param courseId
	 * @param down_url
	 * @throws Exception
	 */
	private void downloadfile(String courseId , String down_url) throws Exception {
		this.curCourseId = courseId;//修改当前下载的courseId
		String file = getlocalFileName(down_url);
		boolean isOk = createFile(file);
		// When false, nothing further is started, so the chain halts here.
		if(isOk) {
			long downloadCount = 0;//已下载字节数
			URL url = new URL(down_url);
			HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
			httpURLConnection.setConnectTimeout(TIMEOUT);
			httpURLConnection.setReadTimeout(TIMEOUT);
			// -1 when the server sends no length; progress then stays 0 until the finish.
			long totalSize = httpURLConnection.getContentLength();
			if (httpURLConnection.getResponseCode() == 404) {
				throw new Exception("fail!");
			}
			InputStream is = httpURLConnection.getInputStream();
			OutputStream os = new FileOutputStream(file, false);
			byte[] buffer = new byte[100*1024];
			int readsize = 0;
			int notifiedp;
			while ((readsize = is.read(buffer)) != -1) {
				os.write(buffer, 0, readsize);
				downloadCount += readsize;
				// 256000 of 1024000 bytes gives 25.
				notifiedp = totalSize > 0 ? (int) Math.round(Math.floor(downloadCount * 100.0d / totalSize)) : 0;
				sendProgressMessage(courseId, notifiedp, file, false);
				// Every chunk posts a message; the handler writes the database only every 100th.
				Thread.sleep(50);
			}
			if (httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
			is.close();
			os.close();
			sendProgressMessage(courseId, 100, file, true);
			this.curCourseId = "";
			startDownload();
		}
	}
	
	/**
	 * Bound to the thread that created the service, so step and the database writes stay on that
	 * one thread.
	 */
	Handler handler = new Handler() {  
		  
        @Override  
        public void handleMessage(Message msg) {  
            super.handleMessage(msg);  
            
            Bundle bundle = msg.getData();  
            FileInfo info = new FileInfo();
            info.progress = bundle.getInt("progress");
            info.courseId = bundle.getString("courseId");
            info.localPath = bundle.getString("localPath");
            boolean isFinish = bundle.getBoolean("isFinish");
            info.state = isFinish ? 2 : 1;
            // 每100次进度消息或下载完成时写库并通知页面
            step++;
            if(step ==100 || isFinish){
            	step = 0;
            	dbManager.updateFileInfo(info);
            	if(superActivity != null){
            		superActivity.loadUrl("javascript:downloadcallback && downloadcallback("+toJsArgument(info.courseId)+","+info.progress+","+isFinish+")");
            	}
            }
        }  
    }; 
    
    private int step = 0;
    
    /**
     * Numeric strings pass as JS numbers, e.g. "12" gives 12; anything else becomes a quoted JSON
     * string. U+2028/2029 end lines in older JavaScript literals, and % is kept out of the URL
     * text.
     */
    private static String toJsArgument(String value) {
    	if (value == null) {
    		return "null";
    	}
    	if (value.matches("-?\\d+(\\.\\d+)?")) {
    		return value;
    	}
    	return JSONObject.quote(value)
    			.replace("%", "\\u0025")
    			.replace("\u2028", "\\u2028")
    			.replace("\u2029", "\\u2029");
    }
    
    
    private void sendProgressMessage(String courseId , int percent , String localPath , boolean isFinish){
    	Message message =new Message();  
        Bundle bundle = new Bundle();  
        bundle.putString("courseId", courseId);  
        bundle.putInt("progress", percent);  
        bundle.putString("localPath", localPath);  
        bundle.putBoolean("isFinish", isFinish);  
        message.setData(bundle);  
        handler.sendMessage(message); 
    }
	

	/**
	 * 创建文件
	 * 
	 * @param fileName
	 * @return
	 */
	private boolean createFile(String fileName) {
		boolean rtn = false;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File fileInfo = new File(fileName);
			// An existing file is only deleted here; FileOutputStream recreates it. The video
			// directory is made first on a new install.
			if (fileInfo.exists()) {
				fileInfo.delete();
			} else {
				try {
					fileInfo.getParentFile().mkdirs();
					fileInfo.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}
			rtn = true;
		}
		return rtn;
	}
	

	/**
	 * 获取下载文件的本地存储文件名
	 * 
	 * @param downurl
	 * @return
	 */
	private String getlocalFileName(String downurl) {
		File sdcardDir = Environment.getExternalStorageDirectory();
		String dirName = sdcardDir + "/cytebex/video/";
		String fileSaveName  = downurl.substring(downurl.lastIndexOf("/") + 1);
		int queryIndex = fileSaveName.indexOf("?");
		if (queryIndex >= 0) {
			fileSaveName = fileSaveName.substring(0, queryIndex);
		}
		return dirName + fileSaveName;
	}
	
	/**
	 * 停止下载
	 * @param courseId
	 */
	public void stopdownload(String courseId ){
		// Only the course currently downloading can be stopped; its row keeps its last state and
		// progress. startDownload ends its thread and goes on with the next file.
		if(this.curCourseId != null && this.curCourseId.equals(courseId)){
			startDownload();
		}
	}

}
