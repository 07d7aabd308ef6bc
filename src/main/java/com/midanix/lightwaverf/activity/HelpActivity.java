/*
 * Shows a help page, taken from the "url" extra, in a WebView with JavaScript enabled; the header
 * with its back button is hidden unless the "back" extra is true. Page script can call a bridge
 * named YouTubeLauncher, whose launchVideo opens YouTubeActivity with the given video. Navigation
 * stays inside the WebView only for the start page's host, and other links are passed to the
 * system as view intents.
 */
package com.midanix.lightwaverf.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.model.Home;

public class HelpActivity extends Activity{

	HelpActivity activity;
	private String TAG = "HelpActivity";
	private myWebViewClient webClient;
	private String helpHost;
	WebView help_wbv;		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.help_activity);
		
		Bundle extras = getIntent().getExtras();
		String url = extras.getString("url");
		// getBoolean gives false when "back" is missing, so the header is hidden by default.
		Boolean back = extras.getBoolean("back");
		
		
		View header = findViewById(R.id.header);
		
		if (!back) {
			header.setVisibility(View.GONE);
		}
		
		Button back_btn = (Button)findViewById(R.id.back_btn);
		back_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		help_wbv = (WebView)findViewById(R.id.help_wbv);
		help_wbv.getSettings().setJavaScriptEnabled(true);
		help_wbv.addJavascriptInterface(new YouTubeLauncher(), "YouTubeLauncher");
		
		// One exact start URL is shown zoomed out to the page's full width; other URLs keep the
		// default viewport settings.
		if (url.equals("http://www.homecontrol.example/?utm_source=android+app&utm_medium=app&utm_campaign=app")){
			help_wbv.getSettings().setLoadWithOverviewMode(true);
			help_wbv.getSettings().setUseWideViewPort(true);
		}
		// The host of the start URL, taken before loading, is what later link hosts are compared
		// against.
		helpHost = Uri.parse(url).getHost();
		help_wbv.loadUrl(url);
		help_wbv.setWebViewClient(new myWebViewClient());
		
		activity = this;
		
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		Home.incActivityCount(TAG);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Home.decActivityCount(TAG);
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		
	}
	

	private class myWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only the help site's own pages load here, where the page script can reach the app;
			// links and redirects to other sites open in the browser.
			if (helpHost.equals(Uri.parse(url).getHost())) {
				view.loadUrl(url);
			} else {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
			// Returning true stops the WebView's own handling in both branches, which is why
			// same-host pages are loaded explicitly.
			return true;
		}
	}

	private class YouTubeLauncher {
		
		@Override
		@JavascriptInterface
		public String toString() {
			return "YouTubeLauncher";
		}

		
		
		/**
		 * Runs when page script calls YouTubeLauncher.launchVideo. The WebView calls bridge
		 * methods on its own background thread, not the UI thread.
		 */
		@JavascriptInterface
		public void launchVideo(String video){
			Log.d(TAG,video);
			launchVideoIntent(video);
		}
		
		
	}

	/**
	 * Uses the activity field set at the end of onCreate and passes the string through unchanged
	 * as the "video" extra.
	 */
	protected void launchVideoIntent(String video){
		Intent intent = new Intent(activity,YouTubeActivity.class);
		intent.putExtra("video",video);
		startActivity(intent);
	}
		
}
