/*
 * Records microphone voice clips into one storage directory and plays them back, keeping a list of
 * the clip names that belong to it. init sets the directory, and startRecord adds a name to the
 * list and writes an AMR wideband file there. playAudio plays only listed names whose file exists.
 * On Android 6.0 and later, recording first needs RECORD_AUDIO; when the system request will no
 * longer appear, a dialog offers to open the app settings. Playback reuses a ring of at most
 * fifteen MediaPlayer instances, so overlapping clips don't each need a new player.
 */
package com.torvilia.unityplugin;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class GameAudioManager {
	/** 语音存储目录 */
	private String _strAudioStorageDirectory = "";
	/** 声音录制对象 */
	private MediaRecorder _mediaRd = null;
	/** 已经录制的音频  用来播放文件时查找文件是否存在 */
	ArrayList<String> _listAudios = new ArrayList<String>();
	/** 播放音频的对象 */
	ArrayList<MediaPlayer>  _listMediaPlayer = new ArrayList<MediaPlayer>();
	/** 创建的播放器的个数 */
	private int countMediaPlayer = 0;
	/** 当前录制的声音文件 */
	File _tempAudioFile = null;
	/** 是否已经申请过录音权限 */
	private boolean _recorderPermissionRequested = false;
	/** 语音存放的目录 */
	public void init(String strStorageDir)
	{
		// The directory is stored as given; clip names are later appended after a separator.
		_strAudioStorageDirectory = strStorageDir;
		File dir = new File(_strAudioStorageDirectory);
		if(!dir.exists()){
			dir.mkdirs();
		}
	}
	/** 清空所有的语音 */
	public void clear()
	{
		/** deleteAudio 会从列表中移除，所以从后往前删 */
		for(int i=_listAudios.size()-1;i >= 0;i--){
			deleteAudio(_listAudios.get(i));
		}
		_listAudios.clear();
	}
	/** 删除指定的语音 */
	public void deleteAudio(String strAudioName)
	{
		/** 拼装目录路径 */
		String strAudioPath = new StringBuilder(_strAudioStorageDirectory).append(File.separator).append(strAudioName).toString();
		File fileAudio = new File(strAudioPath);
		/** 音频存在 先删除 */
		if(fileAudio.exists()){
			fileAudio.delete();
		}
		// The name is removed from the list whether or not the file existed.
		_listAudios.remove(strAudioName);
	}
	/** 添加语音列表 */
	public void addAudioName(String strAudioName)
	{
		// Duplicates are ignored, so recording the same name again keeps one entry.
		if(!_listAudios.contains(strAudioName)){
			_listAudios.add(strAudioName);
		}
	}
	/** 
	 * android 6.0 以后需要向用户申请录音权限
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void requestRecorderPermission(){
		/** 首次申请时没有 rationale，也要弹出系统的权限申请 */
		if(!_recorderPermissionRequested || ActivityCompat.shouldShowRequestPermissionRationale(UnityPlayer.currentActivity, Manifest.permission.RECORD_AUDIO)){
			// The flag makes the first call always show the system request. After that, the
			// request is shown again only while the system says a rationale should be shown;
			// otherwise the settings dialog is used. Request code 1234 identifies the result.
			_recorderPermissionRequested = true;
			ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[] {Manifest.permission.RECORD_AUDIO}, 1234);
		}
		else{
			gotoAppDetailAct();
		}
	}
	/** 
	 * android 6.0以后需要跳转到指定页面打开权限 
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void gotoAppDetailAct(){
		AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
		builder.setMessage("您需要在设置中手动打开录音权限，才能使用语音聊天功能");
		builder.setTitle("提示");
		builder.setPositiveButton("打开权限", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				//启动Application的详情页面
				Intent intent = new Intent();
				// Opens this app's details page in system settings, addressed by the package name.
				intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
				Uri uri = Uri.fromParts("package", UnityPlayer.currentActivity.getPackageName(), null);
				intent.setData(uri);
				UnityPlayer.currentActivity.startActivityForResult(intent, 123);
				//在回调方法那获取Manifest.permission.RECORD_AUDIO权限打开结果
				UnityPlayer.currentActivity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 123);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	/** 开始录音 */
	public boolean startRecord(String strAudioName) throws IllegalStateException, IOException
	{   
		try{
			
			/** 先结束之前没结束的 */
			stopRecord();
			/** 权限判断 */
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
				// Without the permission no recording starts; the caller gets false and must call
				// again once permission is granted.
				requestRecorderPermission();
				return false;
			}
			
			
			/** 拼装目录路径 */
			String strAudioPath = new StringBuilder(_strAudioStorageDirectory).append(File.separator).append(strAudioName).toString();
			_tempAudioFile = new File(strAudioPath);
			if(_tempAudioFile == null){
				return false;
			}
			
			// The name is listed before the recorder is prepared, so a failed start still leaves
			// it listed.
			addAudioName(strAudioName);       
			_mediaRd = new MediaRecorder();
			// The calls run in the order MediaRecorder requires: source, output format, encoder,
			// output file, prepare, start.
			_mediaRd.reset();
			_mediaRd.setAudioSource(MediaRecorder.AudioSource.MIC);
			_mediaRd.setOutputFormat(MediaRecorder.OutputFormat.AMR_WB);
			_mediaRd.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
			_mediaRd.setOutputFile(_tempAudioFile.getAbsolutePath());
			_mediaRd.prepare();
			_mediaRd.start();
		}
		catch(Exception e){
			/** 释放失败的录音对象，下次录音重新创建 */
			if(_mediaRd != null){
				// On any failure the half-built recorder is released so the next call starts
				// fresh, and the settings dialog is shown.
				_mediaRd.release();
				_mediaRd = null;
			}
			gotoAppDetailAct();
			return false;
		}
		return true;
	}
	/** 结束录音 */
	public void stopRecord()
	{
		if(_mediaRd == null){
			return;
		} 
		try{
			// An exception from stop still reaches the caller after the finally block releases the
			// recorder.
			_mediaRd.stop();
		}
		finally{
			/** 录音太短时 stop 会抛异常，也要释放 */
			_mediaRd.release();
			_mediaRd = null;
		}
	}
	/** 获取一个可用的音频播放器 */
	MediaPlayer GetOneMediaPlayer()
	{
		// Rotates through indices 0 to 14 because the counter wraps at 15, so the sixteenth call
		// reuses player 0. A player is created the first time its index is reached, and since
		// indices are reached in order, the new player lands at that index.
		if(countMediaPlayer == 15){
			countMediaPlayer = 0;
		}
		int ind = countMediaPlayer%15;
		countMediaPlayer ++;
		if(_listMediaPlayer.size() <= ind){
			MediaPlayer mediaPlay = new MediaPlayer();
			_listMediaPlayer.add(mediaPlay);
			return  mediaPlay;
		}
		else{
			return _listMediaPlayer.get(ind);
		}
	}
	/** 播放语音 */
	public void playAudio(String strAudioName) throws IllegalArgumentException, IllegalStateException, IOException
	{
		if(!_listAudios.contains(strAudioName)){
			return;
		}
		/** 拼装目录路径 */
		String strAudioPath = new StringBuilder(_strAudioStorageDirectory).append(File.separator).append(strAudioName).toString();
		File fileAudio = new File(strAudioPath);
		/** 音频不存在 */
		if(!fileAudio.exists()){
			return;
		}
		//停止 初始化 再播放
		MediaPlayer mediaPlay = GetOneMediaPlayer();
		// reset clears the reused player's previous state before the new source is set; prepare is
		// synchronous, so this call blocks until the file is ready.
		mediaPlay.reset();
		mediaPlay.setDataSource(fileAudio.getAbsolutePath());
		mediaPlay.prepare();
		mediaPlay.start();
	}
}
