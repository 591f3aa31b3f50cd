/*
 * Hosts a single web app screen in which a main WebView (currentWeb, inside a pull-to-refresh
 * layout) and a secondary subWebView take turns being visible. Links that carry NoNav=1 open in
 * subWebView, which hides main_layout. myCloseSub blanks subWebView and shows main_layout again.
 * Page scripts call api, which runs off the UI thread; it hands work to handler, myHandler or
 * runOnUiThread, and sends replies as a [view, name, map] array with Handler_What_JSCallBack. The
 * ScanQR and OpenMic actions first store values in fields that the later scan result or recorder
 * start reads back. File inputs store a WebView callback, launch a chooser under a request code,
 * and onActivityResult routes the returned Uri back to that callback.
 */
package www.comradesoftware.emaibao_library;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mivonix.utils.ApiParam;
import com.mivonix.utils.Helper;
import com.mivonix.utils.JsonUtil;
import com.mivonix.views.WebViewEx;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import www.comradesoftware.emaibao_library.VO.BottomMode;
import www.comradesoftware.emaibao_library.bll.SystemBLL;
import www.comradesoftware.emaibao_library.dao.BottomMenuManager;
import www.comradesoftware.emaibao_library.record.RecorderManager;
import www.comradesoftware.emaibao_library.utils.GetPathFromUri4kitkat;
import www.comradesoftware.emaibao_library.utils.PickPhotoUtil;
import www.comradesoftware.emaibao_library.utils.WebViewClientEx;

/**
 * The WebViews, handlers and constants it uses without declaring them (currentWeb, handler, the
 * Handler_What_ values, createWeb, log) come from ActivityBase.
 */
public class SingleWebActivity extends ActivityBase {
	@Override
	protected void onStop() {
		super.onStop();
		Log.e("--->","onStop执行");
	}

	/**
	 * Wraps currentWeb and is itself added to panel. Pulling it posts a reload of currentWeb, and
	 * the spinner is cleared after a fixed 1500 ms rather than when the page finishes.
	 */
	public SwipeRefreshLayout layoutRef;

	private String mToUserNO = "";// 麦语聊天对应的talkid
	/**
	 * Set together with mToUserNO by the OpenMic action and read only when myHandler builds the
	 * RecorderManager.
	 */
	private String ErpCustomerId="";

	/**
	 * Filled by the ScanQR action before the scanner starts and echoed back to the page by
	 * returnScanQRresult. They stay empty if a scan result arrives without a prior ScanQR call.
	 */
	private String ScanQRType = "";
	private String ScanQRTradeId = "";

	/**
	 * Hidden while subWebView is shown and shown again by myCloseSub, so only one of the two is
	 * visible at a time.
	 */
	private RelativeLayout mlayout;
	private WebView subWebView;

	public RelativeLayout root;
	public LinearLayout panel;
	private RecorderManager mRecorderManager;

	/**
	 * Created on the main thread, so what=1 from api, which runs on the JavaScript bridge thread,
	 * builds and opens the RecorderManager on the UI thread using the ids stored just before the
	 * message was sent.
	 */
	Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
				case 1:
					mRecorderManager = new RecorderManager(SingleWebActivity.this, mToUserNO,ErpCustomerId);
					mRecorderManager.recorderOpen();
					break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_web);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// The order matters: initViews creates currentWeb, and initUrl returns at once while
		// currentWeb is still null.
		init();
		initViews();
		initUrl(true);

		// A bottom-menu click tagged OnClick that carries a BottomMode loads that entry's link
		// into currentWeb, even when subWebView is the visible one.
		final BottomMenuManager bt = new BottomMenuManager(this);
		bt.changeBottomForData();
		bt.setOnBottomMenuClickListener(new BottomMenuManager.OnBottomMenuClickListener() {
			@Override
			public void setOnBottomClick(String tag, Bundle bundle) {
				if (tag.equals("OnClick")) {
					BottomMode bottomMode = (BottomMode) bundle.getSerializable("BottomMode");
					if(bottomMode!=null){
						loadingWebView(bottomMode.getLink());
					}
				}
			}
		});
		//设置初始选中按钮
		bt.setBottom(0);

	}

	/**
	 * With renew true the login URL is always rebuilt; with false it is rebuilt only when
	 * DefaultUrl is empty. The URL is Domain plus the handler path plus "?param=" plus the JSON of
	 * an ApiParam. That ApiParam's data is {"UserNo":"<UserNo>","act":"Login"} and its sign is the
	 * MD5 of the fixed first list entry, the nonce and the data joined in that order.
	 */
	public void initUrl(Boolean renew) {
		if (currentWeb==null) return;
		if (renew || Helper.isEmpty(currentWeb.DefaultUrl)) {
			currentWeb.DefaultUrl = Global.Domain
					+ "Handler/Api/AppHandler.ashx?param=";
			ApiParam p = new ApiParam();
			p.setData("{\"UserNo\":\"" + Global.UserNo + "\",\"act\":\"Login\"}");
			List<String> list = new ArrayList<String>();
			list.add("YOUR_APP_SECRET");
			list.add(p.getNonceStr());
			list.add(p.getData());
			String str = "";
			// The list order fixes the signed string; reordering the entries changes the sign.
			for (String s : list) {
				str += s;
			}
			String sign = Helper.md5(str);
			p.setSign(sign);
			currentWeb.DefaultUrl += JsonUtil.toJson(p);

			loadingWebView(currentWeb.DefaultUrl);
			log.d("DefaultUrl=" + currentWeb.DefaultUrl);
		}
	}

	/**
	 * api runs on a WebView background thread, and WebView methods must be called on the UI
	 * thread, so the close is posted there.
	 */
	public void asynMyCloseSub() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				myCloseSub();
			}
		});
	}

	/**
	 * Stops the recorder if OpenMic ever created one, then hides subWebView and empties it.
	 * Clearing the cache and history and loading about:blank means the next startSubWebView begins
	 * with no back history. MyWebViewClient's about:blank branch is attached only to currentWeb,
	 * so it does not react to this blank load.
	 */
	public void myCloseSub() {
		if (mRecorderManager!=null){
			mRecorderManager.recorderClose();
		}

		subWebView.setVisibility(View.GONE);
		subWebView.stopLoading();
		Log.e("子浏览器被销毁->","----MyCloseSub----");
		if (subWebView != null) {
			subWebView.clearCache(true);
			subWebView.clearHistory();
			subWebView.loadUrl("about:blank");
		}
		mlayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Back navigation inside subWebView wins; the sub view is closed only when it has no history
	 * left.
	 */
	@Override
	protected void closeSub() {
		super.closeSub();
		if (subWebView != null && subWebView.canGoBack()) {
			subWebView.goBack();
		} else {
			myCloseSub();
		}
	}

	/**
	 * Hides the error panel and retries whichever view is currently visible. Both must be
	 * WebViewEx instances for the cast to succeed.
	 */
	public void btnRef(View view) {
		findViewById(R.id.error).setVisibility(View.GONE);
		((WebViewEx) (subWebView.getVisibility() == View.VISIBLE ? subWebView : currentWeb)).retry();
	}

	/**
	 * 初始化基本控件
	 */
	protected void initViews() {
		// panel holds layoutRef, which holds currentWeb, so the refresh gesture applies only to
		// the main view. initDefaultUrl reaches a one-argument overload whose body is empty in
		// this class.
		subWebView= (WebView) findViewById(R.id.sub_webview);
		mlayout = (RelativeLayout) findViewById(R.id.main_layout);

		root = findRelativeLayout(R.id.root);
		panel = findLinearLayout(R.id.panel);

		layoutRef = new SwipeRefreshLayout(this);
		layoutRef.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        layoutRef.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				Helper.sendHandler(handler, Handler_What_LoadWeb, new Object[]{currentWeb});
				Helper.setTimeout(new Runnable() {
					@Override
					public void run() {
						layoutRef.setRefreshing(false);
					}
				}, 1500, false);
			}
		});
		// The client receives the same view so that WebViewClientEx can work with it; the shared
		// mWebChromeClient handles alerts and file choosers for both views.
		currentWeb = createWeb();
		currentWeb.setWebViewClient(new MyWebViewClient(currentWeb));

		currentWeb.setWebChromeClient(mWebChromeClient);
		panel.addView(layoutRef);
		layoutRef.addView(currentWeb);
		initDefaultUrl();
		currentWeb.setAlpha(1);
		// After 1500 ms, handler2 runs the alpha animation on the main thread.
		Helper.setTimeout(new Runnable() {
			@Override
			public void run() {
				Helper.sendHandler(handler2, 0);
			}
		}, 1500);
	}
	/**
	 * Ignores msg.what; any message triggers the fade.
	 */
	public Handler handler2 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			log.m("handleMessage", "what=", msg.what);
			crossfadeToContentView();
		}
	};
	/**
	 * Duration of the fade, in milliseconds.
	 */
	private int mAnimationTime = 1000;

	private void crossfadeToContentView() {
		currentWeb.animate().alpha(1f).setDuration(mAnimationTime)
				.setListener(null);
	}

	/**
	 * Always targets currentWeb, never subWebView. It is used by initUrl and by the bottom menu.
	 */
	public void loadingWebView(String url) {
		currentWeb.loadUrl(url);
		WebSettings webSettings = currentWeb.getSettings();
		webSettings.setJavaScriptEnabled(true);
	}

	/**
	 * Request codes for startActivityForResult: 1 answers onShowFileChooser, 2 answers both
	 * two-argument-or-fewer openFileChooser variants, and 0 answers the QR scanner.
	 */
	public static final int INPUT_FILE_REQUEST_CODE = 1;
	private static final int FILECHOOSER_RESULTCODE = 2;


	/**
	 * Both camera and storage must already be granted for the scanner to start directly. Otherwise
	 * request code 0 is used, and onRequestPermissionsResult starts the scanner once the grant
	 * arrives.
	 */
	public void initPermission() {
		//创建一个权限数组
		String[] permissions = {Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE};

		//判断是否已经授予权限，如果有权限直接执行下一步，否则去申请权限
		//startAction()方法代表权限通过后的下一步动作
		if (hasPermission(permissions)) {
			startAction();
		} else {
			requestPermission(0,permissions);
		}
	}

	/**
	 * The scanner's "result" extra comes back under request code 0 and is forwarded to the page by
	 * returnScanQRresult.
	 */
	public void startAction(){
		Intent intent = new Intent(this, CaptureActivity.class);
		startActivityForResult(intent, 0);
	}

	/**
	 * The toast appears as soon as the dialog is requested, before the user answers it.
	 */
	protected void requestPermission(int code,String...permission){
		ActivityCompat.requestPermissions(this,permission,code);
		Toast.makeText(this, "如果拒绝授权,会导致应用无法正常使用", Toast.LENGTH_SHORT).show();
	};

	/**
	 * 二维码扫描回调 code=0
	 * 文件选择回调 code=2
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// On RESULT_OK, data is read without a null check. The empty type argument is not used;
		// the Type sent to the page comes from ScanQRType.
		if (requestCode == 0) {       							//处理二维码扫描结果
			if (resultCode == RESULT_OK) {
				String scanResult = data.getStringExtra("result");
				returnScanQRresult("",scanResult);
			}

		}else if(requestCode == FILECHOOSER_RESULTCODE){          					//处理文件上传结果
			if (null == mUploadMessage) {
				return;
			}

			// A cancelled pick or missing data yields null. Otherwise the content Uri is replaced
			// by a file Uri built from the resolved path, and the original Uri is kept when no
			// path can be resolved.
			Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
			if(result != null){
				String path = GetPathFromUri4kitkat.getPath(this, result);
				if (!TextUtils.isEmpty(path)){
					result = Uri.parse("file:///"+path);
				}
			}
			mUploadMessage.onReceiveValue(result);  			//处理5.0以下系统，返回照片和文件是单个路径的情况
			// Cleared so that a later result arriving without a pending chooser returns early
			// above.
			mUploadMessage = null;

		}else if(requestCode == INPUT_FILE_REQUEST_CODE){   	//处理5.0以上系统上传照片返回结果的

			// With no data, the camera branch is assumed and the Uri comes from mCameraPhotoPath.
			// A cancel delivers null, which tells WebView that the chooser closed with nothing
			// picked.
			if (null == mFilePathCallback) return;
			Uri[] results = null;
			if (resultCode == Activity.RESULT_OK){
				if (data == null){
					if (null != mCameraPhotoPath){
						results = new Uri[]{Uri.parse(mCameraPhotoPath)};
					}
				}else{
					String dataString = data.getDataString();
					if (dataString != null)
						results = new Uri[]{Uri.parse(dataString)};
				}
			}

			mFilePathCallback.onReceiveValue(results); 			//处理5.0以上系统  返回照片和文件多个路径的情况
		}else if(requestCode == 366){                        	//处理自定义上传界面上传照片回来的结果
			// Opening the stream only checks that the photo file exists. On success, both
			// PickPhotoUtil callbacks receive the file Uri and are nulled, so the finally block
			// delivers null only when the open failed.
			FileInputStream fis = null;
			try {
				Log.e("拍照保存在手机中的路径：",PickPhotoUtil.picPath);
				fis = new FileInputStream(PickPhotoUtil.picPath);
				if (fis != null){
					Uri uri = Uri.fromFile(new File(PickPhotoUtil.picPath));
					if (PickPhotoUtil.mFilePathCallback != null) {
						PickPhotoUtil.mFilePathCallback.onReceiveValue(new Uri[]{uri});
						PickPhotoUtil.mFilePathCallback = null;
					}
					if (PickPhotoUtil.mFilePathCallback4 != null) {
						PickPhotoUtil.mFilePathCallback4.onReceiveValue(uri);
						PickPhotoUtil.mFilePathCallback4 = null;
					}
				}
			} catch (FileNotFoundException e) {
				Log.e("--->","拍照出现异常："+e.getMessage());
				e.printStackTrace();
			}finally{
				if (PickPhotoUtil.mFilePathCallback != null) {
					PickPhotoUtil.mFilePathCallback.onReceiveValue(null);
				}
				if (PickPhotoUtil.mFilePathCallback4 != null) {
					PickPhotoUtil.mFilePathCallback4.onReceiveValue(null);
				}
				if (fis != null){
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}else if(requestCode == 466) {
			// Results for request code 466 are resolved from a picked content Uri by
			// pickPhotoResult.
			pickPhotoResult(resultCode,data);
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 0:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(this, "现在您拥有了权限", Toast.LENGTH_SHORT).show();
					startAction();
				} else {
					Toast.makeText(this, "您拒绝授权,会导致应用无法正常使用，可以在系统设置中重新开启权限", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
		}
	}


	/**
	 * Returns false at the first permission that is not granted and true only when all are
	 * granted; an empty list also yields true.
	 */
	public boolean hasPermission(String... permissions) {
		boolean flag = false;
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED){
				return flag;
			}
		}
		flag=true;
		return flag;
	}

	protected void initDefaultUrl(){
		initDefaultUrl(false);
	}

	protected void initDefaultUrl(Boolean renew){

	}

	/**
	 * Entry point for page JavaScript. A null or unparsable data string becomes an empty
	 * JSONObject. Any key read with getString that is missing then throws a JSONException, which
	 * the outer catch shows as a 2000 ms toast.
	 */
	@Override
	@JavascriptInterface
	public void api(String param, String data, String callback) {
		log.i(param);
		log.i(data);
		log.i(callback);

		Log.e("==api参数==>","params1="+data+" action="+param+" callback="+callback);

		super.api(param, data, callback);
		if (data == null) data = "";
		JSONObject p = JsonUtil.eval(data);
		if (p == null) p = new JSONObject();
		try {
			Object[] paramArray = null;

			// Clears the stored login and the DataMessages value before switching to LoginActivity
			// and finishing this screen.
			if (param.equalsIgnoreCase("Logout")) {
				try {
					Global.setLoginUser("");
					SystemBLL sBLL=new SystemBLL();
					sBLL.setValue("DataMessages", "[]");

					Intent mainIntent = new Intent(SingleWebActivity.this, LoginActivity.class);
					SingleWebActivity.this.startActivity(mainIntent);
					SingleWebActivity.this.finish();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}  else if (param.equalsIgnoreCase("Live")) {
				Helper.sendHandler(handler, Handler_What_Live, p);
			}  else if (param.equalsIgnoreCase("WatchLive")) {
				Helper.sendHandler(handler, Handler_What_LivePlayer, p);
			} else if(param.equalsIgnoreCase("CloseSub")){
				// The base handler is notified, and the sub view is also closed directly on the UI
				// thread.
				Helper.sendHandler(handler, Handler_What_CloseSub, p);
				asynMyCloseSub();
			} else if(param.equalsIgnoreCase("ScanQR")){
				// Type and TradeId must both be present, or getString throws before the permission
				// flow starts. They are stored first so that the scan result can include them.
				ScanQRType = p.getString("Type");
				ScanQRTradeId = p.getString("TradeId");
				initPermission();
				Log.e("--扫描-->","结束");
			}  else if (param.equalsIgnoreCase("WXPay")) {				// 调用微信支付接口
				Log.e("发起支付参数：", "WXPay参数：" + p.toString());
				// All seven keys are required; one missing key aborts the payment before PayTask
				// is created.
				String appid = p.getString("appid");
				String noncestr = p.getString("noncestr");
				String partnerid = p.getString("partnerid");
				String timestamp = p.getString("timestamp");
				String prepayid = p.getString("prepayid");
				String sign = p.getString("sign");
				String pack = p.getString("package");
				PayTask pTask = new PayTask(this);
				pTask.appToPay(appid,partnerid,prepayid,noncestr,timestamp,sign,pack);
			}  else if (param.equalsIgnoreCase("Info")) {
				// 给web传递参数
				paramArray = new Object[3];
				// The reply goes to whichever view is visible, using the [view, name, map] layout
				// that Handler_What_JSCallBack receives.
				WebView w2;
				if(subWebView.getVisibility()==View.VISIBLE){
					w2=subWebView;
				}else{
					w2=currentWeb;
				}
				paramArray[0] = w2;
				paramArray[1] = "Info";

				Map<String,String> m1 = new HashMap<String,String>();
				m1.put("AppID",Global.AppID);
				m1.put("AppName",Global.AppName);
				m1.put("OS","android");
				m1.put("Version","1.0");
				m1.put("VersionCode","2");


				paramArray[2] = m1;

				Log.e("初始化微信支付参数：", "Info参数：" + m1.toString());

			} else if (param.equalsIgnoreCase("OpenMic")) {				// 调用开启麦语
				// Both ids are stored before the message is sent, because myHandler reads them
				// from fields when it handles what=1.
				mToUserNO = p.getString("ToID");
				ErpCustomerId=p.getString("ErpCustomerID");//erp客服编号
				Message message = new Message();
				message.what = 1;
				myHandler.sendMessage(message);
			}else if (param.equalsIgnoreCase("UserInfo")) {

				// 给web传递参数
				paramArray = new Object[3];
				WebView w2;
				if(subWebView.getVisibility()==View.VISIBLE){
					w2=subWebView;
				}else{
					w2=currentWeb;
				}
				paramArray[0] = w2;
				paramArray[1] = "UserInfo";

				Map<String,String> m1 = new HashMap<String,String>();
				m1.put("UserNO", Global.UserNo);
				paramArray[2] =  m1;
				Log.e("初始化UserInfo：", "UserInfo参数：" + m1.toString());
			}
			// Only Info and UserInfo fill paramArray, so only those two actions send a callback to
			// the page.
			if(paramArray != null){
				Helper.sendHandler(handler, Handler_What_JSCallBack, paramArray);
			}
		} catch (Exception e) {
			log.e(e);
			Helper.toast(SingleWebActivity.this, e.getMessage(), 2000);
		}
	}

	@Override
	public void refWeb() {
		// Does nothing before initViews has created currentWeb.
		if (currentWeb != null)
			Helper.sendHandler(handler, Handler_What_LoadWeb, new Object[]{currentWeb});
	}

	/**
	 * Runs for currentWeb pages that finished without being about:blank. It removes the element
	 * with id navbar after 100 ms, and the try block leaves pages without that element untouched.
	 */
	public void onPageFinished(WebView view, String url) {
		log.m("onPageFinished Override", url);
		// 延迟移除页面中的导航栏
		String js = "";
		js += "setTimeout(function(){";
		js += "try{";
		js += " var navbar =document.getElementById('navbar'); ";
		js += " navbar.parentNode.removeChild(navbar); ";
		js += "}catch(e){}";
		js += "},100);";
		view.evaluateJavascript("(function() {" + js + "})();", null);
	}

	/**
	 * Attached only to currentWeb; subWebView receives its own anonymous client in
	 * startSubWebView.
	 */
	public class MyWebViewClient extends WebViewClientEx {
		MyWebViewClient(WebView view) {
			super(view);
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.e("onPageStarted  URL:",url);
			// The loading indicator is shown only for http: URLs; https: pages never show it.
			if (url.startsWith("http:"))
				Helper.sendHandler(handler, Handler_What_ShowLoading);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.e("onPageFinished  URL:",url);
			WebViewEx w =(WebViewEx)view;
			super.onPageFinished(view, url);
			// A blank page makes the view reload its default URL. For other pages, the error panel
			// and loader are closed only if no error has been flagged through isErr.
			if (url.equalsIgnoreCase("about:blank")) {
				w.loadDefaultUrl();
			} else {
				if (url.startsWith("http:") && !w.isErr) {
					RelativeLayout layoutError = (RelativeLayout) findViewById(R.id.error);
					if (layoutError != null)
						layoutError.setVisibility(View.GONE);
					Helper.sendHandler(handler, Handler_What_CloseLoading);
				}
				SingleWebActivity.this.onPageFinished(view, url);
			}

		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
									String description, String failingUrl) {
			Log.e("onReceivedError  ","errorCode:"+errorCode+"  description:"+description+"   failingUrl:"+failingUrl);
			view.stopLoading();
			WebViewEx w =(WebViewEx)view;
			w.isErr = true;

			// retry returns false once it gives up, as the log line shows; only then does the
			// error panel appear, and btnRef lets the user hide it and retry.
			if (!w.retry(failingUrl)) {
				log.m("重试超出");
				RelativeLayout layoutError = (RelativeLayout) findViewById(R.id.error);
				if (layoutError != null)
					layoutError.setVisibility(View.VISIBLE);
				Helper.sendHandler(handler, Handler_What_CloseLoading);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.e("shouldLoading  URL:",url);
			if (openOutside(url)) return true;
			if (url.contains("NoNav=1")){
				Log.e("子浏览器启动->","--------");
				startSubWebView(url);
			}else {
				myCloseSub();
				view.loadUrl(url);
			}
			return true;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			flag = true;
			if (subWebView.getVisibility()==View.GONE) {
				if (currentWeb != null && currentWeb.canGoBack()) {
					currentWeb.goBack();
				}
			} else {
				if (subWebView != null && subWebView.canGoBack()) {
					subWebView.goBack();
				} else {
					myCloseSub();
				}
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * 非本应用域名的网页用系统浏览器打开，不在带JS接口的浏览器中加载
	 */
	private boolean openOutside(String url) {
		String host = Uri.parse(url).getHost();
		if (host == null || host.equalsIgnoreCase(Uri.parse(Global.Domain).getHost())) return false;
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		return true;
	}

	/**
	 * 启动子Web浏览器
	 * @param url
	 */
	public void startSubWebView(String url){
		// Resets the sub view and swaps visibility before configuring it. The activity is
		// registered as the JavaScript object under two names, so pages in the sub view can also
		// call api. Each call installs a fresh client.
		subWebView.clearCache(true);
		subWebView.clearHistory();
		subWebView.clearMatches();
		subWebView.clearFormData();
		mlayout.setVisibility(View.GONE);
		subWebView.setVisibility(View.VISIBLE);

		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN  | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		WebSettings webSettings = subWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setUseWideViewPort(true);

		subWebView.setHorizontalScrollBarEnabled(false);
		subWebView.setVerticalScrollBarEnabled(false);

		// 添加JS接口和WebChromeClient
		subWebView.addJavascriptInterface(this, "ComradeSoft");
		subWebView.addJavascriptInterface(this, "adClick");
		subWebView.setWebChromeClient(mWebChromeClient);
		subWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A URL containing "@@close" first starts loading and then closes the sub view,
				// which blanks it.
				if (openOutside(url)) return true;
				view.loadUrl(url);
				if (url.contains("@@close") ) {
					myCloseSub();
				}
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}


			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// On the first page, where there is no history to go back to, the page's btnGoBack
				// is rewired to navigate to "@@close", which shouldOverrideUrlLoading above turns
				// into myCloseSub.
				if (view == subWebView){
					if (!view.canGoBack()){
						view.loadUrl("javascript:try{var btnBack =document.getElementById('btnGoBack');btnBack.setAttribute('onclick','javascript:self.location=\"@@close\"'); }catch(e){}");
					}
				}
			}

			@Override
			public void onReceivedError(WebView web, int status,
										String description, String failingUrl) {

				web.stopLoading();
				// Retry and error handling mirror MyWebViewClient, which requires subWebView to be
				// a WebViewEx.
				WebViewEx w =(WebViewEx)web;
				w.isErr = true;

				if (!w.retry(failingUrl)) {
					log.m("重试超出");
					((RelativeLayout) findViewById(R.id.error))
							.setVisibility(View.VISIBLE);
					Helper.sendHandler(handler, Handler_What_CloseLoading);
				}



			}

		});

		subWebView.loadUrl(url);
	}
	/**
	 * 二维码扫描返回值
	 *
	 * @param type
	 * @param content
	 */
	public void returnScanQRresult(String type, String content) {
		// LinkedHashMap keeps the keys in insertion order (act, UserNo, QrCodeValue, Type,
		// TradeId) for the page, which receives them under the name ScanQRResult in the visible
		// view.
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("act", "GetQrCodeValue");
		m.put("UserNo", Global.UserNo);
		m.put("QrCodeValue", content);
		m.put("Type",ScanQRType);
		m.put("TradeId",ScanQRTradeId);

		WebView w2;
		if(subWebView.getVisibility()==View.VISIBLE){
			w2=subWebView;
		}else{
			w2=currentWeb;
		}
		Object[] paramArray = new Object[3];
		paramArray[0] = w2;
		paramArray[1] = "ScanQRResult";
		paramArray[2] = m;
		Helper.sendHandler(handler, Handler_What_JSCallBack, paramArray);
		return;
	}
	/**
	 * 上传照片前的拍照文件
	 */
	private String mCameraPhotoPath;
	/**
	 * 文件上传回调对象
	 */
	private ValueCallback<Uri[]> mFilePathCallback;
	/**
	 * 单个文件上传回调对象
	 */
	private ValueCallback<Uri> mUploadMessage;
	/**
	 * 调用扫码之后返回的对象
	 */
	private String mQRCodeText;
	/**
	 * 文件选择器升级对象
	 */
	private WebChromeClient mWebChromeClient = new WebChromeClient() {
		// The alert is shown through Helper.alert and confirmed at once, so page script continues
		// without waiting for the user.
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
								 JsResult result) {
			Helper.alert(Global.currentCtx, message);
			result.confirm();
			return true;
		}

		// android 5.0
		@Override
		public boolean onShowFileChooser(
				WebView webView, ValueCallback<Uri[]> filePathCallback,
				WebChromeClient.FileChooserParams fileChooserParams) {
			Log.e("--++-->","onShowFileChooser  android 5.0");

			// The callback must receive a value, possibly null, when the INPUT_FILE_REQUEST_CODE
			// result arrives.
			mFilePathCallback = filePathCallback;

			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera is offered only if an app can handle the capture intent and the temporary
			// file can be created. The PhotoPath extra receives the plain absolute path, and
			// mCameraPhotoPath is then rewritten with a "file:" prefix for the result handler.
			if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
				File photoFile = null;
				try{
					photoFile = createImageFile();
					takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
				} catch (Exception ex) {
					// Error occurred while creating the File
					Log.e("WebViewSetting", "Unable to create Image File", ex);
				}

				if (photoFile != null) {
					mCameraPhotoPath = "file:"
							+ photoFile.getAbsolutePath();
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
					System.out.println(mCameraPhotoPath);
				} else {
					takePictureIntent = null;
				}
			}

			Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
			contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
			contentSelectionIntent.setType("video/*;image/*;text/*");


			Intent[] intentArray;
			if (takePictureIntent != null) {
				intentArray = new Intent[]{takePictureIntent};
				System.out.println(takePictureIntent);
			} else {
				intentArray = new Intent[0];
			}
			// The content picker is the main intent and the camera an extra option; when there is
			// no camera option, an empty array is passed.
			Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
			chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
			chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
			startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
			return true;
		}

		// For Android 3.0+
		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			Log.e("--++-->","openFileChooser1 For Android 3.0+");
			// The openFileChooser methods are not WebChromeClient overrides; older WebView
			// versions look them up by signature. Their results return under
			// FILECHOOSER_RESULTCODE to mUploadMessage.
			mUploadMessage = uploadMsg;
			// 选择图片
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("image/*");
			startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILECHOOSER_RESULTCODE);

		}

		// For Android 3.0+
		public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
			Log.e("--++-->","openFileChooser2 For Android 3.0+");
			mUploadMessage = uploadMsg;
			// 选择图片
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("image/*");
			startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILECHOOSER_RESULTCODE);
		}

		// For Android 4.1
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			Log.e("--++-->","openFileChooser3 For Android 4.1");
			// This variant stores the callback in PickPhotoUtil as well and shows its dialog. The
			// result is expected under request code 366 or 466, whose branches read
			// PickPhotoUtil's static callbacks.
			mUploadMessage = uploadMsg;
			// 使用自定义选择器 PickPhotoUtil
			PickPhotoUtil.mFilePathCallback4 =uploadMsg;
			PickPhotoUtil pickPhotoUtil = new PickPhotoUtil(SingleWebActivity.this);
			pickPhotoUtil.showMyDialog();

		}

	};

	/**
	 * 在外部存储根目录创建临时图片文件
	 *
	 * @return 返回图片文件
	 */
	@SuppressLint("SdCardPath")
	private File createImageFile() {
		// Always the same tmp.png in the external storage root, so each capture overwrites the
		// previous one. A failure in createNewFile is only printed, and the File is returned
		// anyway.
		File mFile= new File(Environment.getExternalStorageDirectory() + "/", "tmp.png");
		mCameraPhotoPath = mFile.getAbsolutePath();
		if (!mFile.exists()) {
			try {
				mFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return mFile;
	}
	private void pickPhotoResult(int resultCode,Intent data) {
		// The multi-Uri callback takes precedence over the single-Uri one. A successful pick
		// delivers a file Uri of the resolved path, while a cancel delivers null and clears the
		// callback.
		if (PickPhotoUtil.mFilePathCallback != null) {
			Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
			if (result != null) {
				String path = GetPathFromUri4kitkat.getPath(this, result);
				Uri uri = Uri.fromFile(new File(path));
				Log.e("---->", "路径：" + path);

				PickPhotoUtil.mFilePathCallback.onReceiveValue(new Uri[]{uri});
				PickPhotoUtil.photoPath = path;
			} else {
				PickPhotoUtil.mFilePathCallback.onReceiveValue(null);

				PickPhotoUtil.mFilePathCallback = null;
			}
		} else if (PickPhotoUtil.mFilePathCallback4 != null) {
			Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
			if (result != null) {
				String path = GetPathFromUri4kitkat.getPath(this, result);
				Uri uri = Uri.fromFile(new File(path));
				Log.e("---->", "路径：" + path);

				PickPhotoUtil.mFilePathCallback4.onReceiveValue(uri);
			} else {
				PickPhotoUtil.mFilePathCallback4.onReceiveValue(null);

				PickPhotoUtil.mFilePathCallback4 = null;
			}

		}

	}
}
