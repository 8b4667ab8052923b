/*
 * Gives a Unity game static access to Android features: clipboard, packaged assets, resource ids,
 * video and web activities, launching or installing other apps, HTTP downloads and uploads, photo
 * picking, battery, network signal and sound. init must run first, because it takes
 * UnityPlayer.currentActivity and derives the application context, asset manager, clipboard
 * manager and helper objects that the other methods read from static fields. Most methods check
 * _contextUnity and quietly return a default when init has not set it. Asynchronous results return
 * to Unity through UnitySendMessage to a named GameObject, usually as a JSON string.
 */
package com.torvilia.unityplugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemUtilsOperation
{
	//推送消息
	public static String PNS_ACTION = "com.torvilia.unityplugin.pns";
    /**
     * Application context taken from the Unity activity in init; null until init has run with a
     * live activity.
     */
    public static Context _contextUnity = null;
    public static Activity _activityUnity = null;
	//剪切操作
    private static ClipboardManager _clipBoardMgr = null;
	//资源操作
	public static AssetManager _assetManager = null; 
    /**
     * Text returned as-is by getLog.
     */
    public static String _strLog="";
	//电量
	public static BatteryChangedReceiver _batteryChangedReceiver = null;
	//4G网络信号
	public static PhoneNetworkState _phoneNetworkState = null;
	//声音
	public static SoundEffect _soundEffectPlayer = null;
    
	/**
	 * Sets the shared state in dependency order: activity, then context and assets, then the
	 * clipboard and network helpers that need the context. The sound player is created even when
	 * the activity is null.
	 */
	public static void init()
	{
		Log.d("asyncdownload", "SystemUtilsOperation init:");
        _activityUnity = UnityPlayer.currentActivity;
        if(null != _activityUnity)
        {
            _contextUnity = _activityUnity.getApplicationContext();
			_assetManager = _activityUnity.getAssets(); 
        }
		if(null!=_contextUnity)
        {
			_clipBoardMgr = (ClipboardManager) _contextUnity.getSystemService(Context.CLIPBOARD_SERVICE);   
			_phoneNetworkState = new PhoneNetworkState(_activityUnity);
		}
		_soundEffectPlayer = new SoundEffect(100, _activityUnity);
	}
   
	//复制字符串到剪切板
    public static void copyString2Clipboard(String strContent)  
    {     
        // The label is only a description; getStringFromClipboard reads item text, not the label.
        ClipData objClip = ClipData.newPlainText("simple text", strContent);
        if(null != _clipBoardMgr)
        {
			_clipBoardMgr.setPrimaryClip(objClip);  
		}
  	}
  	
  	//从剪切板读取字符串
    public static String getStringFromClipboard()  
    {   
    	if(null == _clipBoardMgr)
    	{
    		return "";
		}
		if(!_clipBoardMgr.hasPrimaryClip())
	 	{
	 		return "";
		}
		// Joins the text of every clip item with no separator, so items "ab" and "cd" give "abcd".
		// coerceToText turns non-text items such as URIs into text.
		ClipData objPrimClipData = _clipBoardMgr.getPrimaryClip();
		int nCount = objPrimClipData.getItemCount();
		String strRlt = "";
		for(int i=0; i<nCount; ++i)
		{
			ClipData.Item item = objPrimClipData.getItemAt(i);
			CharSequence chSeq = item.coerceToText(_contextUnity);
			strRlt = strRlt + chSeq;
		}
    	return strRlt; 
    } 
    
    public static String getLog()
    {
        return _strLog;    
    }
	
	/**
	 * Instance method, unlike most of this class. It returns true when any running service has
	 * this exact class name, and false when init has not set the context.
	 */
	public boolean isPushServiceRunning() { 
		if (_contextUnity == null) {
			return false;
		}
	    ActivityManager manager = (ActivityManager) _contextUnity.getSystemService(Context.ACTIVITY_SERVICE); 
	    // Integer.MAX_VALUE asks for the full list of running services, so no match is missed by a
	    // size cap.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) { 
	        if ("com.torvilia.unityplugin.PushNotificationService".equals(service.service.getClassName())) { 
	            return true; 
	        } 
	    } 
	    return false; 
	} 
	
	public void startPushNotificationService(String strContent) {
		if (isPushServiceRunning()) {
			//已经在运行了，直接返回
			return;
		}
		
		if (_contextUnity != null) {
			Intent i = new Intent();
			i.setAction(PNS_ACTION);
			i.setPackage(_contextUnity.getPackageName());
			// The JSON text reaches the service as the "jsText" extra.
			i.putExtra("jsText", strContent);
        	_contextUnity.startService(i);
		}
	}

	public void stopPushNotificationService() {
		if (_contextUnity != null) {
			Intent i = new Intent();
			i.setAction(PNS_ACTION);
			i.setPackage(_contextUnity.getPackageName());
        	_contextUnity.stopService(i);
		}
	}

	//-----------------------------------------------------------------
	//备注:读资源包
    private static byte[] readtextbytes(InputStream inputStream) {       
 
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        try{
            // The buffer is sized to available() but is never smaller than 1 byte. If available()
            // is 0, reading goes on one byte at a time until read returns -1.
            byte[] buf = new byte[Math.max(inputStream.available(), 1)];
            int len;
            while ((len = inputStream.read(buf)) != -1)
            {
                outStream.write(buf, 0, len);
            }
            outStream.close();
            inputStream.close(); 
        }catch(IOException e){
            
        }
  
        return outStream.toByteArray();
   }
    
    /**
     * Needs init to have set _assetManager. The path is relative to the APK's assets folder.
     */
    public static byte[] GetAssetBundle(String path) {

        InputStream inputStream = null;
        try {
			inputStream = _assetManager.open(path);
        } catch (IOException e) {
            Log.v("unity", e.getMessage());
            // No such asset: null, not an empty array, so the caller can tell it apart.
            return null;
        }
       return  readtextbytes(inputStream);

    }
	
	//获取一个相应资源的id
	// name : xml中指定的名称
	// defType : xml中指定的类型
	// 返回值: resource id
	public static int getResId(String name, String defType){  
		if (_contextUnity != null) {
			// getIdentifier returns 0 when no resource matches, so 0 means "not found" both here
			// and when the context is missing.
			return _contextUnity.getResources().getIdentifier(name, defType, _contextUnity.getPackageName());
		}
    	return 0;  
	}  
	
	//
	//播放视频(通过开启一个全新的Android Activity)
	//
	public static void startPlayVideo
	(
		String videoName,		//video name
		int videoClipCount,		//视频分块数量
		int videoWidth,			//视频实际宽度
		int videoHeight,		//视频实际高度
		int screenWidth,		//播放视频时屏幕的宽度
		int screenHeight,		//播放视频时屏幕的高度
		int nPlayMode,			//播放模式
		String goName			//用于回调unity view Go的名字
	)  
	{
		if (_contextUnity == null) {
			return;
		}
		
		// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
		// context rather than from an Activity.
		Intent i = new Intent(_contextUnity, MyVideoActivity.class);  
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("video", videoName);
		i.putExtra("videoClipCount", videoClipCount);
		i.putExtra("videoWidth", videoWidth);
		i.putExtra("videoHeight", videoHeight);
		i.putExtra("screenWidth", screenWidth);
		i.putExtra("screenHeight", screenHeight);
		i.putExtra("mode", nPlayMode);
		// goName tells MyVideoActivity which Unity GameObject gets its callbacks.
		i.putExtra("goName", goName);
		_contextUnity.startActivity(i);
	}
	
	//
	//打开一个webview
	//
	public static void openWebView(String url, boolean tbVisible, String goName) {
		if (_contextUnity == null) {
			return;
		}
		Intent i = new Intent(_contextUnity, MyWebViewActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("url", url);
		i.putExtra("tbVisible", tbVisible);
		i.putExtra("goName", goName);
		_contextUnity.startActivity(i);
	}
  	//按Category查找指定包名的入口Activity
	//Intent.CATEGORY_LAUNCHER
	//Intent.CATEGORY_HOME
	private static Intent getAppOpenIntentByPackageName(String packageName, String category){
		if (_contextUnity == null) {
			return null;
		}
	    String mainAct = null;
	    PackageManager pkgMag = _contextUnity.getPackageManager();
	    Intent intent = new Intent(Intent.ACTION_MAIN);
	    intent.addCategory(category);
	     
	    // The flags are set on the same intent that is later returned, so callers can start it
	    // from the application context as it is.
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	    List<ResolveInfo> list = pkgMag.queryIntentActivities(intent,PackageManager.GET_ACTIVITIES);
	    for(int i = 0; i < list.size(); i++){
	        ResolveInfo info = list.get(i);
	        if(info.activityInfo.packageName.equals(packageName)){
	            mainAct = info.activityInfo.name;
	            break;
	        }
	    }
	    if(TextUtils.isEmpty(mainAct)){
	        return null;
	    }
	    // Reuses the query intent, now pointing at one explicit component.
	    intent.setComponent(new ComponentName(packageName, mainAct));
	    return intent;
	}
	
   /**
   *调用其他应用
   *如果没找到可以跳转的应用，返回一个false
   *否则返回true
   **/
  	public static boolean openPackage(String packageName, String category, String extraInfo){

  		if (_contextUnity == null) {
			return false;
		}
  		
  	    Intent intent = getAppOpenIntentByPackageName(packageName, category);
  	    //获取要调用的应用的Activtiy的全路径类名
  	    if (intent != null) {
	  	    Bundle bundle = new Bundle();
	        bundle.putString("extraInfo", extraInfo);        //Intent可以直接携带Bundle对象
	        intent.putExtras(bundle);
	        _contextUnity.startActivity(intent);
  	    	return true;
		}
  	    return false;
  	}
  	
  	//----------------------------------------------------------------------------------
  	public static void initAsyncHttpClient(String baseUrl){
  		AsynchronousHttpClient.init(_contextUnity);
  		AsynchronousHttpClient.BASE_URL = baseUrl;
  	}
   /**
   * 安装新版本apk
   */
  public static void startInstallAPK(String apkAbsolutePath)
    {
        if (_activityUnity == null) {
			return;
		}
         
        File apkFile = new File(apkAbsolutePath); 
        if (!apkFile.exists()) { 
            Toast.makeText(_contextUnity, "【错误】文件路径不存在: " + apkAbsolutePath,Toast.LENGTH_SHORT).show(); 
            return; 
        }
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);    
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        _activityUnity.startActivity(intent);
    }
  	  	
 //异步下载文件
  	//url 网络地址
  	//relativeUrl 是否是相对网络地址
  	//destPath 本地目标文件夹
    //relativePath destPath 是相对还是绝对的路径
  	//destFileName 保存的文件名
  	//vibratorOnFinish 振动器时间,如果为0则不开启
  	//unityGameObjectName 接收下载回调时的物体Go的名字
  	public static void asyncDownloadFile(
  			String url, 
  			boolean relativeUrl, 
  			String destPath, 
  			boolean relativePath, 
  			String destFileName, 
  			int vibratorOnFinish,
  			String unityGameObjectName)
  	{
		Log.d("asyncdownload", "asyncDownloadFile begin url:" + url);
  		// Each ProgressHandler callback below forwards to the Unity method of the same name on
  		// unityGameObjectName. An empty or null name turns off all messages but not the download.
  		AsynchronousHttpClient.downloadFile(url, relativeUrl, destPath, relativePath, destFileName,
			  	new AsynchronousHttpClient.ProgressHandler() {
		    	    @Override
		    	    public void onProgress(long currentSize, long totalSize) {
		    	    	// Progress JSON looks like {"currentSize":512,"totalSize":2048}; Unity
		    	    	// works out the fraction itself.
		    	    	JSONObject json = new JSONObject();
						try {
							json.put("currentSize", currentSize);
							json.put("totalSize", totalSize);
						} catch (JSONException e) {
							e.printStackTrace();
						}
		    	        if (!TextUtils.isEmpty(unityGameObjectName)) {
			    	    	UnityPlayer.UnitySendMessage(unityGameObjectName, "onProgress", json.toString());
		    	        }
		    	    }
		    	    @Override
		    	    public void onSuccess(int statusCode, File file, String msg) {
						Log.d("asyncdownload", "********* onSuccess");
						
		    	    	// _contextUnity is read at callback time, with no null check.
		    	    	// A value of 0 or below means no vibration.
		    	    	if (vibratorOnFinish>0) {
							Vibrator vibrator = (Vibrator)_contextUnity.getSystemService(Context.VIBRATOR_SERVICE);  
							vibrator.vibrate(vibratorOnFinish);
						}
						// The success payload carries statusCode, the downloaded file's absolute
						// path and msg.
						String path = file.getAbsolutePath();
		    	    	JSONObject json = new JSONObject();
						try {
							json.put("statusCode", statusCode);
							json.put("filePath", path);
							json.put("msg", msg);
						} catch (JSONException e) {
							e.printStackTrace();
						}
		    	        if (!TextUtils.isEmpty(unityGameObjectName)) {
			    	        UnityPlayer.UnitySendMessage(unityGameObjectName, "onSuccess", json.toString());
		    	        }
		    	    }
		    	    @Override
		    	    public void onFinish() {
		    	        if (!TextUtils.isEmpty(unityGameObjectName)) {
			    	    	UnityPlayer.UnitySendMessage(unityGameObjectName, "onFinish", "");
		    	        }
		    	    }
		    	    @Override
		    	    public void onFailure(int statusCode, String msg) {
		    	    	JSONObject json = new JSONObject();
						try {
							json.put("statusCode", statusCode);
							json.put("msg", msg);
						} catch (JSONException e) {
							e.printStackTrace();
						}
		    	        if (!TextUtils.isEmpty(unityGameObjectName)) {
			    	    	UnityPlayer.UnitySendMessage(unityGameObjectName, "onFailure", json.toString());
		    	        }
		    	    }
		    	    @Override
		    	    public void onStart() {
		    	        if (!TextUtils.isEmpty(unityGameObjectName)) {
			    	    	UnityPlayer.UnitySendMessage(unityGameObjectName, "onStart", "");
		    	        }
		    	    }
		    	    @Override
		    	    public void onRetry() {
		    	        if (!TextUtils.isEmpty(unityGameObjectName)) {
			    	    	UnityPlayer.UnitySendMessage(unityGameObjectName, "onRetry", "");
		    	        }
		    	    }
		    	});
  	}
  	/**
  	 * Convenience overload that picks relativePath from the file name. For example, "voice.amr"
  	 * gives false and "img.png" gives true, because any name containing ".amr" anywhere switches
  	 * it.
  	 */
  	public static void asyncDownloadFile(
  			String url, 
  			boolean relativeUrl,
  			String destPath,
  			String destFileName, 
  			int vibratorOnFinish,
  			String unityOnHandlerGoName)
  	{
  		if (_contextUnity == null) {
			return;
		}
  		
  		boolean isSysPath = true;
  		// contains, not endsWith, so "a.amr.bak" also matches.
  		if (destFileName.contains(".amr")) {
			isSysPath = false;
		}
  		
		asyncDownloadFile(url, relativeUrl, destPath, isSysPath, destFileName, vibratorOnFinish, unityOnHandlerGoName);
  	}
  	
  	/**
  	 * Uploads an in-memory byte array. onStart is empty, so Unity gets onProgress, onSuccess,
  	 * onFinish, onRetry and onFailure.
  	 */
  	public static void asyncUploadFile(
  			String url, 
  			boolean relativePath,
  			String destFileName, 
  			byte[] content,
  			String unityGameObjectName)
  	{
  		if (_contextUnity == null) {
			return;
		}
  		
  		AsynchronousHttpClient.upload(url, destFileName, relativePath, content, new AsynchronousHttpClient.ProgressHandler(){
  			@Override
	 	    public void onStart() {
	 	    }
  			
	 	    @Override
	 	    public void onFailure(int statusCode, String msg) {
	 	    	JSONObject json = new JSONObject();
				try {
					json.put("statusCode", statusCode);
					json.put("msg", msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
	 	        if (!TextUtils.isEmpty(unityGameObjectName)) {
		    	    	UnityPlayer.UnitySendMessage(unityGameObjectName, "onFailure", json.toString());
	 	        }
	 	    }
  			@Override
  			public void onProgress(long currentSize, long totalSize) {
  				JSONObject json = new JSONObject();
				try {
					json.put("currentSize", currentSize);
					json.put("totalSize", totalSize);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			    if (!TextUtils.isEmpty(unityGameObjectName)) {
			    	UnityPlayer.UnitySendMessage(unityGameObjectName, "onProgress", json.toString());
			    }
  			}
  			
  			@Override
	 	    public void onSuccess(int statusCode, File file, String msg) {
	 	    	JSONObject json = new JSONObject();
				try {
					json.put("statusCode", statusCode);
					// Uploads have no local result file, so filePath is always sent as an empty
					// string.
					json.put("filePath", "");
					json.put("msg", msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
	 	        if (!TextUtils.isEmpty(unityGameObjectName)) {
		    	    UnityPlayer.UnitySendMessage(unityGameObjectName, "onSuccess", json.toString());
	 	        }
	 	    }
  			
  			@Override
    	    public void onFinish() {
    	        if (!TextUtils.isEmpty(unityGameObjectName)) {
	    	    	UnityPlayer.UnitySendMessage(unityGameObjectName, "onFinish", "");
    	        }
    	    }
  			
  			@Override
		    public void onRetry() {
		        if (!TextUtils.isEmpty(unityGameObjectName)) {
			    	UnityPlayer.UnitySendMessage(unityGameObjectName, "onRetry", "");
		        }
		    }
  		});
  	}
  	
  	/**
  	 * Uploads from a file on disk. It returns without any callback when the file does not exist,
  	 * and only onSuccess and onFailure reach Unity.
  	 */
  	public static void asyncUploadFile(
  			String url, 
  			boolean relativePath,
  			String destFileName, 
  			String fileAbsolutePath,
  			String unityGameObjectName)
  	{
  		if (_contextUnity == null) {
			return;
		}
  		
  		File iFile = new File(fileAbsolutePath);
		if (!iFile.exists()) {
			return;
		}
		FileInputStream iStream = null;
		try {
			iStream = new FileInputStream(iFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
  		AsynchronousHttpClient.upload(url, destFileName, relativePath, iStream, new AsynchronousHttpClient.ProgressHandler(){
  			@Override
	 	    public void onStart() {
	 	    }
  			
	 	    @Override
	 	    public void onFailure(int statusCode, String msg) {
	 	    	JSONObject json = new JSONObject();
				try {
					json.put("statusCode", statusCode);
					json.put("msg", msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
	 	        if (!TextUtils.isEmpty(unityGameObjectName)) {
		    	    UnityPlayer.UnitySendMessage(unityGameObjectName, "onFailure", json.toString());
	 	        }
	 	    }
  			@Override
  			public void onProgress(long currentSize, long totalSize) {
  			}
  			
  			@Override
	 	    public void onSuccess(int statusCode, File file, String msg) {
	 	    	JSONObject json = new JSONObject();
				try {
					json.put("statusCode", statusCode);
					json.put("filePath", "");
					json.put("msg", msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
	 	        if (!TextUtils.isEmpty(unityGameObjectName)) {
		    	    UnityPlayer.UnitySendMessage(unityGameObjectName, "onSuccess", json.toString());
	 	        }
	 	    }
  			
  			@Override
    	    public void onFinish() {
    	    }
  			
  			@Override
		    public void onRetry() {
		    }
  		});
		// The stream is closed as soon as upload returns, and a failure to close is only printed.
		try {
			if (iStream != null) {
				iStream.close();
				iStream = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
  	}
	
	public static void pickPhotoFromAlbum(String compressFormat, boolean crop, int outputX, int outputY, String unityHandlerGoName){
    	// PNG is the default. Any format string containing "jpg" or "jpeg" in any case, for
    	// example "JPEG" or "image/jpg", picks JPEG.
    	PhotoPicker.EPhotoCompressFormat eFmt = PhotoPicker.EPhotoCompressFormat.ePNG;
    	// Lower-cases with the device locale before matching.
    	String lcCmpFmt = compressFormat.toLowerCase(Locale.getDefault());
    	if (lcCmpFmt.contains("jpg") || lcCmpFmt.contains("jpeg")) {
    		eFmt = PhotoPicker.EPhotoCompressFormat.eJPEG;
		}
		pickImpl(PhotoPicker.EPhotoResource.eAlbums, eFmt, crop, outputX, outputY, unityHandlerGoName);
    }
	
	public static void pickPhotoFromCamera(String compressFormat, boolean crop, int outputX, int outputY, String unityHandlerGoName){
    	PhotoPicker.EPhotoCompressFormat eFmt = PhotoPicker.EPhotoCompressFormat.ePNG;
    	String lcCmpFmt = compressFormat.toLowerCase(Locale.getDefault());
    	if (lcCmpFmt.contains("jpg") || lcCmpFmt.contains("jpeg")) {
    		eFmt = PhotoPicker.EPhotoCompressFormat.eJPEG;
		}
		pickImpl(PhotoPicker.EPhotoResource.eCamera, eFmt, crop, outputX, outputY, unityHandlerGoName);
    }
	
	//从指定来源选取照片,结果回调给unity
	private static void pickImpl(PhotoPicker.EPhotoResource ePhotoRes, PhotoPicker.EPhotoCompressFormat format, 
		boolean crop, int outputX, int outputY, String unityGameObjectName)
	{
		// A null file counts as a failed temporary file: Unity still gets "onSuccess", but with
		// result "failure" and an empty filePath, and a toast is shown.
		PhotoPicker.PickResultHandler pickResultHandler = new PhotoPicker.PickResultHandler(){
			@Override
			public void onSuccess(File file){
	    	    JSONObject json = new JSONObject();
				if (file != null) {
					try {
						json.put("result", "success");
						// The File object goes into the JSON and is serialized as its absolute
						// path string.
						json.put("filePath", file.getAbsoluteFile());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else {
					try {
						json.put("result", "failure");
						json.put("filePath", "");
					} catch (JSONException e) {
						e.printStackTrace();
					}
	 	        	Toast.makeText(_activityUnity, "临时文件生成错误", Toast.LENGTH_SHORT).show();
				}
				
			    if (!TextUtils.isEmpty(unityGameObjectName)) {
			    	UnityPlayer.UnitySendMessage(unityGameObjectName, "onSuccess", json.toString());
			    }
			}
			
			@Override
			public void onFailure(int error, String msg)
			{
	    	    JSONObject json = new JSONObject();
				try {
					// Failure payload looks like {"error":code,"msg":text}, with keys different
					// from the HTTP callbacks' statusCode.
					json.put("error", error);
					json.put("msg", msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			    if (!TextUtils.isEmpty(unityGameObjectName)) {
			    	UnityPlayer.UnitySendMessage(unityGameObjectName, "onFailure", json.toString());
			    }
			}
		};
	    PhotoPicker.pick(_activityUnity, ePhotoRes, format, crop, outputX, outputY, pickResultHandler);
	}
	
	//感知电池
	public static void registerBatteryChangeReceiver(){
		if (_contextUnity == null) {
			return;
		}
	    IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
	    // A receiver from an earlier call is unregistered first, so only one stays registered.
	    unregisterBatteryChangeReceiver();
	    _batteryChangedReceiver = new BatteryChangedReceiver();
	    _contextUnity.registerReceiver(_batteryChangedReceiver, intentFilter);
	}
	
	//取消感知电池
	public static void unregisterBatteryChangeReceiver(){
		if (_contextUnity == null) {
			return;
		}
		if (_batteryChangedReceiver != null) {
			_contextUnity.unregisterReceiver(_batteryChangedReceiver);
		}
		// Cleared even when it was already null, so getBatteryRemainingPower returns 0 after this.
		_batteryChangedReceiver = null;
	}
	
	//获取当前电池的剩余电量
	public static float getBatteryRemainingPower(){
		// 0.0 means "not registered", not an empty battery; callers cannot tell the two apart.
		if (_batteryChangedReceiver == null) {
			return 0.0f;
		}
		return _batteryChangedReceiver.getRemainingPower();
	}
	
	//获取WiFi的级别
	public static int getWifiLevel(int levels){
		// _phoneNetworkState is only created by init when a context exists; otherwise 0 is
		// returned.
		if (null == _phoneNetworkState) {
			return 0;
		}
		return _phoneNetworkState.getWIFILevel(levels);
	}
	
	//获取4G信号强度
	public static int get4GLevel(int levels){
		if (null == _phoneNetworkState) {
			return 0;
		}
		return _phoneNetworkState.getLTEsignalStrength(levels);
	}
	
	//播放音频
	public static void PlaySound(int id, float rate){
		// Uses the player created in init with capacity value 100, so init must have run before
		// any sound call.
		_soundEffectPlayer.playSound(id, rate);
	}
	public static int loadSound(String fileName){
		// The returned id is what PlaySound and unloadSound expect.
		return _soundEffectPlayer.loadSound(fileName);
	}
	public static void unloadSound(int id){
		_soundEffectPlayer.unloadSound(id);
    }
  	
	//====================================================================================
	/*
	 * desc 判断应用是否已安装
	 */
	private static boolean isAppInstalled(String packagename)
	{
	    PackageInfo packageInfo;
	 
	    try
	    {
	        packageInfo = _contextUnity.getPackageManager().getPackageInfo(packagename, 0);
	    }
	    catch (PackageManager.NameNotFoundException e)
	    {
	        packageInfo = null;
	        e.printStackTrace();
	    }
	    if (packageInfo == null)
	    {
	        return false;
	    }
	    else
	    {
	        return true;
	    }
	}
	//若已安装另一个应用则启动它,否则打开下载页面
	public static void GoToOtherApp(String otherPackageName,String downloadUrl)
	{
	    // An empty or null package name does nothing, and the download URL is not opened.
	    if (TextUtils.isEmpty(otherPackageName)) {
			return;
		}
	    if (isAppInstalled(otherPackageName))
	    {
	        // The other app's launcher activity, with NEW_TASK already set.
	        Intent i = getAppOpenIntentByPackageName(otherPackageName, Intent.CATEGORY_LAUNCHER);
	        _contextUnity.startActivity(i);
	    }
	    else
	    {
	         // downloadUrl is opened with any app that handles ACTION_VIEW. NEW_TASK is needed
	         // because the start goes through _contextUnity.
	         Uri uri = Uri.parse(downloadUrl);
	         Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	         intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	         _contextUnity.startActivity(intent);
	    }
	}
	//----------------------------------------------------------------------------------
}
