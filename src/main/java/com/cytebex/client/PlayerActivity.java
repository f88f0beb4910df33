/*
 * Plays one video full screen in landscape from the URL in the intent extras and hands the stop
 * point back to the caller, in seconds, as the result. When the player is prepared, playback
 * starts at a pause point saved by onPause, or at the caller's last position once the user agrees,
 * or at the beginning. While a course is chosen, one timer sends the position to the viewpoint URL
 * every five seconds. A second timer pauses playback every five minutes until the user confirms.
 * Both timers are stopped before the activity finishes.
 */
package com.cytebex.client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class PlayerActivity extends Activity implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

	private String playurl;
	private VideoView videoView;
	private MediaController controller;
	private ProgressDialog pgrdialog;
	
	/**
	 * Milliseconds saved by onPause so that the next prepare seeks there; -1 means nothing is
	 * saved. Being static, it is shared by all instances of this activity.
	 */
	private static int resumeposition = -1;
	private String recordviewpointUrl;
	private boolean ischoosecourse;
	private Timer _recordTimer = new Timer();
	private Timer _pauseTimer = new Timer();
	/**
	 * Delay between position reports, in milliseconds.
	 */
	private int _recordInterval = 5000;
	/**
	 * Five minutes in milliseconds, used both as the first delay and as the period of the pause
	 * prompt.
	 */
	private int _pauseInterval = 300*1000;
	private TimerTask _recordTimerTask = null;
	private TimerTask _pauseTimerTask = null;
	/**
	 * The caller's saved position in milliseconds; 0 means playback starts at the beginning with
	 * no prompt.
	 */
	private int lastplayposition = 0;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.playerview);
        
        
        // Must run before onStart, because initialvideoview reads playurl.
        initialparams();
        
    }
    
    @Override
	public void onStart() {
		
		// Runs on every start, so coming back from the background reloads the URI and relies on
		// resumeposition to seek back.
		initialvideoview();
		
		super.onStart();		
	}
    
    @Override
	public void onPause() {
		
		if(videoView.isPlaying())
		{
			int position = videoView.getCurrentPosition();
			// Stores a position only when no resume point is already pending.
			if(resumeposition == -1)
				resumeposition = position;
			videoView.pause();
			stopRecordPlayPositionTimer();
		}
		
		super.onPause();
	}

	@Override
    public void onResume() {
    	
		super.onResume();
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks for confirmation instead of finishing at once.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			exitPlayer();
			return true;
		}
		return super.onKeyDown(keyCode, event);	   
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		exitActivity();
	}
	
	@Override
	public void onDestroy() { 
	   exitActivity();
	   dismissDialog(pgrdialog);
	   super.onDestroy();                           
	}	
	
	private void exitPlayer()
	{
		// Playback stays paused while the dialog is open; the negative button resumes it.
		videoView.pause();	
		new AlertDialog.Builder(PlayerActivity.this) 
				.setTitle("确认退出播放吗？")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						exitActivity();
						
						dismissDialog(dialog);
					}
				})
				.setNegativeButton("返回", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						videoView.start();	
											
						dismissDialog(dialog);
					}
				})
				.show();
	}
	
	private void exitActivity()
	{
		// Stops both timers first, so that no report or pause prompt fires after finish.
		stopPauseTimer();
		stopRecordPlayPositionTimer();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		// Milliseconds become seconds: 83500 ms is returned as 83.5 in the "position" extra.
		double position = videoView.getCurrentPosition()*1.0/1000;		        
		Intent intent = this.getIntent();
        Bundle bundle = new Bundle();
        bundle.putDouble("position", position);
        intent.putExtras(bundle);
        // The caller receives result code 200 on every exit path, including completion and error.
        this.setResult(200, intent);	            
        finish();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
		try{
			// Closes the loading dialog before the error dialog replaces it.
			if(pgrdialog != null && pgrdialog.isShowing())
				dismissDialog(pgrdialog);
				
			 new AlertDialog.Builder(this) 
					 .setTitle("播放错误提示")
					 .setMessage("该视频无法进行播放！")
					 .setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {										
							exitActivity();
							dismissDialog(dialog);									
						}
					 })
					 .show();	
		}catch(Exception e){}
    
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}
	
	private void initialparams()
	{
		videoView = (VideoView)findViewById(R.id.videoview);
		controller = new MediaController(this);
		videoView.setMediaController(controller);
		
		Bundle bundle = this.getIntent().getExtras();
		playurl = bundle.getString("playurl");
		ischoosecourse = bundle.getBoolean("ischoosecourse");
		recordviewpointUrl = bundle.getString("viewpointurl");
		// Read in milliseconds, because it is passed straight to seekTo.
		lastplayposition = bundle.getInt("startposition");
		
	}
	
	@SuppressLint("NewApi")
	private void initialvideoview()
	{
		// Closes any earlier loading dialog before a new one may be created below.
		dismissDialog(pgrdialog);
		
		Uri uri = Uri.parse(playurl);	
		
		videoView.setVideoURI(uri);

		// The loading dialog appears only on a fresh load; a resume from the background skips it.
		if(resumeposition == -1)
			showloadingwindow();

		videoView.requestFocus();		
		videoView.setOnPreparedListener(new OnPreparedListener()
		{
			public void onPrepared(MediaPlayer mp) 
			{
				dismissDialog(pgrdialog);
	
				// A pending resume point takes priority over the caller's last position.
				if(resumeposition >= 0)
				{
					videoView.seekTo(resumeposition);
					videoView.start();
					// Cleared so that a later fresh load does not seek to a stale point.
					resumeposition = -1;
					startRecordPlayPositionTimer();
				}
				else
				{
					// With a caller position, playback waits for showlastplaywindow; both of its
					// buttons start playback and the record timer.
					if(lastplayposition != 0)
						showlastplaywindow();
					else
					{
						videoView.start();
						startRecordPlayPositionTimer();
					}
						
				}
				
				// The pause timer starts on every prepare, whichever path started playback.
				startPauseTimer();
							
			}
		});
		videoView.setOnErrorListener(this);
		videoView.setOnCompletionListener(this);
	}
	
	private void showloadingwindow()
	{
		pgrdialog = ProgressDialog.show(PlayerActivity.this, "课程加载提示", "课程正在加载中，请稍等...", true);
		pgrdialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				final int action = event.getAction();  
	             
	            // Checking ACTION_DOWN keeps one Back press from firing twice through its up
	            // event.
	            if (keyCode == KeyEvent.KEYCODE_BACK && action == KeyEvent.ACTION_DOWN) {  
	            	exitPlayer();
	            	dismissDialog(dialog);
	                return true;  
	            }  
	             
	            return false;  			
			}
		});		
	}
	
	/**
	 * Accepts null and swallows dismiss failures, so callers can pass dialogs that were never
	 * created or are already closed.
	 */
	private void dismissDialog(DialogInterface dlg)
	{
		try{
			if(dlg != null)
				dlg.dismiss();
		}
		catch(Exception e)
		{
			System.out.println("dismiss dialog error");
		}
	}
	
	private void showlastplaywindow()
	{
		// Example: 125000 ms gives mi = 2 and s = 5, so t reads "2分5秒".
		int mi = lastplayposition/1000/60;
		int s = lastplayposition/1000%60;
		
		String t = "";
		
		// Zero parts are left out: 60000 ms gives "1分", and under 1000 ms t stays empty.
		if(mi > 0)
			t += String.format("%s分", mi);
		
		if(s > 0)
			t += String.format("%s秒", s);
		
		new AlertDialog.Builder(PlayerActivity.this) 
				.setTitle("您上次观看到" + t + "，是否继续观看？")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						videoView.seekTo(lastplayposition);
						videoView.start();
						startRecordPlayPositionTimer();
						
						dismissDialog(dialog);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						videoView.start();
						startRecordPlayPositionTimer();
									
						dismissDialog(dialog);
					}
				})
				.show();
	}
	
	/**
	 * Runs on the record timer's thread, so the blocking GET stays off the UI thread. The point is
	 * in seconds, so 12345 ms sends viewTime=12.345. The viewpoint URL must already carry a query
	 * string, because the parameter is appended with &.
	 */
	private void recordplayposition()
	{
		if(videoView != null)
		{
			double point = videoView.getCurrentPosition()*1.0/1000;
			
			HttpClient client = new DefaultHttpClient();      
			HttpGet get = new HttpGet(recordviewpointUrl + "&viewTime=" + point);   			
			try {
				client.execute(get);
				
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				System.out.println(e.getMessage());			
			} catch (IOException e) {
				e.printStackTrace();
				System.out.println(e.getMessage());
			}  
			// Each run makes a new client: release its connection.
			client.getConnectionManager().shutdown();
		}		
	}
	
	private void startRecordPlayPositionTimer()
	{
		if(ischoosecourse)
		{
			// A cancelled Timer cannot schedule again, and stopRecordPlayPositionTimer sets it to
			// null, so a new one is made here.
			if(_recordTimer == null)
				_recordTimer = new Timer();
			
			// Cancelling the previous task keeps only one reporter running.
			if (_recordTimerTask != null)
				_recordTimerTask.cancel();
			
			_recordTimerTask = new TimerTask() {
				@Override
				public void run() 
				{							
					if(videoView != null && videoView.isPlaying())
						recordplayposition();	
				}
			};
	
			// Reports once at once and then every 5 s; runs while paused send nothing.
			_recordTimer.schedule(_recordTimerTask, 0, _recordInterval);
		}
		
	}
	
	private void stopRecordPlayPositionTimer()
	{
		// Cancelling the Timer also drops every task scheduled on it.
		if(_recordTimer != null)
			_recordTimer.cancel();
		_recordTimer = null;
		if (_recordTimerTask != null)
			_recordTimerTask.cancel();
		_recordTimerTask = null;		
	}
	
	/**
	 * Created on the main thread, so messages sent from the pause task's timer thread are handled
	 * on the main thread, where dialogs can be shown.
	 */
	private Handler continuePlayHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {          
        	new AlertDialog.Builder(PlayerActivity.this) 
			.setTitle("视频暂停播放")
			.setMessage("请点击确定后继续播放！")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					videoView.start();		
					// Confirming builds a fresh pause timer, because the firing task tore down the
					// old one.
					startPauseTimer();
					dismissDialog(dialog);
				}
			})
			.show();	
            super.handleMessage(msg);
        }
    };
    
    private void startPauseTimer()
	{
		if(_pauseTimer == null)
			_pauseTimer = new Timer();
		// Replaces the task, since a TimerTask cannot be scheduled twice.
		ResetPauseTimerTask();
		// The first pause comes five minutes after prepare or after the last confirmation.
		_pauseTimer.schedule(_pauseTimerTask, _pauseInterval, _pauseInterval);
		
	}
	
	private void stopPauseTimer()
	{
		if(_pauseTimer != null)
		{
			_pauseTimer.cancel();
			_pauseTimer = null;
		}
		if (_pauseTimerTask != null)
		{
			_pauseTimerTask.cancel();
			_pauseTimerTask = null;
		}
	}
	
	/**
	 * Builds the task that pauses playback. If the video is not playing when it fires, nothing
	 * happens and it fires again one interval later.
	 */
	private void ResetPauseTimerTask()
	{
		if (_pauseTimerTask != null)
			_pauseTimerTask.cancel();
		_pauseTimerTask = new TimerTask() 
		{
			@Override
			public void run() 
			{							
				if(videoView != null && videoView.isPlaying())
				{
					// Tears down the timer from inside its own task so the prompt appears once;
					// the handler's OK button starts a new one.
					if(_pauseTimer != null)
					{
						_pauseTimer.cancel();
						_pauseTimer = null;
						_pauseTimerTask.cancel();
						_pauseTimerTask = null;
					}
					
					videoView.pause();
					
					continuePlayHandler.sendEmptyMessage(0);
				}
			}
		};
	}
}
