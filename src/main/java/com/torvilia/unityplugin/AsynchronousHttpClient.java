/*
 * Wraps one shared loopj AsyncHttpClient in static methods that download files to device storage
 * and upload files by multipart POST. init must run first: it stores the Context, creates the
 * client and picks the download root, and until then every request returns silently without any
 * callback. A download streams into a timestamped temporary file, which the success callback moves
 * into place. The three upload overloads differ only in how they build the multipart "file" part
 * before sharing one POST path. Library callbacks are forwarded to an optional ProgressHandler,
 * and each forward is guarded against a null handler.
 */
package com.torvilia.unityplugin;

import android.content.Context;
import android.os.Environment;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 异步http实现（静态方法），使用前需先调用init
 */
public class AsynchronousHttpClient {
	/**
	 * 静态变量，初始化后使用
	 */
	public static String BASE_URL = "http://files.example/";
	/**
	 * Kept for the download success path, which writes to app-private storage through
	 * openFileOutput when no external storage is mounted.
	 */
	public static Context CONTEXT = null;
	/**
	 * Null until init runs; downloadFile and uploadImpl use it as their initialized check.
	 */
	private static AsyncHttpClient s_Client = null;
	/**
	 * Root for relative download paths, set by init.
	 */
	private static String s_downloadDirectory = "";
	
	/**
	 * @func: 初始化函数
	 */
	public static boolean init(Context context)
	{
		// A null context leaves all state untouched, so the client stays null and later requests
		// do nothing.
		if(context == null) return false;
		CONTEXT = context;
        s_Client = new AsyncHttpClient();
        
        // The internal files directory is the fallback; it is replaced by a wdgame folder under
        // the public Downloads directory whenever external storage is mounted at init time.
        s_downloadDirectory = context.getFilesDir().getAbsolutePath();
        if(isExternalStorageExist()){
        	s_downloadDirectory = new StringBuilder(Environment.getExternalStoragePublicDirectory(
        			Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()).append(File.separator).append("wdgame").toString();
        }
        File dir = new File(s_downloadDirectory);
        if(!dir.exists()){
        	dir.mkdirs();
        }
        
        return true;
	}
	
	/**
	 * @func: 下载文件的接口
	 * @param: requestUrl, 请求的文件地址
	 * @param: isRelativeUrl, 请求的文件地址是否相对BASE_URL
	 * @param: destPath, 指定下载路径，如"bin/win"
	 * @param: isRelativePath, 保存的文件路径是否相对app的存储路径
	 * @param: destName, 指定下载文件名称，如"test.zip"
	 * @param: handler, 文件下载成功或失败后的回调函数
	 */
	public static void downloadFile(String requestUrl, boolean isRelativeUrl, String destPath, boolean isRelativePath, String destName, final ProgressHandler handler)
	{
		if(s_Client == null) return;
		/** 拼装URL */
		String url = isRelativeUrl ? getAbsoluteUrl(requestUrl) : requestUrl;
        /** 创建文件路径 */
		destPath = isRelativePath ? s_downloadDirectory + File.separator + destPath : destPath;
		// A relative path is joined under the download root, so "bin/win" becomes the root, a
		// separator, then "bin/win"; missing directories are created.
		final File dir = new File(destPath);
		if(!dir.exists()){
			dir.mkdirs();
		}
		// The temporary name is destName followed by the current time in milliseconds, e.g.
		// "test.zip" plus the millisecond count, so a partial download never takes the final name.
		File file = new File(dir + File.separator + destName + Long.toString(System.currentTimeMillis()));   //临时文件
        s_Client.get(url, new FileAsyncHttpResponseHandler(file) {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                // The status code is passed on, but no message text.
                if(handler != null)
                	handler.onFailure(statusCode, "");
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
            	//如果获取到外部存储空间，则存储到外部存储，否则存储到内部空间
            	File fileDest = null;
            	// Storage state is checked again at completion rather than taken from init, so the
            	// branch follows whatever is mounted when the download ends.
            	if(isExternalStorageExist()){
            		fileDest = new File(dir + File.separator + destName);
            		// With external storage mounted, the temp file is renamed to destName within
            		// the same directory.
            		file.renameTo(fileDest);          	
            	}
            	else{
            		try{
            			// Without external storage, the whole temp file is read into memory sized
            			// by available(). The temp file is then deleted and the bytes are written
            			// under destName in app-private storage.
            			FileInputStream fin = new FileInputStream(file);
            			int length = fin.available();
            			byte[] buffer = new byte[length];
            			fin.read(buffer);
            			fin.close();
            			file.delete();
            			
            			FileOutputStream fos = CONTEXT.openFileOutput(destName, Context.MODE_PRIVATE);
            			fos.write(buffer);
            			fos.close();
            			
            			// The reported file is built from the download root and destName.
            			fileDest = new File(new StringBuilder(s_downloadDirectory).append(File.separator)
            					.append(destName).toString());
            		}
            		catch(Exception e){
            			e.printStackTrace();
            			// A copy failure reports onFailure with the HTTP success code and returns,
            			// so onSuccess is not called for that download.
            			if(handler != null)
            				handler.onFailure(statusCode, "");
            			return;
            		}
            	}
            		
            	if(handler != null)
            		handler.onSuccess(statusCode, fileDest, "");
            }
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
            	// The base class handles progress before the handler is told.
            	super.onProgress(bytesWritten, totalSize);
                if(handler != null)
                	handler.onProgress(bytesWritten, totalSize);
            }
            @Override
            public void onStart() {
                if(handler != null)
                	handler.onStart();
            }
            @Override
            public void onRetry(int retryNo) {
                // The library's retry number is not forwarded.
                if(handler != null)
                	handler.onRetry();
            }
            @Override
            public void onFinish() {
                if(handler != null)
                	handler.onFinish();
            }
        });
	}
	
	//@func: 根据file上传
	@Deprecated
	public static void upload(String requestUrl, String destFile, boolean isRelativePath, File srcFile, ProgressHandler handler)
	{
		RequestParams params = new RequestParams(); 
        try {
        	// The part is sent under the form name "file" with destFile as its file name; a
        	// missing source file is only logged and nothing is sent.
        	params.put("file", srcFile, destFile);        	
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
        /** 具体执行 */
        uploadImpl(requestUrl, isRelativePath, params, handler);
	}
	//@func: 根据InputStream，上传文件
	public static void upload(String requestUrl, String destFile, boolean isRelativePath, InputStream srcFileIn, ProgressHandler handler)
	{
		// A null stream returns before any request, so the handler receives no callback.
		if(srcFileIn == null) return;
		RequestParams params = new RequestParams(); 
        params.put("file", srcFileIn, destFile);
        // Only this overload also sends the name as a separate "fileName" field.
        params.put("fileName", destFile);
        /** 具体执行 */
        uploadImpl(requestUrl, isRelativePath, params, handler);
	}
	//@func: 根据byte数组上传
	public static void upload(String requestUrl, String destFile, boolean isRelativePath, byte[] srcFileBytes, ProgressHandler handler)
	{
		RequestParams params = new RequestParams(); 
        // The byte array is wrapped in a stream and sent like the InputStream overload, but
        // without the "fileName" field.
        params.put("file", new ByteArrayInputStream(srcFileBytes), destFile);
        /** 具体执行 */
        uploadImpl(requestUrl, isRelativePath, params, handler);
	}
	//@func: 接口实现, private
	private static void uploadImpl(String requestUrl, boolean isRelativePath,
			RequestParams params, final ProgressHandler handler)
	{
		if(s_Client == null) return;
		/** 拼装URL */
		String url = isRelativePath ? getAbsoluteUrl(requestUrl) : requestUrl;
        s_Client.post(url, params, new AsyncHttpResponseHandler(){
        	@Override
        	public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e){
        		if (handler != null) {
        			// The error body, when present, is decoded with the platform default charset;
        			// otherwise an empty string is sent.
        			handler.onFailure(statusCode, errorResponse != null ? new String(errorResponse) : "");
        		}
        	}
        	@Override
        	public void onSuccess(int statusCode, Header[] headers, byte[] response){
        		if (handler != null) {
        			// Uploads have no local file result, so file is null and the response body is
        			// passed as content.
        			handler.onSuccess(statusCode, null, new String(response));
        		}
        	}
        	@Override
        	public void onProgress(long bytesWritten, long totalSize) {
        		if (handler != null) {
        			handler.onProgress(bytesWritten, totalSize);
        		}
        	}
        	@Override
        	public void onStart() {
        		if (handler != null) {
        			handler.onStart();
        		}
        	}
        	@Override
        	public void onRetry(int retryNo) {
        		if (handler != null) {
        			handler.onRetry();
        		}
        	}
        	@Override
        	public void onFinish() {
        		if (handler != null) {
        			handler.onFinish();
        		}
        	}
        });
	}
	
	//@func: 根据base_url + requestUrl
	private static String getAbsoluteUrl(String requestUrl) {
		// No separator is inserted, so a value like "pkg/a.zip" is appended directly after
		// BASE_URL's trailing slash.
		return new StringBuilder(BASE_URL).append(requestUrl).toString();
    }
	//@func: 判断外部存储是否已挂载
	private static boolean isExternalStorageExist(){
        String strState = android.os.Environment.getExternalStorageState();
        // Only the mounted state counts; any other state, such as read-only or removed, returns
        // false.
        if(strState.equals(android.os.Environment.MEDIA_MOUNTED)){
            return true;
        }
        return false;
    }
	
	/**
	 * @func: 回调类
	 */
	public abstract static class ProgressHandler {
		public abstract void onStart();
		public abstract void onFailure(int statusCode, String message);
		public abstract void onProgress(long bytesWritten, long totalSize);
		public abstract void onRetry();
		/**
		 * For downloads, file is the stored file and content is empty; for uploads, file is null
		 * and content is the response body.
		 */
		public abstract void onSuccess(int statusCode, File file, String content);
		public abstract void onFinish();
	}
}
