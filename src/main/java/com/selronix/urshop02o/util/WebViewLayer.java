package com.selronix.urshop02o.util;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selronix.urshop02o.Common;

/**
 * A WebView bound to one server page path, with JavaScript on and an "Android" bridge object.
 * Loading, reloading, showing and hiding are all posted through the owning activity's
 * runOnUiThread, so callers on any thread can use them.
 */
public class WebViewLayer extends WebView {

	private Activity mContext;
	private String mPageUrl;

	public WebViewLayer(Activity c, String page_url) {
		super(c);
		mContext = c;
		mPageUrl = page_url;
		getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this view.
		setWebViewClient(new WebViewClient());
		addJavascriptInterface(new WebViewInterface(c, this), "Android");
	}

	public void load() {
		mContext.runOnUiThread(() -> loadUrl(Common.SERVER_URL + mPageUrl));
	}

	public void go_url(String url) {
		mContext.runOnUiThread(() -> loadUrl(url.startsWith("/") ? Common.SERVER_URL + url : url));
		show();
	}

	@Override
	public void reload() {
		mContext.runOnUiThread(() -> super.reload());
	}

	public void show() {
		mContext.runOnUiThread(() -> {
			setVisibility(VISIBLE);
			bringToFront();
		});
	}

	public void show(String mode) {
		// For example, on the map layer the mode "view" loads SERVER_URL + "/map.php?mode=view"
		// and brings the layer forward.
		go_url(mPageUrl + "?mode=" + mode);
	}

	public void hide() {
		mContext.runOnUiThread(() -> setVisibility(GONE));
	}

}
