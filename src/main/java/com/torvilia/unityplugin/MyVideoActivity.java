/*
 * Full-screen activity that plays a video from the app assets, either as one file or as a numbered
 * series of clips played back to back, and reports to a Unity game object when destroyed. onCreate
 * reads the intent extras, loads the layout by resource name and selects the first clip name with
 * nextVideo. Playback begins in surfaceCreated, once the SurfaceView has a surface to draw on.
 * Each completed clip advances to the next, and the activity finishes after the last clip or when
 * the jump button is pressed. onPause saves the position, so play seeks back to it when the
 * surface is created again.
 */
package com.torvilia.unityplugin;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;
import android.widget.VideoView;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;

/**
 * 应用内置播放视频页面
 */
public class MyVideoActivity extends Activity{
	/** 播放控件 */
	private VideoView _videoView = null;
	/** SurfaceView控件 */
	private SurfaceView _surfaceView = null;
	/** MediaPlayer */
	private MediaPlayer _mediaPlayer=null;
	/**
	 * Base asset name from the "video" extra; with several clips it is the pattern that clip names
	 * are built from.
	 */
	private String _videoName = "";
	/**
	 * The asset that play actually opens, set by nextVideo.
	 */
	private String _currentPlayingVideoName = "";
	/** 视频片段数量 */
	private int _videoClipCount = 1;
	/** 正在播放的视频索引 */
	private int _currentVideoIndx = 1;
	
	/** 视频的宽高以及缩放模式 */
	private int _videoWidth = 1136;
	private int _videoHeight = 640;
	private int _screenWidth = 1136;
	private int _screenHeight = 640;
	private int _modeScale = 1;
	
	/**
	 * Playback position in milliseconds, saved by onPause and consumed once by the next
	 * onPrepared.
	 */
	int _lastPosition = 0;
	
	/**
	 * Name of the Unity object that receives the destroy message; onCreate replaces it with the
	 * "goName" extra.
	 */
	String _gameObjectCallback = "Singleton";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		_videoName = getIntent().getStringExtra("video");
		_videoClipCount = getIntent().getIntExtra("videoClipCount", 1); //视频片段数量，1即正常播放
		_videoWidth = getIntent().getIntExtra("videoWidth", 1136);
		_videoHeight = getIntent().getIntExtra("videoHeight", 640);
		_screenWidth = getIntent().getIntExtra("screenWidth", 1136);
		_screenHeight = getIntent().getIntExtra("screenHeight", 640);
		_modeScale = getIntent().getIntExtra("mode", 1); //视频缩放模式
		_gameObjectCallback = getIntent().getStringExtra("goName"); 
		if(TextUtils.isEmpty(_videoName))
		{
			Toast.makeText(getApplicationContext(), "Error 101: 视频参数错误", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		/** 加载布局xml文件，按名称获取xml布局id */
		int idLayout = SystemUtilsOperation.getResId("wd_playvideo", "layout");
		// A result of 0 is treated as not found and closes the activity with a toast.
		if(idLayout == 0){
			Toast.makeText(getApplicationContext(), "Error 102: 加载播放窗口错误", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		this.setContentView(idLayout); 
		
		this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
		/** 获取surfaceView id */
		int idSurfaceForVideo = SystemUtilsOperation.getResId("wd_surfaceViewForVideo", "id");
		_mediaPlayer = new MediaPlayer();
		_surfaceView = (SurfaceView)findViewById(idSurfaceForVideo);
		if(_surfaceView == null){
			Toast.makeText(getApplicationContext(), "Error 103: 加载播放组件错误", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		_surfaceView.getHolder().setKeepScreenOn(true);// 保持屏幕常亮
		_surfaceView.getHolder().addCallback(new SurfaceListener());//设置监听
		
		// The surface buffer is fixed at 1136 by 640, independent of the width, height and mode
		// extras.
		_surfaceView.getHolder().setFixedSize(1136, 640);//设置SurfaceView控件分辨率
		
		//尝试加载第1个视频
		if(!nextVideo()){
			// Here nextVideo can fail only when videoClipCount is below 1, e.g. 0, since the index
			// starts at 1.
			Toast.makeText(getApplicationContext(), "Error 104: 没找到视频文件", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		
		/** 获取按钮id */
		int idJumpBtn = SystemUtilsOperation.getResId("wd_videoJump", "id");
		Button jump = (Button)findViewById(idJumpBtn);
		jump.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				finish();
			}
		});
	}
	/**
	 * 播放当前视频片段
	 */
	private void play()throws IOException {
		// The display is detached before reset, so the same player can be reused for the next clip
		// or after a pause.
		_mediaPlayer.setDisplay(null);
		_mediaPlayer.reset();
		// 设置播放类型：音乐
		_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		AssetManager am = MyVideoActivity.this.getResources().getAssets();
		// The asset is opened as a file descriptor with an offset and length because assets are
		// packed inside the APK; the descriptor is closed once the data source is set.
		AssetFileDescriptor afd= am.openFd(_currentPlayingVideoName);
		_mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		afd.close();
		/**设置显示视频的SurfaceHolder**/
		_mediaPlayer.setDisplay(_surfaceView.getHolder());
		
		// Preparation runs asynchronously, and start happens in onPrepared.
		_mediaPlayer.prepareAsync();
		_mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// 暂停前的播放位置，准备好之后才能seek
				if(_lastPosition>0) {
					_mediaPlayer.seekTo(_lastPosition);
					// Clearing the saved position after the seek means only the first prepare
					// after a pause resumes mid-clip.
					_lastPosition=0;
				}
				_mediaPlayer.start();
			}
		});
		_mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// After the last clip nextVideo returns false and the activity finishes; otherwise
				// the next clip plays on the same player.
				if(!nextVideo())
					finish();
				else {
					try {
						play();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	/*
	 * 播放下一个视频
	 */
	private boolean nextVideo() {
		// The index starts at 1 and advances after each name, so clipCount clips give exactly
		// clipCount successful calls.
		if(_currentVideoIndx>_videoClipCount)
			return false;
		if(_videoClipCount==1){
			_currentPlayingVideoName=_videoName;
		}else{
			String []names=_videoName.split("\\.");
			// Clip names insert an underscore and the index before the extension, so "intro.mp4"
			// with 3 clips gives intro_1.mp4, intro_2.mp4 and intro_3.mp4. Only the text around
			// the first dot is used, so the name needs at least one dot.
			_currentPlayingVideoName=names[0]+"_"+_currentVideoIndx+"."+names[1];
		}
		++_currentVideoIndx;
		return true;
	}
	
	@Override
	protected void onPause() {
		// The position is saved only while playing; after stop the player must be prepared again,
		// which play does when the surface is recreated.
		if(_mediaPlayer.isPlaying()) {
			_lastPosition=_mediaPlayer.getCurrentPosition();
			_mediaPlayer.stop();
		}
		
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		if(_mediaPlayer!=null) {
			if (_mediaPlayer.isPlaying()) {
				_mediaPlayer.stop();
			}
			_mediaPlayer.release();
			_mediaPlayer = null;
		}
		// An empty or missing callback name throws NullPointerException before super.onDestroy
		// runs, so Unity is not notified.
		if (TextUtils.isEmpty(_gameObjectCallback)) {
			throw new NullPointerException("gameObject is null, please set gameObject first");
		}
		// Sends the base video name, not the current clip name.
		UnityPlayer.UnitySendMessage(_gameObjectCallback, "onPlayVideoActivityDestroyed", _videoName);
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Returns false without calling super, so this activity's inherited key handling is
		// bypassed; the jump button closes the activity.
		return false;
	}
	/**
	 * 用来处理SurfaceView控件的回调接口的实现类
	 */
	private class SurfaceListener implements SurfaceHolder.Callback {

		// SurfaceHolder被销毁
		public void surfaceDestroyed(SurfaceHolder holder) {
		}

		/** SurfaceHolder被修改的时候回调 */
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
		}
		
		public void surfaceCreated(SurfaceHolder surfaceholder) {
			// Both branches call play; any saved position is applied later, in onPrepared.
			if(_lastPosition>0) {
				try {
					play();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				try {
					play();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
}
