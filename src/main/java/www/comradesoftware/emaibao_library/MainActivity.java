/*
 * Drives the main web screen after login. onCreate checks for an app upgrade, starts a download
 * that repeats every 30 minutes, overlays a splash advert for about three seconds when an advert
 * file exists, and creates the live-stream player. A screen wake lock is held between onResume and
 * onPause. If the activity was stopped for more than 15 minutes, onResume shows the advert again
 * and reloads the default page. Both timed chains run on handler22, so onDestroy ends them
 * together. Static fields CTX, advertCount and onStopTick are shared across instances.
 */
package www.comradesoftware.emaibao_library;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivonix.utils.ApiParam;
import com.mivonix.utils.Helper;
import com.mivonix.utils.JsonUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import www.comradesoftware.emaibao_library.utils.AliYunLivePlayer;
import www.comradesoftware.emaibao_library.utils.UpgradeManager;

public class MainActivity extends SingleWebActivity {
	/**
	 * Points to the live instance while it exists. onDestroy clears it only if it still points to
	 * that instance.
	 */
	public static MainActivity CTX=null;
	PowerManager.WakeLock mWakeLock = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		log.m("onCreate");
		super.onCreate(savedInstanceState);
		CTX=this;
		//检查APP更新
		UpgradeManager upgradeManager = new UpgradeManager(this);
		upgradeManager.checkAppUpgrade();
		// 下载服务
		runDownload();
		//初始化广告
		initAdvert();
		//开启广告
		openAdvert();

		player = new AliYunLivePlayer(this);

		Helper.setTimeout(new Runnable() {
			@Override
			public void run() {
				test();
			}
		},5000);
	}
	RelativeLayout layoutAdvert;
	Button btnAdvertCount;

	private void removeAdvert() {
		if (layoutAdvert != null) {
			layoutAdvert.removeAllViews();
			root.removeView(layoutAdvert);
			layoutAdvert.destroyDrawingCache();
			layoutAdvert = null;
		}

	}

	private void initAdvert() {
		// Nothing is built when the advert file can't be read, so layoutAdvert stays null and
		// openAdvert and showLoading treat the advert as absent.
		byte[] data = Helper.getFile2byte(Global.getAdvertPath());
		if (data != null) {
			advertCount = 3;
			layoutAdvert = new RelativeLayout(this);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			layoutAdvert.setLayoutParams(lp);
			layoutAdvert.setBackgroundColor(Color.WHITE);
			layoutAdvert.setClickable(true);
			// The overlay is clickable, so taps go to it rather than to the views beneath. Any tap
			// dismisses the advert early.
			layoutAdvert.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					removeAdvert();
				}
			});

			ImageView img = new ImageView(this);
			layoutAdvert.addView(img);
			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			img.setLayoutParams(lp1);

			img.setScaleType(ImageView.ScaleType.FIT_CENTER);
			Bitmap bitmap = Helper.obj2Bitmap(data);
			img.setImageBitmap(bitmap);
			img.setClickable(false);

			btnAdvertCount = new Button(this);
			layoutAdvert.addView(btnAdvertCount);
			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(80, 80);
			lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp2.rightMargin = 30;
			lp2.topMargin = 30;
			btnAdvertCount.setLayoutParams(lp2);
			btnAdvertCount.setBackgroundColor(Color.BLACK);
			btnAdvertCount.setTextSize(20);
			btnAdvertCount.setPadding(0, 0, 0, 0);
			btnAdvertCount.setGravity(Gravity.CENTER);
			btnAdvertCount.setTextColor(Color.WHITE);
			btnAdvertCount.setTextSize(12);
			GradientDrawable gd = new GradientDrawable();
			gd.setColor(Color.parseColor("#77000000"));
			// A huge radius clamps to half the side, so the 80 by 80 px button is drawn as a
			// circle.
			gd.setCornerRadius(Float.MAX_VALUE);
			gd.getPadding(new Rect(2, 2, 2, 2));
			btnAdvertCount.setBackground(gd);

			btnAdvertCount.setClickable(false);
			btnAdvertCount.setVisibility(View.VISIBLE);
			btnAdvertCount.bringToFront();
			layoutAdvert.bringChildToFront(btnAdvertCount);

			btnAdvertCount.setText("秒");
			root.addView(layoutAdvert);
		}

	}

	/**
	 * The seconds left on the advert. It is static, so every instance shares it, and initAdvert
	 * resets it to 3.
	 */
	static int advertCount = 0;
	Handler handler22 = new Handler();

	/**
	 * Shows the count, then either removes the advert at zero or decrements and re-posts itself
	 * one second later. From 3 it shows 3, 2, 1, 0 at 0, 1, 2 and 3 seconds and removes the advert
	 * at 3 seconds. If a tap has already removed it, the next run sees a null layout and the chain
	 * stops.
	 */
	private void openAdvert() {
		log.i("--timer1--" + advertCount);
		if (layoutAdvert != null) {
			if (btnAdvertCount != null) {
				btnAdvertCount.setText(advertCount + "秒");
			}
			if (advertCount == 0) {
				removeAdvert();
			} else {
				advertCount--;
				handler22.postDelayed(new Runnable(){
					@Override
					public void run() {
						openAdvert();
					}
				}, 1000);
			}
		}
	}
	/**
	 * Re-posts itself every 30*1000*60 = 1800000 ms, that is every 30 minutes. Each onCreate
	 * starts a chain and onDestroy removes it, with the advert countdown.
	 */
	private void runDownload() {
		Global.download();
			handler22.postDelayed(new Runnable(){
				@Override
				public void run() {
					runDownload();
				}
			}, 30 * 1000 * 60);
	}



	@Override
	protected void showLoading(Message msg) {
		// The loading indicator is skipped while the advert covers the screen.
		if (layoutAdvert==null) {
			super.showLoading(msg);
		}
	}

	@Override
	protected void onStart() {
		log.m("onStart");
		super.onStart();
	}

	@Override
	protected void onResume() {
		log.m("onResume");
		super.onResume();
		// The lock is created once and then acquired on every resume. onPause releases it, so each
		// acquire has a matching release.
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "EMai");
		}
		if (mWakeLock != null) mWakeLock.acquire();
		player.onResume();

		// 1000 * 60 * 15 = 900000 ms, so only a stop longer than 15 minutes restarts the advert
		// and reloads the default URL. Zero means onStop hasn't run since the last resume, so a
		// first start skips the check.
		if (onStopTick>0){
			long now = Calendar.getInstance().getTimeInMillis();
			if (now - onStopTick>1000 * 60 * 15){
				initAdvert();
				openAdvert();
				currentWeb.loadDefaultUrl();
			}
		}
		// Reset so a resume without a new stop doesn't measure the old gap again.
		onStopTick = 0;
	}

	@Override
	protected void onPause() {
		log.m("onPause");
		if (mWakeLock != null) mWakeLock.release();
		player.onPause();
		super.onPause();
	}
	static long onStopTick = 0;
	@Override
	protected void onStop() {
		log.m("onStop");
		super.onStop();
		onStopTick = Calendar.getInstance().getTimeInMillis();
	}

	@Override
	protected void onRestart() {
		log.m("onRestart");
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		log.m("onDestroy");
		// Drops every pending post on handler22, which ends both the advert countdown and the
		// 30-minute download chain.
		handler22.removeCallbacksAndMessages(null);
		if (CTX == this) CTX = null;
		try{
			player.onDestroy();
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	private void test(){
		JSONObject options = new JSONObject();
		try{
			options.put("URL", "rtmp://video-center.alivecdn.com/EMaiEMai/1005?vhost=live.example");//设置播放地址（直播）
			options.put("Host", "3012");
		} catch (JSONException e) {
		}
		try{
			options.put("URL", "rtmp://live.example/EMaiEMai/1005_lsd");//设置播放地址（点播）
			options.put("Host", "3012");
		} catch (JSONException e) {
		}

	}



	@Override
	public void initDefaultUrl(Boolean renew) {
		if (currentWeb != null) {
			if (renew || Helper.isEmpty(currentWeb.DefaultUrl)) {
				// Rebuilt when renew is set or no default URL exists yet. The result is the
				// domain, the handler path and "?param=" followed by the ApiParam as JSON.
				currentWeb.DefaultUrl = Global.Domain + "Handler/Api/AppHandler.ashx?param=";
				ApiParam param = new ApiParam();
				param.setData("{\"UserNo\":\"" + Global.UserNo + "\",\"act\":\"Login\"}");
				// 签名 = md5(密钥 + 随机串 + 数据)
				List<String> list1 = new ArrayList<String>();
				list1.add("API_SIGN_KEY_PLACEHOLDER");
				list1.add(param.getNonceStr());
				list1.add(param.getData());
				String sign = "";
				for (String s : list1) {
					sign += s;
				}
				param.setSign(Helper.md5(sign));
				currentWeb.DefaultUrl += JsonUtil.toJson(param);
				log.d("DefaultUrl=" + currentWeb.DefaultUrl);
			}

		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Back first closes a full-screen player, then steps back through web history, and
			// only then falls back to the default handling.
			if (player!=null && player.isRuning() && player.isFullScreen()){
				player.hide();
				return true;
			} else if (currentWeb != null && currentWeb.canGoBack()) {
				currentWeb.goBack();
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		log.m("onPageFinished Override", url);
		String js = "";

        // The script runs 100 ms after the page finishes and removes the element with id "navbar".
        // The try/catch ignores pages without it.
        js += "setTimeout(function(){";
		js += "try{";
		js += " var navbar =document.getElementById('navbar'); ";
		js += " navbar.parentNode.removeChild(navbar); ";
		js += "}catch(e){}";
		js += "},100);";

		view.evaluateJavascript("(function() {" + js + "})();", null);
	}
}
