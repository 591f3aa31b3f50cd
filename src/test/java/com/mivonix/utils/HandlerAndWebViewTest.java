/*
 * Robolectric tests for GlobalHandler's loading dialog and toasts, WebViewEx's history and retry
 * counting, and AnimationUtil.repeatAlpha. The handler is driven through Helper.sendHandler, and
 * send idles the main looper so each message is handled before the test checks the latest dialog
 * or toast.
 */
package com.mivonix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.mivonix.android.utils.AnimationUtil;
import com.mivonix.views.WebViewEx;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HandlerAndWebViewTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * The latest dialog is cast to ProgressDialog, so a message that opens any other kind of
	 * dialog would fail here.
	 */
	private static ProgressDialog send(GlobalHandler handler, int what, Object obj) {
		Helper.sendHandler(handler, what, obj);
		shadowOf(Looper.getMainLooper()).idle();
		return (ProgressDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void globalHandlerShowsAndHidesTheLoadingDialogAndToasts() {
		GlobalHandler handler = new GlobalHandler(activity);
		// Message 20010 with a string shows the loading dialog, titled "请稍候", with the string as
		// its message.
		ProgressDialog loading = send(handler, 20010, "登录中...请稍候");
		assertTrue(loading.isShowing());
		assertEquals("请稍候", shadowOf(loading).getTitle());
		assertEquals("登录中...请稍候", shadowOf(loading).getMessage());
		// A second 20010 while the dialog is showing returns the same dialog and keeps the first
		// message.
		assertSame(loading, send(handler, 20010, "另一个"));// one at a time
		assertEquals("登录中...请稍候", shadowOf(loading).getMessage());

		// Message 20011 hides the dialog. The next 20010 then builds a new one.
		send(handler, 20011, null);
		assertFalse(loading.isShowing());
		// A map supplies the title. With no message given, the default text is used.
		ProgressDialog upload = send(handler, 20010, Map.of("title", "上传"));
		assertNotSame(loading, upload);
		assertEquals("上传", shadowOf(upload).getTitle());
		assertEquals("处理中......", shadowOf(upload).getMessage());

		// Message 20020 shows its string as a toast.
		send(handler, 20020, "保存成功");
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void webViewExKeepsHistoryCountsRetriesAndLoadsTheDefaultUrl() {
		WebViewEx web = new WebViewEx(activity);
		web.DefaultUrl = "http://127.0.0.1/home";
		// With empty history, getLastHistory falls back to DefaultUrl.
		assertEquals(web.DefaultUrl, web.getLastHistory());
		web.loadUrl("http://127.0.0.1/a");
		// The URL differs from the last entry only in case, yet it is not added again, so the
		// duplicate check ignores case.
		web.loadUrl("HTTP://127.0.0.1/A");// a repeat of the last entry
		web.loadDataWithBaseURL("http://127.0.0.1/b", "<p>b</p>", "text/html", "utf-8", null);
		assertEquals(List.of("http://127.0.0.1/a", "http://127.0.0.1/b"), web.History);
		// A null base URL leaves nothing to record, so the history is unchanged.
		web.loadDataWithBaseURL(null, "<p>c</p>", "text/html", "utf-8", null);// no address to keep
		assertEquals(List.of("http://127.0.0.1/a", "http://127.0.0.1/b"), web.History);

		// Each retry of the same URL reloads it and raises retryCount, up to 3.
		for (int i = 1; i <= 3; i++) {
			assertTrue(web.retry("http://127.0.0.1/c"));
			assertEquals(i, web.retryCount);
		}
		assertEquals("http://127.0.0.1/c", shadowOf(web).getLastLoadedUrl());
		assertFalse(web.retry("http://127.0.0.1/c"));// over the limit: gives up and resets the count
		assertEquals(0, web.retryCount);
		// The no-argument retry reuses the URL from the previous call, with the count starting
		// again from 0.
		assertTrue(web.retry());// retryUrl
		assertEquals(1, web.retryCount);
		assertTrue(web.retry("http://127.0.0.1/d"));// another URL counts from zero
		assertEquals(1, web.retryCount);

		web.clearHistory();
		assertTrue(web.History.isEmpty());
		// loadDefaultUrl loads DefaultUrl and records it as the first entry of the cleared
		// history.
		web.loadDefaultUrl();
		assertEquals("http://127.0.0.1/home", shadowOf(web).getLastLoadedUrl());
		assertEquals(List.of("http://127.0.0.1/home"), web.History);
	}

	@Test
	public void repeatAlphaPulsesTheViewForever() {
		View view = new View(activity);
		// Alpha runs from 1 to 0.2. The animation is started on the view and returned, which is
		// why it is the view's current animation.
		AlphaAnimation alpha = AnimationUtil.repeatAlpha(view, 1f, 0.2f);
		assertSame(alpha, view.getAnimation());
		assertEquals(Animation.INFINITE, alpha.getRepeatCount());
		assertEquals(Animation.REVERSE, alpha.getRepeatMode());
		// One pass takes 1000 ms, and REVERSE with INFINITE repeats makes the view fade out and
		// back in without end.
		assertEquals(1000, alpha.getDuration());
	}
}
