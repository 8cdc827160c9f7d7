/*
 * A WebView that turns JavaScript on as soon as it is built. Its SubWindow is a Dialog holding a
 * nested KDWebView, for pages that open a new window.
 */
package com.g5e;

import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;

/**
 * A WebView with JavaScript on.
 */
public class KDWebView extends WebView {
	public KDWebView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
	}

	/**
	 * A pop-up window: a dialog showing its own web view, which shares this view's chrome client,
	 * so that the pop-up page closing its window reaches that client's onCloseWindow.
	 */
	class SubWindow extends Dialog {
		final WebView webView;

		SubWindow(Context context) {
			super(context);
			webView = new KDWebView(context);
			// The chrome client is read once, when the dialog is built. It must therefore be set
			// on the outer view before a SubWindow is made; a later change does not reach the
			// pop-up.
			webView.setWebChromeClient(getWebChromeClient());
			setContentView(webView);
		}
	}
}
