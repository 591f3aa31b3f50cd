/*
 * Runs the phone-number login screen: the user asks for an SMS code, types it, and is sent to the
 * main web screen on success. onCreate binds the views and listeners, then either routes to server
 * selection, when the app id is "app003" and no domain is stored, or, if a user number is already
 * set, goes straight to the main screen. Each button first repeats the server check, so no request
 * is made until a domain exists. Sending a code starts a 60-second countdown that locks the
 * button. Login stores the returned Data under "DataMessages" and records the user before leaving.
 */
package www.comradesoftware.emaibao_library;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivonix.utils.Helper;

import org.json.JSONObject;

import www.comradesoftware.emaibao_library.bll.SystemBLL;
import www.comradesoftware.emaibao_library.dialog.IOSDialog;
import www.comradesoftware.emaibao_library.utils.SharedPreferencesTool;
import www.comradesoftware.emaibao_library.webservice.ErpService;

public class LoginActivity extends SingleWebActivity {
	private EditText mMobile, mCode;
	private Button mSendCode, mLogin,mRegister;
	private LinearLayout mImgLayout;
	private ImageView mImg;
	private TextView mTxtIcon;

	private TextView mTxtLoginIcon;
	private RelativeLayout mIconLayout;
	/**
	 * Built once in myOnClick and cancelled in onDestroy, so onDestroy relies on myOnClick having
	 * run during onCreate.
	 */
	private TimeCount time;
	private TextView mTxtIconTitle;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initView();
		myOnClick();
		// For "app003" without a domain, the login form can't reach a server, so the user is sent
		// to pick one first. Otherwise a stored user number skips the form entirely.
		if (isApp3EmptyUrl()) {
			setUrlForApp3();
		} else {
			// goMain finishes this activity, but the rest of onCreate still runs on the finishing
			// instance.
			if(!Helper.isEmpty(Global.UserNo)) goMain();
			if (!Global.AppID.equals("app003")) {
				mImg.setImageResource(R.drawable.ic_launcher);
				mImgLayout.setVisibility(View.VISIBLE);
			}
		}
		Typeface iconfont = Typeface.createFromAsset(getAssets(), "content/bootstrap/fonts/glyphicons-halflings-regular.ttf");
		mTxtIcon.setTypeface(iconfont);

		Typeface iconfont_MR = Typeface.createFromAsset(getAssets(), "fonts/MaterialIcons-Regular.ttf");
		mTxtLoginIcon.setTypeface(iconfont_MR);

	}

	/**
	 * Returns true only when the app id is "app003" and SystemBLL reports an empty domain. As a
	 * side effect it shows the server-selection row for "app003", whatever the domain.
	 */
	public boolean isApp3EmptyUrl() {
			boolean flag = false;
			if (Global.AppID.equals("app003")) {
				mIconLayout.setVisibility(View.VISIBLE);
				SystemBLL systemBLL = new SystemBLL();
				String result = systemBLL.getDomain();
				if (result.equals("")) {
					flag = true;
				}
			}
		return flag;
	}

	public void setUrlForApp3() {
		Intent intent = new Intent(LoginActivity.this, SelectServerActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Assumes the stored value holds the "#_@@@_#" separator and shows the part after it. For
		// "x#_@@@_#Main", the title becomes "Main".
		String val = SharedPreferencesTool.getString(this, "save_to_share");
		if (!val.equals("")) {
			String[] s = val.split("#_@@@_#");
			mTxtIconTitle.setText(s[1]);
		}else {
			mTxtIconTitle.setText("选择服务器!");
		}
	}

	public void initView() {
		mImgLayout = (LinearLayout) this.findViewById(R.id.login_layout_img);
		mImg = (ImageView) this.findViewById(R.id.login_img);
		mMobile = (EditText) this.findViewById(R.id.login_edit_mobile);
		mCode = (EditText) this.findViewById(R.id.login_edit_code);
		mSendCode = (Button) this.findViewById(R.id.logid_btn_send_code);
		mLogin = (Button) this.findViewById(R.id.login_btn);
		mRegister = (Button) this.findViewById(R.id.login_register);
		mTxtIcon = (TextView) this.findViewById(R.id.txt_icon);
		mTxtLoginIcon = (TextView) this.findViewById(R.id.login_icon);
		mIconLayout = (RelativeLayout) this.findViewById(R.id.login_layout_icon);
		mTxtIconTitle = (TextView) this.findViewById(R.id.login_icon_title);
		mTxtIconTitle.getPaint().setFakeBoldText(true);
	}

	public void myOnClick() {
		// 60000 ms in ticks of 1000 ms, so the button label counts down from about 59 to 0 before
		// the button is re-enabled.
		time = new TimeCount(60000, 1000);// 构造CountDownTimer对象
		mSendCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each button repeats the domain check, because the user can come back from server
				// selection without having chosen one.
				if (isApp3EmptyUrl()) {
					setUrlForApp3();
				} else if (checkMobileEmpty()) {
					showDialog("提示！", "手机号码不能为空", 0);
				} else {
					// The countdown starts before the request is sent and keeps running even when
					// sending fails. A failure is only logged, not shown.
					time.start();
					Helper.setTimeout(new Runnable() {
						@Override
						public void run() {
							try {
								sendVCode(mMobile.getText().toString());
							} catch (Exception e) {
								Log.e("==发送验证码异常==", e.getMessage());
							}
						}
					}, 100);
				}
			}
		});

		mLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (isApp3EmptyUrl()) {
					setUrlForApp3();
				} else if (checkMobileEmpty() || checkCodeEmpty()) {
					showDialog("提示！", "手机号码或者验证码不能为空", 0);
				} else {
					// Paired with the Handler_What_CloseLoading message sent in finally, so it
					// follows every attempt, successful or not.
					Helper.sendHandler(handler, Handler_What_ShowLoading, "登录中...请稍候");
					Helper.setTimeout(new Runnable() {
						@Override
						public void run() {
							try {
								ErpService erpservice = new ErpService();
								// A reply whose Result isn't "success" is turned into an
								// exception. That exception, a network error or a JSON parse error
								// all end in the catch, which shows the exception message in a
								// dialog.
								String result = erpservice.B2BAPPLogin(mMobile.getText().toString(), mCode.getText().toString());
								Log.e("result-->", result);
								JSONObject resobj = new JSONObject(result);
								if(resobj.getString("Result").equals("success")){
									String data = resobj.getString("Data");
									SystemBLL systemBLL = new SystemBLL();
									systemBLL.setValue("DataMessages",data);
								} else {
									throw new Exception("登录失败");
								}

								// Reached only after a successful reply, so the login user and the
								// stored data are set together before leaving.
								Global.setLoginUser(mMobile.getText().toString());
								goMain();
							} catch (final Exception e) {
								Log.e("==登录请求出现了异常==", e.getMessage());
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										showDialog("提示！", e.getMessage(), 0);
									}
								});
							} finally {
								Helper.sendHandler(handler, Handler_What_CloseLoading);
							}
						}
					}, 100);
				}
			}
		});
		mRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (isApp3EmptyUrl()) {
					setUrlForApp3();
				} else {
					Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
				}
			}
		});
		mIconLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
					setUrlForApp3();
			}
		});
	}

	//跳转到主页面
	public void goMain() {
		// finish() removes the login screen from the back stack, so Back from the main screen does
		// not return here.
		startActivity(new Intent(this, SingleWebActivity.class));
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	//验证手机号码
	public boolean checkMobileEmpty() {
		return mMobile.getText().toString().equals("");
	}

	//验证
	public boolean checkCodeEmpty(){
		return mCode.getText().toString().equals("");
	}

	public void showDialog(String title,String msg,int icon){
		final IOSDialog dialog = new IOSDialog(this, R.style.customDialog, R.layout.layout_dialog);
		dialog.show();
		TextView dTitle = (TextView) dialog.findViewById(R.id.dialog_title);
		TextView content = (TextView) dialog.findViewById(R.id.dialog_msg);
		TextView tvOk = (TextView) dialog.findViewById(R.id.ok);
		content.setText(msg);
		dTitle.setText(title);
		tvOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Stops pending ticks so they don't update the button of a destroyed activity.
		time.cancel();
		super.onDestroy();
	}

	private class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			mSendCode.setClickable(false);
			// Integer division drops the partial second. A tick at 42500 ms shows 42.
			mSendCode.setText("(" + millisUntilFinished / 1000 + ") 重新发送");
		}

		@Override
		public void onFinish() {
			mSendCode.setText("发送短信");
			mSendCode.setClickable(true);
		}
	}

	private void sendVCode(String tel)throws Exception {
		log.m("sendVCode", "tel=" + tel);
		ErpService erpservice = new ErpService();
		Boolean flag = erpservice.SendPhoneCode(tel,"1");
		// A false result becomes an exception, which the send-code listener catches and logs.
		if (!flag) {
			throw new Exception("发送失败");
		}
	}
}
