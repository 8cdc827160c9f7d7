/*
 * Tests KDNativeWebWindow, a web view placed in an AbsoluteLayout and built with the number 9,
 * which its native callbacks (kdHandle..., logged under xpromo) carry. The tests cover adding and
 * placing the view in the layout, destroy, loading HTML as Base64, the loading indicator and page
 * events, runScript with and without a result, the fallback for vnd.youtube links, and pop-up
 * windows shown in a dialog.
 */
package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;

import com.g5e.wac.android.Launched;
import com.g5e.wac.android.Start;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class KDNativeWebWindowTest extends Launched {
	private AbsoluteLayout layout;
	private KDNativeWebWindow window;

	@Before
	public void makeWindow() {
		layout = new AbsoluteLayout(activity);
		window = new KDNativeWebWindow(activity, 9);
		window.realize(layout);
	}

	@Test
	public void realizeFrameAndDestroy() {
		// A second realize on the same layout adds nothing, so one child remains.
		window.realize(layout);
		assertEquals(1, layout.getChildCount());
		// The call returns false, yet the frame (10, 20, 300, 200) is still applied: x is 10 and
		// height is 200.
		assertFalse(window.frameChanged(10, 20, 300, 200));
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) window.getLayoutParams();
		assertEquals(10, params.x);
		assertEquals(200, params.height);

		KDNativeWebWindow.flushCache(activity);
		window.destroy();
		assertEquals(0, layout.getChildCount());
		// A page event after destroy still reaches native code, but with 0 in place of 9.
		shadowOf(window).getWebViewClient().onPageStarted(window, "http://a", null);
		assertTrue(Start.logged("xpromo", "kdHandlePageStarted(0)"));
		// The web view's destroy is checked only after a second of main-looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(shadowOf(window).wasDestroyCalled());
	}

	@Test
	public void loadsHtmlAsBase64AndPageEventsReachNative() {
		window.loadHtml("<p>#1 100%</p>");
		// Encoding the raw bytes as Base64 means the # and % in the HTML need no URL escaping.
		assertEquals(KDUtils.Base64.encodeToString("<p>#1 100%</p>".getBytes(), 0), shadowOf(window).getLastLoadData().data);
		assertEquals("base64", shadowOf(window).getLastLoadData().encoding);

		window.setLoadingIndicatorEnabled(true);
		// Enabling the indicator adds it as the window's first child; disabling removes it.
		View indicator = window.getChildAt(0);
		window.loadUrl("http://example.test/");
		assertEquals(View.VISIBLE, indicator.getVisibility());
		WebViewClient client = shadowOf(window).getWebViewClient();
		client.onPageFinished(window, "http://example.test/");
		assertEquals(View.INVISIBLE, indicator.getVisibility());
		assertTrue(Start.logged("xpromo", "kdHandlePageFinished(9)"));
		// -2 is the error code the client is given; the error is reported to native code with the
		// window's number.
		client.onReceivedError(window, -2, "host", "http://example.test/");
		assertTrue(Start.logged("xpromo", "kdHandleReceivedError(9)"));
		window.setLoadingIndicatorEnabled(false);
		assertEquals(0, window.getChildCount());
	}

	@Test
	public void runScriptAnswersTheScriptsResultOrNull() throws Exception {
		// Without waiting, runScript returns null at once and loads a javascript: URL that
		// evaluates the script inside single quotes.
		assertNull(window.runScript("go()", false));
		assertEquals("javascript:eval('go()')", shadowOf(window).getLastLoadedUrl());
		// Example: quote, a, backslash, quote, carriage return becomes \'a\\\' followed by a
		// space. Quotes and backslashes are escaped, and the carriage return is replaced by a
		// space.
		window.runScript("'a\\'\r", false);
		assertEquals("javascript:eval('\\'a\\\\\\' ')", shadowOf(window).getLastLoadedUrl());

		// KDWebWindow is the name under which the page calls back into the window.
		final Object bridge = shadowOf(window).getJavascriptInterface("KDWebWindow");
		// runScript with waiting blocks the test thread until a result arrives, so this thread
		// answers instead. It waits until the script that asks for a result has been loaded, then
		// passes 42 to onScriptResult.
		new Thread() {
			@Override
			public void run() {
				try {
					while (!shadowOf(window).getLastLoadedUrl().contains("onScriptResult"))
						Thread.sleep(10);
					bridge.getClass().getMethod("onScriptResult", String.class).invoke(bridge, "42");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}.start();
		// The newline becomes a space, and the quote in it's is escaped.
		assertEquals("42", window.runScript("it's\n6*7", true));
		assertTrue(shadowOf(window).getLastLoadedUrl().contains("eval('it\\'s 6*7')"));
		// With no answer, runScript returns null instead of blocking forever.
		assertNull(window.runScript("lost()", true));
	}

	@Test
	public void vndYoutubeLinkFallsBackToTheWatchPage() {
		// With checkActivities on, startActivity fails for intents that nothing handles, so only
		// the registered watch page can start.
		shadowOf(activity.getApplication()).checkActivities(true);
		Intent watch = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.youtube.com/watch?v=abc"));
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(watch, new ResolveInfo());

		WebViewClient client = shadowOf(window).getWebViewClient();
		// vnd.youtube:abc has no handler, so the watch URL with v=abc is started instead. true
		// means the web view itself does not load the link.
		assertTrue(client.shouldOverrideUrlLoading(window, "vnd.youtube:abc"));
		assertEquals(watch.getData(), shadowOf(activity).getNextStartedActivity().getData());
		// An ordinary http link loads in the view (false) and is reported to native code with the
		// number and the URL.
		assertFalse(client.shouldOverrideUrlLoading(window, "http://example.test/"));
		assertTrue(Start.logged("xpromo", "kdHandleUrlLoad(9, http://example.test/)"));
	}

	@Test
	public void popUpOpensInADialogAndClosesWithIt() {
		WebChromeClient chrome = shadowOf(window).getWebChromeClient();
		// onCreateWindow fills this transport with the pop-up view and sends it back through the
		// message.
		WebView.WebViewTransport transport = window.new WebViewTransport();
		assertTrue(chrome.onCreateWindow(window, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		WebView popUp = transport.getWebView();
		// The pop-up's tag holds its dialog; onCloseWindow on the pop-up dismisses that dialog.
		assertSame(dialog, popUp.getTag());

		shadowOf(popUp).getWebChromeClient().onCloseWindow(popUp);
		assertFalse(dialog.isShowing());
	}
}
