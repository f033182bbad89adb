/*
 * Resolves the requested address, loads it in the layout's web view and takes the toolbar title
 * from the intent; the toolbar offers only a back button.
 */
package com.quamedor.onedollar.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quamedor.onedollar.R;
import com.quamedor.onedollar.application.EnviromentConfig;

/**
 * Shows the page EXTRA_BROWSER_URL under the title EXTRA_BROWSER_TITLE. A relative address is a
 * page of the app's own server.
 */
public class BrowserActivity extends BaseAppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browser);
		String url = getIntent().getStringExtra("EXTRA_BROWSER_URL");
		// Any address starting with "http", which covers https, is kept as it is; "help/" becomes
		// the base URL followed by "help/". A missing extra stays null.
		if (url != null && !url.startsWith("http")) {
			url = EnviromentConfig.getBaseURL() + url;
		}
		WebView webView = (WebView) findViewById(R.id.web_view);
		// Links open inside this screen rather than in another browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
	}

	@Override
	protected int getLeftToolbarImage() {
		return R.mipmap.ic_back_green;
	}

	@Override
	protected boolean isRightToolbarShown() {
		return false;
	}

	@Override
	protected String getTitleToolbar() {
		return getIntent().getStringExtra("EXTRA_BROWSER_TITLE");
	}
}
