/*
 * Downloads a file chosen by the intent extras. With isupgrade set, the user confirms first. The
 * APK is then fetched on a worker thread into the upgrade folder on external storage, and progress
 * messages update the bar through handler. At 100% a tap on the layout opens the installer.
 * Otherwise the URL goes to DownloadService, which saves it under the video folder. Leaving
 * returns result code 200 with an iscancel flag.
 */
package com.cytebex.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cytebex.service.DownloadService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpgradeActivity extends Activity {
	
	private String downurl;
	private String fileName;
	
	private ProgressBar pBar;
	private Thread downThread;
	/**
	 * Created on the main thread, it takes percent messages from the worker thread and updates the
	 * views there.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int pg = msg.getData().getInt("progress");
			pBar.setProgress(pg);
			progressText.setText(pg + "%");
			// Reached when count equals the reported length, or through the explicit 100 sent when
			// no length was given. Only then does the layout accept a tap that opens the
			// installer.
			if(pg >= 100) {
				progressText.setText("100%");
				downloadText.setText("下载完成，点击安装");
				layout.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View arg0) {
						openapkfile(fileName);
						exitActivity(false);
					}
				});
			}
		}
	};
	
	private View layout;
	private TextView progressText;
	private TextView downloadText;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.upgradeview);
        
        InitialUpgrade();
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			exitUpgrade();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);	   
	}
	
	private void InitialUpgrade()
	{
		layout = findViewById(R.id.upgadelayout);
		pBar = (ProgressBar)findViewById(R.id.downProgress);
		progressText = (TextView)findViewById(R.id.downPercent);
		downloadText = (TextView)findViewById(R.id.downTitle);
		
		boolean isupgrade = this.getIntent().getExtras().getBoolean("isupgrade");
		if(isupgrade){
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("软件升级").setMessage("发现新版本,建议立即更新使用.")
			.setPositiveButton("更新", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The download starts only after the user picks the update button.
					startdownload();
					dialog.dismiss();
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					// Cancelling returns iscancel = true to the caller.
					exitActivity(true);
					dialog.dismiss();
				}
			});
			alert.create().show();
		} else {
			startdownload();
		}
		
	}
	
	private void startdownload()
	{
		Bundle bundle = this.getIntent().getExtras();
		File storageRoot = Environment.getExternalStorageDirectory();
		boolean isupgrade = bundle.getBoolean("isupgrade");
		downurl = bundle.getString("fileUrl");
		String dirName = isupgrade ? (storageRoot + "/cytebex/upgrade/") : (storageRoot + 
				"/cytebex/video/");
		// For an upgrade the name is fixed. Otherwise the last URL segment is used, so a URL
		// ending in /lesson1.mp4 saves as .../cytebex/video/lesson1.mp4.
		fileName = dirName + (isupgrade ? "cytebex.apk" : downurl.substring(downurl.lastIndexOf("/") + 1));
		
		if(isupgrade){
			 try {
				 layout.setVisibility(View.VISIBLE);
				 // Creates the folder first so FileOutputStream can open the file in downloadfile.
				 createFile(dirName, fileName);
				 createThreadToDownload();
			} catch (Exception e) {
				 e.printStackTrace();
			}
		}else{
			// Non-upgrade downloads leave this activity and run in DownloadService, with no
			// progress shown here.
			Intent downloadIntent = new Intent(this, DownloadService.class);
			downloadIntent.putExtra("app_name", getResources().getString(R.string.app_name));
			downloadIntent.putExtra("down_url", downurl);
			downloadIntent.putExtra("dir_name", dirName);
			downloadIntent.putExtra("file_name", fileName);
			startService(downloadIntent); 
		}
	}

	private void createThreadToDownload() {
		// Interrupts any earlier worker so two threads never write the same file.
		stopDownThread();
		downThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					downloadfile(downurl, fileName);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		downThread.start();
	}
	
	/**
	 * Runs on downThread; the percent is count * 100 / length, so 512000 of 1024000 bytes sends
	 * 50.
	 */
	private void downloadfile(String down_url, String file) throws Exception {
		int count = 0;
		URL url = new URL(down_url);
		HttpURLConnection http = (HttpURLConnection) url.openConnection();
		http.setConnectTimeout(10000);
		http.setReadTimeout(10000);

		int contentLength = http.getContentLength();

		// Only a 404 is rejected; the exception ends the worker and is just printed.
		if (http.getResponseCode() == 404) {
			throw new Exception("fail!");
		}

		InputStream is = http.getInputStream();
		// false truncates any earlier partial file.
		OutputStream os = new FileOutputStream(file, false);
		int size = -1;
		byte[] buffer = new byte[100 * 1024];
		// stopDownThread interrupts the thread, which ends the loop.
		while ((size = is.read(buffer)) != -1 && !Thread.currentThread().isInterrupted()) {
			os.write(buffer, 0, size);
			count += size;
			// Without a length (-1 for a chunked reply) the percent stays 0 until the end.
			int percent = contentLength > 0 ? (int) (count * 100L / contentLength) : 0;
			sendPercentMessage(percent);
		}
		// size == -1 means the stream ended rather than being interrupted, so the handler still
		// gets its 100 when no length was known.
		if (contentLength <= 0 && size == -1)
			sendPercentMessage(100);
		if (http != null) {
			http.disconnect();
		}
		is.close();
		os.close();
	}
	
	private void sendPercentMessage(int percent) {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putInt("progress", percent);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
	
	private void createFile(String dirName, String fileName) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File dirInfo = new File(dirName);
			File fileInfo = new File(fileName);
			if (!dirInfo.exists()) {
				dirInfo.mkdirs();
			}
			if (!fileInfo.exists()) {
				try {
					fileInfo.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 打开下载完成的apk文件
	 */
	private void openapkfile(String file){
	      Intent intent = new Intent();
	      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	      intent.setAction(android.content.Intent.ACTION_VIEW);        
	      // The APK MIME type lets the system installer handle this view intent.
	      intent.setDataAndType(Uri.fromFile(new File(file)), "application/vnd.android.package-archive");
	      startActivity(intent);
	}
	
	private void exitActivity(boolean iscancel)
	{
		// The interrupt is checked only between reads, so a blocked read ends or times out after
		// 10 s before the worker stops.
		stopDownThread();
		Intent intent = this.getIntent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("iscancel", iscancel);
        intent.putExtras(bundle);
        this.setResult(200, intent);	            
        finish();
	}
	
	private void exitUpgrade()
	{	
		// Confirming cancels the upgrade; the back button only closes the dialog and the download
		// continues.
		new AlertDialog.Builder(UpgradeActivity.this) 
				.setTitle("确认退出版本更新吗？")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						exitActivity(true);
						dialog.dismiss();
					}
				})
				.setNegativeButton("返回", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {							
						dialog.dismiss();
					}
				})
				.show();
	}
	
	private void stopDownThread()
	{
		try{
			// Interrupts only a live worker; a finished or never-started thread needs nothing.
			if(downThread != null && downThread.isAlive())
				downThread.interrupt();
		}
		catch(Exception e)
		{
			System.out.println("stop download thread error");
		}
	}
}
