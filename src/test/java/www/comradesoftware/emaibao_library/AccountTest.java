/*
 * Robolectric tests for SMS-code login and the two-screen registration, driven through real clicks
 * and editor actions on the activities. Each flow asks the server for a code and reads it back
 * with server.getSentCode, using type "1" for login and "0" for registration. It first submits a
 * code altered by wrong to see the error dialog and that SystemBLL stores no user, then submits
 * the real code and checks the next activity and the stored login. Each test uses its own phone
 * number, so the codes it reads belong to that test.
 */
package www.comradesoftware.emaibao_library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import www.comradesoftware.emaibao_library.bll.SystemBLL;

/** Login by SMS code and the two register screens, against the stand-in. */
public class AccountTest extends AppTestBase {

    @Test
    public void loginWithTheSentCode() throws Exception {
        String phone = "13900000402";
        signUp(phone);
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        TextView send = login.findViewById(R.id.logid_btn_send_code);
        send.performClick();
        // With an empty mobile field, no code is requested and a dialog explains why.
        assertEquals("手机号码不能为空", dialogText(R.id.dialog_msg));

        ((EditText) login.findViewById(R.id.login_edit_mobile)).setText(phone);
        send.performClick();
        waitFor(() -> server.getSentCode(phone, "1") != null);
        // After sending, the button counts down as "(n) 重新发送" and cannot be clicked until the
        // countdown ends.
        assertTrue(send.getText().toString().matches("\\(\\d+\\) 重新发送"));
        assertFalse(send.isClickable());

        String code = server.getSentCode(phone, "1");
        EditText codeBox = login.findViewById(R.id.login_edit_code);
        codeBox.setText(wrong(code));
        login.findViewById(R.id.login_btn).performClick();
        waitFor(() -> "验证码错误".equals(dialogText(R.id.dialog_msg)));
        // A rejected code leaves the stored login empty.
        assertEquals("", new SystemBLL().getLoginUser());

        codeBox.setText(code);
        login.findViewById(R.id.login_btn).performClick();
        waitFor(login::isFinishing);
        // A successful login finishes LoginActivity, opens SingleWebActivity, and stores the phone
        // both in SystemBLL and in Global.UserNo.
        assertEquals(SingleWebActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(phone, new SystemBLL().getLoginUser());
        assertEquals(phone, Global.UserNo);
        // The saved DataMessages setting is expected to include GoodsClass.aspx.
        assertTrue(new SystemBLL().getValueByName("DataMessages").contains("GoodsClass.aspx"));
    }

    @Test
    public void registerInTwoSteps() throws Exception {
        String phone = "13900000403";
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.login_register).performClick();
        RegisterActivity first = Robolectric.buildActivity(RegisterActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        EditText phoneBox = first.findViewById(R.id.register_edit);
        phoneBox.setText(phone);
        // Deleting index 10 drops the last digit and leaves 10 digits, which fails the format
        // check. The visible next link stays hidden.
        phoneBox.getText().delete(10, 11);// an edited number: what the field holds is sent
        assertEquals(View.GONE, first.findViewById(R.id.register_next_txt).getVisibility());
        // The IME next action runs the same check as the next link. An invalid number shows a
        // toast and starts nothing.
        phoneBox.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals("手机号码格式不正确！", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(first).getNextStartedActivity());

        phoneBox.setText(phone);
        first.findViewById(R.id.register_next_txt).performClick();
        Intent toCode = shadowOf(first).getNextStartedActivity();
        // The number travels to the code screen as the "PhoneNumber" extra, which that screen
        // displays.
        assertEquals(phone, toCode.getStringExtra("PhoneNumber"));
        RegisterSmsCodeActivity second = Robolectric.buildActivity(RegisterSmsCodeActivity.class, toCode).setup().get();
        assertEquals(phone, ((TextView) second.findViewById(R.id.svca_phone)).getText().toString());

        second.findViewById(R.id.txt_send_msg).performClick();
        waitFor(() -> server.getSentCode(phone, "0") != null);
        String code = server.getSentCode(phone, "0");
        EditText codeBox = second.findViewById(R.id.txt_send_edit_code);
        View register = second.findViewById(R.id.txt_to_register);
        codeBox.setText(wrong(code));
        assertEquals(View.VISIBLE, register.getVisibility());
        register.performClick();
        waitFor(() -> "注册失败：验证码错误".equals(dialogText(R.id.dialog_msg)));
        assertEquals("", new SystemBLL().getLoginUser());

        codeBox.setText(code);
        register.performClick();
        // Correct registration finishes the code screen, logs the phone in, and opens
        // MainActivity.
        waitFor(second::isFinishing);
        Intent toMain = shadowOf(second).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        assertEquals(phone, new SystemBLL().getLoginUser());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        // MainActivity's web view loads a URL that contains the logged-in phone.
        assertTrue(shadowOf(main.currentWeb).getLastLoadedUrl().contains(phone));
    }

    /** a six-digit code other than code */
    private static String wrong(String code) {
        // Changes only the first digit, so the length stays the same and the result always
        // differs: "123456" becomes "223456", and "923456" becomes "123456".
        return (code.charAt(0) == '1' ? "2" : "1") + code.substring(1);
    }
}
