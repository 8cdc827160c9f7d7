/*
 * Wraps a WebView so native code can drive a web window. Page start, finish, error and URL-load
 * callbacks go to static native hooks keyed by m_NativeHandle, and the embedder places the view
 * inside an AbsoluteLayout with realize and frameChanged. An optional centred progress bar is
 * shown when a load begins and hidden when it finishes or fails. runScript injects JavaScript
 * through a javascript: URL; when a result is wanted it blocks on m_ScriptResult until the
 * KDWebWindow bridge stores the value and notifies, or two seconds pass. destroy zeroes the handle
 * and detaches the view before the WebView is torn down later on a background handler.
 */
package com.g5e;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

public class KDNativeWebWindow extends KDWebView {
	public KDNativeWebWindow(Context context) {
		super(context);

		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (m_LoadingIndicator != null) {
					m_LoadingIndicator.setVisibility(View.VISIBLE);
				}
				// The indicator exists only after setLoadingIndicatorEnabled(true). The native
				// hooks receive the handle, which destroy resets to 0.
				kdHandlePageStarted(m_NativeHandle);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (m_LoadingIndicator != null) m_LoadingIndicator.setVisibility(View.INVISIBLE);
				kdHandlePageFinished(m_NativeHandle);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (m_LoadingIndicator != null) m_LoadingIndicator.setVisibility(View.INVISIBLE);
				kdHandleReceivedError(m_NativeHandle);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Each candidate URI is tried as an ACTION_VIEW activity. If the launch throws, a
				// vnd.youtube URI is retried once as the mobile watch URL built from its
				// scheme-specific part, and any other scheme ends the loop. Example:
				// vnd.youtube:abc fails and becomes a watch URL with v=abc; if that fails too, its
				// scheme is http, so the loop ends and the native hook decides.
				if (url.startsWith("vnd.")) {
					// Intercept vnd.* URLs, e.g vnd.youtube
					for (Uri uri = Uri.parse(url); uri != null;) {
						try {
							getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
							return true;
						} catch (Exception e) {
							e.printStackTrace();
							if (uri.getScheme().equals("vnd.youtube")) {
								uri = Uri.parse("http://m.youtube.com/watch?v=" + uri.getSchemeSpecificPart());
							} else {
								uri = null;
							}
						}
					}
				}
				// Returning true tells the WebView the load is handled elsewhere; every URL not
				// launched as an activity is left to the native hook.
				return kdHandleUrlLoad(m_NativeHandle, url);
			}

		});

		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (m_LoadingIndicator != null) m_LoadingIndicator.setProgress(newProgress);
			}

			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
				// A window opened by page script gets its own SubWindow. Its WebView is handed
				// back through the WebViewTransport message, and the SubWindow is stored as the
				// view's tag so onCloseWindow can dismiss it when it is a Dialog.
				SubWindow subWindow = new SubWindow(getContext());
				subWindow.show();

				subWindow.webView.setTag(subWindow);
				((WebViewTransport)resultMsg.obj).setWebView(subWindow.webView);
				resultMsg.sendToTarget();

				return true;
			}

			@Override
			public void onCloseWindow(WebView window) {
				if (window.getTag() instanceof Dialog) {
					((Dialog)window.getTag()).dismiss();
				}
			}
		});

		// Page script calls KDWebWindow.onScriptResult on a thread owned by the WebView. Storing
		// into the one-slot array and calling notifyAll under its lock wakes a runScript caller
		// waiting on the same monitor.
		addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void onScriptResult(String result) {
				synchronized (m_ScriptResult) {
					m_ScriptResult[0] = result;
					m_ScriptResult.notifyAll();
				}
			}
		}, "KDWebWindow");
	}

	public KDNativeWebWindow(Context context, int nativeObjectHandle) {
		this(context);
		m_NativeHandle = nativeObjectHandle;
	}

	/**
	 * The view is added only while it has no parent, so repeated calls do not add it twice; the
	 * method always returns true.
	 */
	public boolean realize(AbsoluteLayout parent) {
		if (getParent() == null) {
			parent.addView(this);
			requestFocus();
		}
		return true;
	}

	/**
	 * The handle is zeroed first, so any late client callback passes 0 to the native hooks. The
	 * base destroy runs at least one second later on KDNativeContext.asyncHandler.
	 */
	public void destroy() {
		m_NativeHandle = 0;
		if (getParent() != null) ((ViewGroup)getParent()).removeView(this);

		// Destroy the underlying WebView with a delay
		KDNativeContext.asyncHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				KDNativeWebWindow.super.destroy();
			}
		}, 1000);
	}

	/**
	 * The indicator is created lazily as a child of this view and dropped on disable; the method
	 * returns the requested state.
	 */
	public boolean setLoadingIndicatorEnabled(boolean enabled) {
		if (enabled) {
			if (m_LoadingIndicator == null) {
				m_LoadingIndicator = new LoadingIndicator(getContext());
				addView(m_LoadingIndicator);
			}
		} else if (m_LoadingIndicator != null) {
			removeView(m_LoadingIndicator);
			m_LoadingIndicator = null;
		}
		return enabled;
	}

	public boolean setScrollingEnabled(boolean enabled) {
		setHorizontalScrollBarEnabled(enabled);
		setVerticalScrollBarEnabled(enabled);
		return enabled;
	}

	/**
	 * Mutates the existing params in place, so the view must already sit in an AbsoluteLayout, as
	 * realize arranges. x and y are parent coordinates, and the method always returns false.
	 */
	public boolean frameChanged(int x, int y, int width, int height) {
		AbsoluteLayout.LayoutParams layoutParams = 
				(AbsoluteLayout.LayoutParams)getLayoutParams();

		layoutParams.x = x;
		layoutParams.y = y;
		layoutParams.width = width;
		layoutParams.height = height;

		requestLayout(); // This will invoke onMeasure() eventually

		return false;
	}

	/**
	 * clearCache is an instance method, so a throwaway WebView is created on the async handler to
	 * clear the cache; true also clears disk files.
	 */
	public static void flushCache(final Context context) {
		KDNativeContext.asyncHandler.post(new Runnable() {
			@Override
			public void run() {
				WebView dummy = new WebView(context);
				dummy.clearCache(true);
				dummy.destroy();
			}
		});
	}

	public void loadHtml(String data) {
		if (m_LoadingIndicator != null) m_LoadingIndicator.setVisibility(View.VISIBLE);
		// Base64 keeps characters such as '#' and '%' from being read as URL syntax by loadData.
		// getBytes uses the platform default charset.
		String dataBase64 = KDUtils.Base64.encodeToString(data.getBytes(), android.util.Base64.DEFAULT);
		loadData(dataBase64, "text/html", "base64");
	}

	/**
	 * Backslashes are doubled before quotes are escaped, so the added escape backslashes are not
	 * doubled again. Newlines become spaces because a single-quoted JS string cannot span lines.
	 * Example: a'b plus a newline becomes eval('a\'b '). With wantResult, the value goes to
	 * onScriptResult, or null if eval throws.
	 */
	public String runScript(String code, boolean wantResult) throws InterruptedException {
		StringBuilder url = new StringBuilder();
		url.append("javascript:");
		if (wantResult) url.append("try{KDWebWindow.onScriptResult(");
		url.append("eval('");
		url.append(code.replace("\\", "\\\\").replace('\n', ' ').replace('\r', ' ').replace("'", "\\'"));
		url.append("')");
		if (wantResult) url.append(");}catch(e){console.log(e);KDWebWindow.onScriptResult(null);}");

		// The slot is cleared and the URL loaded while the lock is held, so the bridge cannot
		// store a result until wait releases the lock. wait(2000) returns on notify or after two
		// seconds, leaving null on timeout.
		synchronized (m_ScriptResult) {
			m_ScriptResult[0] = null;
			super.loadUrl(url.toString());
			if (wantResult) m_ScriptResult.wait(2000);
		}

		return m_ScriptResult[0];
	}

	@Override
	public void loadUrl(String url) {
		// The indicator is shown before external loads only; runScript calls super.loadUrl
		// directly, so injected scripts do not show it.
		if (m_LoadingIndicator != null) m_LoadingIndicator.setVisibility(View.VISIBLE);
		super.loadUrl(url);
	}


	/**
	 * 0 after destroy, or when the one-argument constructor is used.
	 */
	protected int m_NativeHandle;
	/**
	 * One slot that is both the result holder and the monitor shared by runScript and the bridge.
	 */
	protected String[] m_ScriptResult = new String[1];

	protected ProgressBar m_LoadingIndicator;


	native static void kdHandlePageStarted(int nativeObjectHandle);
	native static void kdHandlePageFinished(int nativeObjectHandle);
	native static boolean kdHandleUrlLoad(int nativeObjectHandle, String url);
	native static void kdHandleReceivedError(int nativeObjectHandle);


	/**
	 * Indeterminate spinner that re-centres itself over the visible part of its parent by adding
	 * the parent's scroll offset. Example: a 400x600 parent scrolled by 0,300 and a 40x40 spinner
	 * give x 180, y 580.
	 */
	final static class LoadingIndicator extends ProgressBar {
		private LoadingIndicator(Context context) {
			super(context);
			setLayoutParams(new AbsoluteLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					0, 0));
			setIndeterminate(true);
			setVisibility(View.INVISIBLE);
		}

		@Override
		protected void onDetachedFromWindow() {
			// Calls the base setVisibility directly, which skips this class's re-centring and
			// relayout while detaching.
			super.setVisibility(View.GONE);
			super.onDetachedFromWindow();
		} 

		@Override
		protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
			super.onSizeChanged(width, height, oldWidth, oldHeight);
			updateLayout();
		}

		@Override
		public void setVisibility(int visibility) {
			super.setVisibility(visibility);
			updateLayout();
			requestLayout();
		}

		/**
		 * Writes into the existing params; the new position takes effect on the next layout pass,
		 * which setVisibility requests.
		 */
		private void updateLayout() {
			View parent = (View)getParent();
			if (parent != null) {
				AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)getLayoutParams();
				layoutParams.x = (parent.getWidth() - getWidth()) / 2;
				layoutParams.y = (parent.getHeight() - getHeight()) / 2;
				layoutParams.x += parent.getScrollX();
				layoutParams.y += parent.getScrollY();
			}
		}
	}

}
