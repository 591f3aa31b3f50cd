/*
 * Runs the first registration step, which takes an 11-character phone number and passes it to the
 * SMS-code screen. The Next button's visibility follows the text length as the user types. Both
 * Next and the keyboard action call toSmsCode, which checks the length again. On a mismatch it
 * shows a toast; otherwise it starts RegisterSmsCodeActivity with the number under "PhoneNumber".
 * initDefaultUrl overrides the SingleWebActivity hook so the current web view's default URL points
 * at the register asset page.
 */
package www.comradesoftware.emaibao_library;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mivonix.utils.Helper;

public class RegisterActivity extends SingleWebActivity{
    private TextView mNext;
    private TextView toReturn;
    private EditText mPhoneNumber;
    private TextView mTxtIcon;
    /**
     * Starts empty, so toSmsCode called before any typing sees length 0 and shows the toast.
     */
    private String mPhoneNumberStr = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initView();
        // Both icon fonts are loaded from the assets on every creation of the screen.
        Typeface iconfont = Typeface.createFromAsset(getAssets(), "content/mui/fonts/mui-icons-extra.ttf");//设置icon字体
        Typeface muiiconfont = Typeface.createFromAsset(getAssets(), "content/mui/fonts/mui.ttf");//设置icon字体
        mTxtIcon.setTypeface(iconfont);
        toReturn.setTypeface(muiiconfont);

        mPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // mPhoneNumberStr follows the field; Next shows only at exactly 11 characters.
                mPhoneNumberStr = s.toString();
                if(s.toString().length() == 11){
                    mNext.setVisibility(View.VISIBLE);
                } else {
                    mNext.setVisibility(View.GONE);
                }
            }
        });

        mPhoneNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                toSmsCode(mPhoneNumberStr);
                // Returning false leaves the editor's default action handling in place after the
                // check.
                return false;
            }
        });

        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toSmsCode(mPhoneNumberStr);
            }
        });

        toReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            }
        });
    }

    public void toSmsCode(String phoneNumberStr){
        // Only the length is checked, so a 10-character entry shows the toast and stays here,
        // while any 11 characters move on.
        if (phoneNumberStr.length() != 11) {
            Toast.makeText(RegisterActivity.this, "手机号码格式不正确！", Toast.LENGTH_SHORT).show();
        } else {
            // The extra key "PhoneNumber" must match the one RegisterSmsCodeActivity reads.
            Intent it = new Intent(RegisterActivity.this,RegisterSmsCodeActivity.class);
            it.putExtra("PhoneNumber", phoneNumberStr);
            startActivity(it);
            this.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
        }
    }

    @Override
    public void initDefaultUrl(Boolean renew) {
        // With renew false, the URL is set only when the current default is empty; nothing happens
        // when there is no current web view.
        if (currentWeb != null && (renew || Helper.isEmpty(super.currentWeb.DefaultUrl))) currentWeb.DefaultUrl =  Global.getAssetUrl("register");
    }

    public void initView(){
        mPhoneNumber = (EditText)findViewById(R.id.register_edit);
        mNext = (TextView)findViewById(R.id.register_next_txt);
        toReturn = (TextView)findViewById(R.id.detailed_return_left_button);
        mTxtIcon = (TextView)findViewById(R.id.txt_regiter_icon);
    }

    @Override
    public void onBackPressed() {
        // The slide-left animation is applied after finishing, to replace the default exit
        // transition.
        super.onBackPressed();
        this.finish();
        this.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }
}
