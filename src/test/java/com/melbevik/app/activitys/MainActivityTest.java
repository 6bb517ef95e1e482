/*
 * Robolectric tests of MainActivity's WebView shell: the home page it opens at launch, the
 * horizontal progress bar, link and tel: handling, the network error panel and the back key. setUp
 * builds a fully started activity for each test and takes the WebView, its shadow and the
 * installed WebViewClient. The tests call that client's callbacks directly to fake page events.
 * The back-key tests push entries into the shadow's history so the WebView has pages to step back
 * through.
 */
package com.melbevik.app.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.melbevik.app.R;

import java.security.Permission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/* 启动、进度条、链接、加载失败、返回键 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String HOME = "http://portal.example/app/index.php";
	private static final String PAGE = "http://portal.example/app/news.php?id=1";
	private MainActivity activity;
	private WebView webView;
	private ShadowWebView shadowWebView;
	private WebViewClient client;

	@Before
	public void setUp() {
		// setup() drives the activity through create, start and resume, so the views and the first
		// page load are in place.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		webView = activity.findViewById(R.id.webView_main);
		shadowWebView = shadowOf(webView);
		// The client is captured once, and the tests call its callbacks directly instead of
		// loading real pages.
		client = shadowWebView.getWebViewClient();
	}

	private boolean back() {
		// Returns onKeyDown's result, which tells whether the activity consumed the key.
		return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void startOpensPortalHome() {
		assertEquals(HOME, shadowWebView.getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertEquals(View.GONE, activity.findViewById(R.id.net_error).getVisibility());
	}

	@Test
	public void topBarFollowsPageProgress() {
		ProgressBar pb = activity.findViewById(R.id.pb_horizontal);
		WebChromeClient chrome = shadowWebView.getWebChromeClient();
		chrome.onProgressChanged(webView, 100);
		assertEquals(View.GONE, pb.getVisibility());
		chrome.onProgressChanged(webView, 40);
		assertEquals(View.VISIBLE, pb.getVisibility());
		// Progress 40 shows as 4000 on the bar, so the activity scales the percentage by 100.
		assertEquals(4000, pb.getProgress());
		// Page finish hides the bar and page start shows it again, whatever the last progress
		// value was.
		client.onPageFinished(webView, HOME);
		assertEquals(View.GONE, pb.getVisibility());
		client.onPageStarted(webView, HOME, null);
		assertEquals(View.VISIBLE, pb.getVisibility());
	}

	@Test
	public void linksLoadInWebViewAndTelOpensDialer() {
		assertTrue(client.shouldOverrideUrlLoading(webView, PAGE));
		assertEquals(PAGE, shadowWebView.getLastLoadedUrl());
		// tel: links are consumed and handed off as a VIEW intent, while the WebView keeps showing
		// the last page.
		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:4008000000"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, dial.getAction());
		assertEquals("tel:4008000000", dial.getDataString());
		assertEquals(PAGE, shadowWebView.getLastLoadedUrl());
	}

	@Test
	public void loadErrorShowsPanelAndResultReloadsHome() {
		View netError = activity.findViewById(R.id.net_error);
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", HOME);
		// Once the error panel shows, the failed page is no longer the WebView's loaded URL.
		assertEquals("", shadowWebView.getLastLoadedUrl());
		assertEquals(View.VISIBLE, netError.getVisibility());
		// Any returned result, even a cancel with no data, reloads home and hides the panel.
		activity.onActivityResult(1, MainActivity.RESULT_CANCELED, null);
		assertEquals(HOME, shadowWebView.getLastLoadedUrl());
		assertEquals(View.GONE, netError.getVisibility());
	}

	@Test
	public void backGoesBackOnInnerPagesAndExitsOnTopPages() {
		shadowWebView.pushEntryToHistory(HOME);
		shadowWebView.pushEntryToHistory(PAGE);
		// With PAGE as the last link followed, back walks the WebView history to HOME, returns
		// false and shows no toast.
		client.shouldOverrideUrlLoading(webView, PAGE);
		assertFalse(back());
		assertEquals(HOME, webView.getOriginalUrl());
		assertNull(ShadowToast.getLatestToast());

		shadowWebView.pushEntryToHistory(PAGE);
		// This page is treated as a top page: back does not call goBack again, so the total stays
		// at one, and the exit toast appears.
		client.shouldOverrideUrlLoading(webView, "http://portal.example/app/ask/person.php");
		back();
		assertEquals(1, shadowWebView.getGoBackInvocations());
		assertEquals(activity.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backWithoutHistoryExitsOnSecondPress() {
		// Keys other than back are not consumed and show nothing.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertNull(ShadowToast.getLatestToast());
		back();
		assertEquals(activity.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// 第二次返回调用 System.exit(0)：拦下它，测试进程才能继续
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			back();
			fail("System.exit not called");
		} catch (SecurityException expected) {
		} finally {
			System.setSecurityManager(null);
		}
		// finish() has already run before System.exit was reached on the second press.
		assertTrue(activity.isFinishing());
	}
}
