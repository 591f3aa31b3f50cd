/*
 * Runs the second registration step: it shows the number received as "PhoneNumber", sends it an
 * SMS code and registers it with the code the user types. Tapping send starts a 60-second
 * TimeCount, which disables the send text and shows the seconds left, and one second later calls
 * sendVCode. The register button appears only for a 6-character code; it and the keyboard action
 * both call register after a one-second delay, and any exception is shown in an IOSDialog on the
 * UI thread. register and sendVCode call ErpService between loading show and close messages sent
 * to the inherited handler. A successful registration stores the login user and opens
 * MainActivity.
 */
package www.comradesoftware.emaibao_library;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivonix.utils.Helper;

import www.comradesoftware.emaibao_library.dialog.IOSDialog;
import www.comradesoftware.emaibao_library.webservice.ErpService;

public class RegisterSmsCodeActivity extends SingleWebActivity {
    private TextView toReturn;
    private TextView mPhoneNumber;
    private TextView mSendMsg,mTxtIcon;
    private TextView mRegister;
    private EditText mEditCode;
    /**
     * Created once in onCreate and cancelled in onDestroy, so each tap on send restarts the same
     * timer.
     */
    private TimeCount time;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_verification_codectivity);
        initView();
        Typeface iconfont = Typeface.createFromAsset(getAssets(), "content/mui/fonts/mui-icons-extra.ttf");//设置icon字体
        Typeface muiiconfont = Typeface.createFromAsset(getAssets(), "content/mui/fonts/mui.ttf");//设置icon字体
        mTxtIcon.setTypeface(iconfont);
        toReturn.setTypeface(muiiconfont);

        // Later calls read the number back from this field rather than from the intent.
        String phoneNumber = getIntent().getStringExtra("PhoneNumber");
        mPhoneNumber.setText(phoneNumber);

        toReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            }
        });

        mEditCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The register button is visible only while the code is exactly 6 characters long,
                // e.g. it hides again when a 7th character is typed.
                if(s.toString().length() == 6){
                    mRegister.setVisibility(View.VISIBLE);
                } else {
                    mRegister.setVisibility(View.GONE);
                }
            }
        });

        // 60000 ms in total with a tick every 1000 ms gives the 60-second countdown shown on the
        // send text.
        time = new TimeCount(60000, 1000);
        mSendMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The timer starts before the request, so the send text stays locked for 60
                // seconds even when sending fails; that failure is only logged.
                time.start();
                Helper.setTimeout(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            sendVCode(mPhoneNumber.getText().toString());
                        } catch (Exception e) {
                            Log.e("==发送验证码异常==", e.getMessage());
                        }
                    }
                }, 1000);
            }
        });

        mRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Helper.setTimeout(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            register(mPhoneNumber.getText().toString(), mEditCode.getText().toString());
                        } catch (Exception e) {
                            Log.e("==请求注册异常==", e.getMessage());
                            // The dialog is built through runOnUiThread because this handler is
                            // reached from the delayed runnable.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // An exception with an empty message gets the generic failure
                                    // text instead of a blank dialog.
                                    if (!e.getMessage().equals(""))
                                        showDialog("提示！", e.getMessage(), 0);
                                    else
                                        showDialog("提示！", "注册失败！", 0);
                                }
                            });
                        }
                    }
                }, 1000);
            }
        });

        mEditCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                Helper.setTimeout(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            register(mPhoneNumber.getText().toString(), mEditCode.getText().toString());
                        } catch (Exception e) {
                            Log.e("==请求注册异常==", e.getMessage());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!e.getMessage().equals(""))
                                        showDialog("提示！", e.getMessage(), 0);
                                    else
                                        showDialog("提示！", "注册失败！", 0);
                                }
                            });
                        }
                    }
                }, 1000);
                // Returning false keeps the editor's default action handling after scheduling the
                // register call.
                return false;
            }
        });
    }

    public void showDialog(String title, String msg, int icon) {
        // The dialog is shown first, and then its title, message and OK views are found by id and
        // filled; OK only dismisses it.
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

    private void register(String tel, String vcode) throws Exception {
        // The Handler_What_CloseLoading message in finally pairs with this Handler_What_ShowLoading
        // message and is sent on both success and failure.
        Helper.sendHandler(handler, Handler_What_ShowLoading, "注册中...请稍候");
        try {
            ErpService s = new ErpService();
            // A false result becomes an exception whose message the callers show in the dialog.
            Boolean flag = s.ErpRegister(tel, vcode);
            if (!flag) {
                throw new Exception("注册失败");
            } else {
                // The login user is saved before the toast and the move to the main screen.
                Global.setLoginUser(tel);
                Helper.sendHandler(handler, Handler_What_Toast, new Object[]{this, "注册成功"});
                goMain();
            }
        } finally {
            Helper.sendHandler(handler, Handler_What_CloseLoading);
        }
    }

    private void sendVCode(String tel) throws Exception {
        log.m("sendVCode", "tel=" + tel);
        Helper.sendHandler(handler, Handler_What_ShowLoading, "请稍候...");
        try {
            ErpService s = new ErpService();
            Boolean flag = s.SendPhoneCode(tel, "0");
            if (!flag) {
                // The thrown message reaches the send handler, which only logs it and shows no
                // dialog.
                throw new Exception("发送失败");
            }
            Global.log2.i("flag=" + flag);
        } finally {
            Helper.sendHandler(handler, Handler_What_CloseLoading);
        }
    }

    @Override
    public void initDefaultUrl(Boolean renew) {
        // Uses the same rule and page as the first registration screen: reset on renew, otherwise
        // only when the default is empty.
        if (currentWeb != null && (renew || Helper.isEmpty(super.currentWeb.DefaultUrl)))
            currentWeb.DefaultUrl = Global.getAssetUrl("register");
    }

    public void goMain() {
        Intent it = new Intent(RegisterSmsCodeActivity.this, MainActivity.class);
        startActivity(it);
        // Finishing here means Back from the main screen does not return to the code entry.
        this.finish();
        this.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }

    public void initView() {
        mPhoneNumber = (TextView) findViewById(R.id.svca_phone);
        toReturn = (TextView) findViewById(R.id.detailed_return_left_button);
        mSendMsg = (TextView)findViewById(R.id.txt_send_msg);
        mTxtIcon = (TextView)findViewById(R.id.txt_send_ver_icon);
        mRegister = (TextView)findViewById(R.id.txt_to_register);
        mEditCode = (EditText)findViewById(R.id.txt_send_edit_code);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
        this.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops further ticks from touching the views of a destroyed activity.
        time.cancel();
        super.onDestroy();
    }

    /*定义一个倒计时的内部类*/
    private class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Clickability is cleared on every tick, so a restart of the timer locks the text
            // again at once.
            mSendMsg.setClickable(false);
            // Integer division drops the fraction, e.g. 58500 ms left shows "(58)".
            mSendMsg.setText("(" + millisUntilFinished / 1000 + ") 重新发送短信");
        }

        @Override
        public void onFinish() {
            // 如果计时器正常结束，则执行此代码
            mSendMsg.setText("发送验证短信");
            // Re-enables sending only when the full 60 seconds run out; a cancel skips this.
            mSendMsg.setClickable(true);
        }
    }
}
