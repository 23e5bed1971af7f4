/*
 * Shows a WebView whose content comes from the launching intent: inline data when the "data" extra
 * is non-empty, otherwise the page named by the "url" extra. The menu key is turned into a
 * zoom-out command.
 */
package com.telvafen.sip.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.telvafen.sip.util.StringUtils;

public class About extends Activity {
	private WebView wv = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web);
		
		if (StringUtils.isValid(getIntent().getStringExtra("title"))) {
			setTitle(getIntent().getStringExtra("title"));
		}
		
		wv = (WebView) findViewById(R.id.webview);
		wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(false); 
		wv.getSettings().setSupportZoom(true);
		
		// The zoom container is optional in the layout; when it is present, the built-in zoom
		// controls are attached there but start hidden.
		FrameLayout zoom = (FrameLayout) findViewById(R.id.zoom);
		if (zoom != null) {
			zoom.addView(wv.getZoomControls());
			wv.getZoomControls().setVisibility(View.GONE);
		}
		
		// set activity data (if passed from somewhere else, used to
		// load inline html)
		String data = getIntent().getStringExtra("data");
		if (StringUtils.isValid(data)) {
			String dataType = getIntent().getStringExtra("dataType");
			// A missing or empty "dataType" falls back to HTML, so plain markup works with only
			// the "data" extra.
			if (!StringUtils.isValid(dataType)) {
				dataType = "text/html";
			}
			wv.loadData(data, dataType, "utf-8");
		}
		// load url
		else {
			wv.loadUrl(getIntent().getStringExtra("url"));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the menu key, so no options menu opens; all other keys keep
		// their default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			wv.zoomOut();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
