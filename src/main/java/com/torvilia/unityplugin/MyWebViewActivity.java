/*
 * Shows a URL from the intent in an embedded WebView with JavaScript on and caching off, and tells
 * a Unity game object which page was open when the activity is destroyed. onCreate checks the
 * "url" extra, loads the layout by resource name, hides the toolbar unless the "tbVisible" extra
 * is true, then calls loadUrl. loadUrl shows a progress dialog that the WebViewClient dismisses
 * when a page finishes, and links open inside the same WebView.
 */
package com.torvilia.unityplugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

/**
 * 应用内置浏览器页面
 */
public class MyWebViewActivity extends Activity{
	private WebView _webView = null;
	String _gameObjectCallback = "";
	ProgressDialog _pgDialog = null;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String webUrl = getIntent().getStringExtra("url");
		boolean isToolbarVisible = getIntent().getBooleanExtra("tbVisible", false);
		_gameObjectCallback = getIntent().getStringExtra("goName");
		
		if(TextUtils.isEmpty(webUrl))
		{
			Toast.makeText(getApplicationContext(), "Error 101: URL错误", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		/** 加载布局xml文件，按名称获取xml布局id */
		int idLayout = SystemUtilsOperation.getResId("wd_buildin_webview", "layout");
		if(idLayout == 0){
			Toast.makeText(getApplicationContext(), "Error 102: 加载浏览器窗口错误", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		this.setContentView(idLayout); 
		
		this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
		/** 获取工具条 */
		int idToolbar = SystemUtilsOperation.getResId("toolBar", "id");
		LinearLayout toolBar = (LinearLayout)findViewById(idToolbar);
		// A layout without the toolbar is tolerated; the toolbar is hidden only when it is present
		// and not requested.
		if (toolBar != null && !isToolbarVisible) {
			toolBar.setVisibility(View.GONE); 
		}
		
		/** 获取WebView id */
		int idWebView = SystemUtilsOperation.getResId("webView", "id");
		_webView = (WebView)findViewById(idWebView);
		if(_webView == null){
			Toast.makeText(getApplicationContext(), "Error 102: 浏览器加载异常", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		_webView.setWebViewClient(new WebViewClient(){
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				// Loading the link here and returning true keeps navigation inside this WebView
				// rather than handing it to another app.
				view.loadUrl(url);
				return true;
			}
			
			public void onPageFinished(WebView view, String url) {
				// May arrive after onDestroy, when the dialog is gone.
				if (_pgDialog != null)
					_pgDialog.dismiss();
            }
		});
		
		/** 设置WebView支持javaScript */
		WebSettings webSettings = _webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		/** 设置不使用缓存 */
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		/** 获取按钮id */
		int idBackBtn = SystemUtilsOperation.getResId("webViewback", "id");
		Button back = (Button)findViewById(idBackBtn);
		back.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				finish();
			}
		});
		
		loadUrl(webUrl);
	}
	
	public void loadUrl(String url) {
		if (_webView != null) {
			_webView.loadUrl(url);
			// The dialog is stored so that onPageFinished and onDestroy can dismiss it.
			_pgDialog = ProgressDialog.show(this, null, "页面加载中，请稍后..");
            _webView.reload();    
		}
	}
	
	@Override
	protected void onDestroy()
	{
		if (_webView != null) {
			// Unity receives the WebView's current URL, which can differ from the starting one
			// after navigation; nothing is sent if onCreate ended before the WebView was found.
			UnityPlayer.UnitySendMessage(_gameObjectCallback, "onWebViewActivityDestroyed", _webView.getUrl());
		}
		_webView = null;
		if (_pgDialog != null)
			_pgDialog.dismiss();
		_pgDialog = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Returns false without calling super, so this activity's inherited key handling is
		// bypassed; the back button in the layout closes it.
		return false;
	}
}
