/*
 * Stand-in for a web page dialog (stubs/, see README): a Dialog holding one WebView that loads the
 * given page through the given client, with an optional user agent.
 */
package com.androidquery;

import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebDialog extends Dialog {
	private final WebView web;
	private final String url;

	public WebDialog(Context context, String url, WebViewClient client, String userAgent) {
		super(context);
		this.url = url;
		web = new WebView(context);
		web.setWebViewClient(client);
		if (userAgent != null)
			web.getSettings().setUserAgentString(userAgent);
		setContentView(web);
	}

	public void load() {
		web.loadUrl(url);
	}
}
