/*
 * Shows a web page in a WebView and lets its scripts read the stored user phone and id, and close
 * the screen, through an object named "apply". The page URL comes from the "url" extra or a
 * default, and the title from the "title" extra. The back button and the back key step through the
 * WebView history first and close the activity only when there is none. MyCustomWebViewClient
 * keeps same-host links inside the WebView and sends other links out.
 */
package com.ralsarel.carpark.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelbevan.periodparking.R;
import com.ralsarel.carpark.base.BaseActivity;

import java.util.Date;

@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
public class HTML5Activity extends BaseActivity implements View.OnClickListener {
	
	private WebView mainWebView;
	private ImageButton back;
	// Read from preferences at the end of onCreate with a default of "0"; the script interface
	// returns the current field values at the moment it is called.
	String tel = "";
	String user_id = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html5_activity);
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);	
	
		mainWebView = (WebView) findViewById(R.id.helpWebView);
	    mainWebView.addJavascriptInterface(new PayJavaScriptInterface(), "apply");
		mainWebView.getSettings().setJavaScriptEnabled(true);
		mainWebView.getSettings().setUseWideViewPort(true);
		mainWebView.getSettings().setLoadsImagesAutomatically(true);
		mainWebView.setBackgroundColor(0);
        mainWebView.setWebViewClient(new MyCustomWebViewClient());
        Intent i = this.getIntent();
        String url = i.getStringExtra("url");
        if(url==null){
        	// The current Date's text is appended so that each load uses a different URL.
        	mainWebView.loadUrl("http://www.carpark.example/parking/apply.html?"+new Date());
        }else{
        	mainWebView.loadUrl(url+"?i="+new Date());
        }
        TextView title = (TextView)findViewById(R.id.html5_title);
        title.setText(i.getStringExtra("title"));
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        tel = sp.getString("usertel", "0");
        user_id = sp.getString("userid", "0");
	}

	@Override
	public void onClick(View v) {
		int viewID = v.getId();
		switch(viewID){
		 
		  case R.id.back:
              // Going back in page history consumes the click; the screen closes only when there
              // is no history.
              if(mainWebView.canGoBack()){
            	   mainWebView.goBack();
            	   break;
              }
              finish();
			  break;
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	  boolean isfinish = false;
	  // Returning true marks the key as handled, so the activity stays open.
	  if ((keyCode == KeyEvent.KEYCODE_BACK) && mainWebView.canGoBack()) {
		     mainWebView.goBack();
			 isfinish=true;
		} else {
			 isfinish = super.onKeyDown(keyCode, event);
		}
	  
		return isfinish;
	}
	private class MyCustomWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Any URL that contains "tel:" anywhere opens the dialer with that URL instead of
			// being loaded.
			if (url.indexOf("tel:") > -1) {
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));	
			} else if (String.valueOf(Uri.parse(url).getHost()).equals(Uri.parse(String.valueOf(view.getUrl())).getHost())) {
				view.loadUrl(url);
			} else {
				// 其他站点的链接交给浏览器打开，不在带 JS 接口的本页中加载
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
			// Returning true tells the WebView that the app has handled every URL itself.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
		}
	}
    // Methods marked @JavascriptInterface can be called from page scripts as apply.getUserTel(),
    // apply.getUserId() and apply.okreturn().
    final class PayJavaScriptInterface {
		@JavascriptInterface
		public String getUserTel() {
			return tel;
		}
		@JavascriptInterface
		public String getUserId() {
			return user_id;
		}
		@JavascriptInterface
		public void okreturn() {
		    finish();
		}
	}
}
