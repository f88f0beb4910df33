/*
 * Starts the Cordova web view with wide-viewport, zoomable, JavaScript-enabled settings. It
 * exposes a keyboard object and a helper object to page scripts and hands this activity to
 * DownloadService as its callback target. It then loads the launch page with the screen width
 * added to the query.
 */
package com.cytebex.client;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.DisplayMetrics;

import org.apache.cordova.CordovaActivity;

import com.cytebex.service.DownloadService;

import plugins.AndroidHelper;
import plugins.KeyBoard;

public class CordovaApp extends CordovaActivity {
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.init();
		
		// 使用宽视口
		appView.getSettings().setUseWideViewPort(true); 
		// 缩放至屏幕的大小 
		appView.getSettings().setLoadWithOverviewMode(true); 
		appView.getSettings().setSupportZoom(true);
		
		appView.getSettings().setJavaScriptEnabled(true);
				
		// 开启软键盘
		KeyBoard keyboard = new KeyBoard(this,appView);
		appView.addJavascriptInterface(keyboard, "keyboard"); 
		
		// 添加手机插件
		AndroidHelper helper = new AndroidHelper(this);
		appView.addJavascriptInterface(helper, "androidHelper"); 
		// 下载服务通过它回调页面
		DownloadService.superActivity = this;
		
		DisplayMetrics metric = getContext().getResources().getDisplayMetrics();
        float dw = metric.widthPixels/metric.density;
		// Width in density-independent units, doubled: 1080 px at density 3.0 gives 360, so the
		// query becomes ?deviceWidth=720.0.
		loadUrl(launchUrl + "?deviceWidth=" + (2*dw));
		
	}
	
}
