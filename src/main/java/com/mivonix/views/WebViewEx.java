/*
 * Extends WebView with a list of loaded addresses, a default address and a bounded retry counter.
 * loadUrl and loadDataWithBaseURL load first and then append the address unless it matches the
 * last entry ignoring case, so only consecutive repeats are dropped. handler lets other threads
 * queue a load by message, and retry reloads one address at most maxRetryCount times in a row.
 */
package com.mivonix.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.mivonix.utils.Helper;

import java.util.ArrayList;
import java.util.List;

/**
 * WebView 扩展， 可管理 history 歷史记录
 */
public class WebViewEx extends WebView {
	/** 重试地址 */
	public String retryUrl = "";
	/** 最大重试次数 */
	public int maxRetryCount = 3;
	/** 重试次数 */
	public int retryCount = 0;

	public boolean isErr = false;

	/** 历史记录 */
	public List<String> History = new ArrayList<String>();

	public String DefaultUrl = "";

	public WebViewEx(Context context) {
		super(context);

	}

	public WebViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 清空 History 歷史轨迹记录
	 */
	@Override
	public void clearHistory() {
		History.clear();
		super.clearHistory();
	}

	private final int What_Load = 1;
	private final int What_LoadDataWithBaseURL = 2;

	/**
	 * A Handler built with no looper is bound to the looper of the thread that constructs the
	 * view. What_Load accepts any object whose toString is the URL; What_LoadDataWithBaseURL
	 * expects a LoadDataWithBaseURLVO.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
					case What_Load:
						String url = msg.obj.toString();
						loadUrl(url);
						break;
					case What_LoadDataWithBaseURL:
						LoadDataWithBaseURLVO obj = (LoadDataWithBaseURLVO) msg.obj;
						loadDataWithBaseURL(obj.baseUrl, obj.data, obj.mimeType, obj.encoding, obj.historyUrl);
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 加載URL地址， 並 添加 記錄
	 */
	@Override
	public void loadUrl(String url) {
		System.out.println("load url=" + url);
		super.loadUrl(url);

		if (History.size() > 0) {
			if (!History.get(History.size() - 1).equalsIgnoreCase(url))
				History.add(url);
		} else
			History.add(url);

	}

	/**
	 * 加載URL地址， 並 添加 記錄
	 */
	@Override
	public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		// Records baseUrl, not historyUrl. Data loaded with no base URL has no address to record.
		if (baseUrl == null)
			return;
		if (History.size() > 0) {
			if (!History.get(History.size() - 1).equalsIgnoreCase(baseUrl))
				History.add(baseUrl);
		} else
			History.add(baseUrl);
	}

	/** @return 最近一次 加入的 历史记录 */
	public String getLastHistory() {
		if (History.size() > 0)
			return History.get(History.size() - 1);
		else
			return DefaultUrl;
	}

	/** 重试 */
	public boolean retry() {
		return retry(retryUrl);
	}

	/**
	 * URL 重新加载， 以达到 重试次数
	 */
	public boolean retry(String url) {
		boolean r = false;
		System.out.println("--retry url=" + url);
		String str = Helper.obj2Str(url);
		// With maxRetryCount 3, the first three calls with one URL each load. The fourth returns
		// false and resets the count, so a fifth call loads again. A different URL restarts the
		// count at 1.
		if (retryCount >= maxRetryCount && str.equals(retryUrl)) {
			retryCount = 0;
		} else {
			if (!str.equals(retryUrl)) {
				retryCount = 0;
			}
			retryUrl = str;
			retryCount++;
			loadUrl(url);
			r = true;
		}
		return r;
	}

	/** 加载默认地址 */
	public void loadDefaultUrl() {
		if (DefaultUrl != null && !DefaultUrl.isEmpty()) {
			this.loadUrl(DefaultUrl);
		}
	}

	private class LoadDataWithBaseURLVO {
		public String baseUrl;
		public String data;
		public String mimeType;
		public String encoding;
		public String historyUrl;
	}

}
